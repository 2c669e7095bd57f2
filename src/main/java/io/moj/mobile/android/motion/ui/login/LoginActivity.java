/*
 * Hosts the login flow in one fragment container. It starts on the landing fragment and stacks the
 * sign-up, sign-in, forgot-password and maintenance fragments on top through addFragment.
 * FLAG_SECURE is set on the window whenever a credentials form opens. It is cleared on a fresh
 * landing screen, and also when maintenance opens over landing. Terms acceptance returns from
 * TermsActivity through onActivityResult into termsAccepted, which each sign-up start resets, and
 * onSuccess returns RESULT_OK to the caller and finishes.
 */
package io.moj.mobile.android.motion.ui.login;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.ui.BaseActivity;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.shared.DownForMaintenanceFragment;
import io.moj.mobile.android.motion.ui.shared.TermsActivity;
import io.moj.mobile.android.motion.util.UrlUtils;

public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private static final int FRAGMENT_CONTAINER_RES_ID = R.id.container_content;

    /**
     * Request code for TermsActivity. onActivityResult handles it here and passes every other code
     * to the superclass.
     */
    private static final int REQUEST_CODE_ACCEPTED_TERMS = 0;

    /**
     * Cleared on each onStartSignUp, and set from the TermsActivity result or through
     * setTermsAccepted.
     */
    private boolean termsAccepted;

    /*
        BaseActivity overrides
        ---------------------------------------------------------------------------------------------
    */

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        // Only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment stack and adding landing again would stack a duplicate.
        if (savedInstanceState == null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            addFragment(FRAGMENT_CONTAINER_RES_ID, LandingFragment.newInstance(), false, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ComponentName callingComponent = getCallingActivity();
        // Logs null when the activity was not started for a result, since getCallingActivity
        // returns null in that case.
        Log.d(TAG, "onResume() from calling activity: " + (callingComponent == null ? null : callingComponent.getShortClassName()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_ACCEPTED_TERMS:
                // Any result other than RESULT_OK, including a cancel by back, counts as not
                // accepted.
                termsAccepted = resultCode == Activity.RESULT_OK;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*
        Getters & Setters
        ---------------------------------------------------------------------------------------------
    */

    @Override
    public BaseFragment getFragment() {
        // Returns whichever fragment currently sits in the container. The cast requires every
        // fragment placed there to extend BaseFragment.
        return (BaseFragment) getSupportFragmentManager().findFragmentById(FRAGMENT_CONTAINER_RES_ID);
    }

    public void onStartSignUp() {
        termsAccepted = false;
        // Marks the window secure before the form shows, keeping its contents out of screenshots
        // and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        addFragment(FRAGMENT_CONTAINER_RES_ID, SignUpFragment.newInstance(), true, true);
    }

    public void onStartSignIn() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        addFragment(FRAGMENT_CONTAINER_RES_ID, SignInFragment.newInstance(), true, true);
    }

    public void onStartForgotPassword() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        addFragment(FRAGMENT_CONTAINER_RES_ID, ForgotPasswordFragment.newInstance(), true, true);
    }

    public void onDownForMaintenance() {
        trackEvent(Event.LOGIN_DOWN_FOR_MAINTENANCE);
        // The maintenance screen holds no credentials, so the secure flag is lifted when it opens
        // over the landing screen. Over a credentials form it stays, since back returns there.
        if (getFragment() instanceof LandingFragment) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        addFragment(FRAGMENT_CONTAINER_RES_ID, DownForMaintenanceFragment.newInstance(), true, true);
    }

    public void onTosRequired(boolean mustRead) {
        // The result comes back to onActivityResult under REQUEST_CODE_ACCEPTED_TERMS, and
        // mustRead is passed on to TermsActivity.
        startActivityForResult(TermsActivity.newIntent(this, UrlUtils.getSignUpTermsOfServiceString(this), getString(R.string.tos_subtitle), mustRead), REQUEST_CODE_ACCEPTED_TERMS);
    }

    public boolean isTermsAccepted() {
        return termsAccepted;
    }

    public void setTermsAccepted(boolean termsAccepted) {
        this.termsAccepted = termsAccepted;
    }

    public void onSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }
}
