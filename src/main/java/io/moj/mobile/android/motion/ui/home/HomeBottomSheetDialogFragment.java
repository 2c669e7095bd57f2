/*
 * Inflates a fixed layout inside the bottom sheet dialog that the support library supplies.
 */
package io.moj.mobile.android.motion.ui.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.mobile.android.motion.R;

/**
 * Bottom sheet shown on the home screen when a newly added device finished connecting.
 */
public class HomeBottomSheetDialogFragment extends BottomSheetDialogFragment {
    /**
     * Equals the class's simple name, "HomeBottomSheetDialogFragment", and is a stable tag for
     * finding the shown sheet.
     */
    public static final String TAG = HomeBottomSheetDialogFragment.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_bottom_sheet, container, false);
    }
}
