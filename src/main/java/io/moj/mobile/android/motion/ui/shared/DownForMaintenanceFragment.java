/*
 * Shows a maintenance screen with a single try-again button that sends a back press to the host
 * activity, leaving this screen the way the back key would. The soft keyboard is closed once the
 * view exists.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.util.ViewUtils;

public class DownForMaintenanceFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = DownForMaintenanceFragment.class.getSimpleName();


    private View root;
    private Button tryAgainButton;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_down_for_maintenance, container, false);


        tryAgainButton = (Button) root.findViewById(R.id.btn_try_again);

        tryAgainButton.setOnClickListener(this);


        return root;
    }

    public static DownForMaintenanceFragment newInstance() {
        DownForMaintenanceFragment fragment = new DownForMaintenanceFragment();
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView has assigned tryAgainButton, so the button is available here.
        ViewUtils.closeSoftKeyboard(tryAgainButton);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_try_again:
                // Behaves exactly like the back key. Clicks from any other view id are ignored.
                getBaseActivity().onBackPressed();
                break;
        }
    }

    @Override
    public Screen getScreen() {
        return Screen.LOGIN_DOWN_FOR_MAINTENANCE;
    }
}
