/*
 * Shows the home screen for an account that has no vehicle yet. The add-car image opens
 * onboarding, and a learn-more link opens the product site. The first-login flag travels in the
 * fragment arguments: onCreate copies it into a field, and onResume reads it. onCreateView must
 * run before onResume because the snackbar is anchored to the inflated root view.
 */
package io.moj.mobile.android.motion.ui.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.onboarding.OnboardingActivity;
import io.moj.mobile.android.motion.ui.shared.ThemedSnackbar;
import io.moj.mobile.android.motion.util.UrlUtils;

public class HomeNoCarFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = HomeNoCarFragment.class.getSimpleName();

    private static final String ARG_FIRST_LOGIN = "ARG_FIRST_LOGIN";

    private View root;

    private boolean firstLogin;

    /**
     * Builds the fragment with its arguments already attached, so onCreate can read the
     * first-login flag without a null check.
     */
    public static HomeNoCarFragment newInstance(boolean isFirstLogin) {
        final Bundle arguments = newArguments(isFirstLogin);

        final HomeNoCarFragment f = new HomeNoCarFragment();
        f.setArguments(arguments);
        return f;
    }

    /**
     * Kept separate from newInstance so callers that build the fragment another way can still get
     * the same argument Bundle.
     */
    public static Bundle newArguments(boolean isFirstLogin) {
        final Bundle args = new Bundle();
        args.putBoolean(ARG_FIRST_LOGIN, isFirstLogin);

        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is not checked for null, so the fragment must be created through
        // newInstance or given newArguments.
        firstLogin = getArguments().getBoolean(ARG_FIRST_LOGIN);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_home_no_car, container, false);

        root.findViewById(R.id.img_add_car).setOnClickListener(this);

        View learnMoreTextView = root.findViewById(R.id.txt_learn_more);
        TextView dontOwnDeviceTextView = (TextView) root.findViewById(R.id.txt_dont_own_device);

        // When the product site URL string is empty, there is nowhere to link to. Both the
        // learn-more link and the "don't own a device" prompt are then hidden, and no click
        // listener is attached to the link.
        if (TextUtils.isEmpty(getContext().getString(R.string.home_product_site_url))) {
            learnMoreTextView.setVisibility(View.GONE);
            dontOwnDeviceTextView.setVisibility(View.GONE);
        } else {
            dontOwnDeviceTextView.setVisibility(View.VISIBLE);
            // The prompt's format string is filled with the app name.
            dontOwnDeviceTextView.setText(getString(R.string.home_no_car_don_t_own_a_device_yet, getString(R.string.app_name)));
            learnMoreTextView.setVisibility(View.VISIBLE);
            learnMoreTextView.setOnClickListener(this);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (firstLogin) {
            // The flag is cleared before the snackbar is shown, so later resumes of this same
            // instance do not show the account-created message again.
            firstLogin = false;

            ThemedSnackbar.PRIMARY.make(root, "Your account has been created", Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public Screen getScreen() {
        return Screen.HOME_NO_CAR;
    }

    @Override
    public void onClick(View v) {
        // The same listener serves both clickable views. The learn-more view only gets the
        // listener when the site URL is not empty.
        switch (v.getId()) {
            case R.id.txt_learn_more:
                UrlUtils.launch(getContext(), R.string.home_product_site_url);
                break;

            case R.id.img_add_car:
                // Starts onboarding with null and true as its extra arguments. What those two
                // values mean is defined by OnboardingActivity.
                startActivity(OnboardingActivity.newIntentForOnboarding(getActivity(), null, true));
                break;
        }
    }
}
