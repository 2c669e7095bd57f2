/*
 * Inflates a fixed layout with no behaviour of its own, and returns a null Screen so BaseFragment
 * tracks nothing on resume.
 */
package io.moj.mobile.android.motion.ui.car_status.help;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.BaseFragment;

/**
 * Static help screen explaining the car status notices card.
 */
public class NoticesHelpFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Passing false lets the fragment manager attach the view.
        return inflater.inflate(R.layout.fragment_car_status_notices_help, container, false);
    }

    @Nullable
    @Override
    public Screen getScreen() {
        return null;
    }
}
