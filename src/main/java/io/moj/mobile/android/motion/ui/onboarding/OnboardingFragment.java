/*
 * Base for onboarding screens: it casts the host activity to OnboardingActivity, and the cast
 * fails with ClassCastException under any other host.
 */
package io.moj.mobile.android.motion.ui.onboarding;

import io.moj.mobile.android.motion.ui.BaseFragment;

public abstract class OnboardingFragment extends BaseFragment {
    public OnboardingActivity getOnboardingActivity() {
        return (OnboardingActivity) getActivity();
    }
}
