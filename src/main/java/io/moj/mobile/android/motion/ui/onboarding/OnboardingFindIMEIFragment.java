/*
 * Shows a static screen that helps the user find the device's IMEI. It inflates a layout, makes
 * the layout's toolbar the action bar, and adds no click handling. Its only state is an onboarding
 * flag, which travels from newInstance through the arguments Bundle into onCreate. getScreen then
 * reads that flag to pick the analytics screen.
 */
package io.moj.mobile.android.motion.ui.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.util.ToolbarUtils;

public class OnboardingFindIMEIFragment extends OnboardingFragment {
    private static final String ARG_IS_ONBOARDING = "ARG_IS_ONBOARDING";
    private boolean isOnboarding;

    public static Bundle newArguments(boolean isOnboarding) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_ONBOARDING, isOnboarding);
        return bundle;
    }

    public static OnboardingFindIMEIFragment newInstance(boolean isOnboarding) {
        OnboardingFindIMEIFragment f = new OnboardingFindIMEIFragment();
        f.setArguments(newArguments(isOnboarding));
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set, as newInstance does. If the key is absent, getBoolean yields
        // false, so the add-car screen is reported.
        isOnboarding = getArguments().getBoolean(ARG_IS_ONBOARDING);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_onboarding_find_imei, container, false);

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        ToolbarUtils.setupActionBar(getOnboardingActivity(), toolbar,true, null);
        return root;
    }

    @Override
    public Screen getScreen() {
        return isOnboarding ? Screen.ONBOARDING_BARCODE_FIND_IMEI : Screen.ADD_CAR_BARCODE_FIND_IMEI;
    }
}
