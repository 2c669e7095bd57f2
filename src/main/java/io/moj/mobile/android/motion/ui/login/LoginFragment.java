/*
 * Base for the login fragments, giving them their host activity cast to LoginActivity.
 */
package io.moj.mobile.android.motion.ui.login;

import io.moj.mobile.android.motion.ui.BaseFragment;

public abstract class LoginFragment extends BaseFragment {
    public LoginActivity getLoginActivity() {
        return (LoginActivity) getActivity();
    }
}
