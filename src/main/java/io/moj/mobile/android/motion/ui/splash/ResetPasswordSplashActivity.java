/*
 * Logs out the current session on the first resume, and only after that logout reports completion
 * does it read the reset token and id from a VIEW intent's URI and open ResetPasswordActivity for
 * a result. A successful reset then starts SplashActivity, and every result finishes this
 * activity. shouldLogout and logoutCallback together record whether logout still has to run or is
 * in flight, and that state is saved across recreation. The callback holds the activity only
 * weakly, and the activity clears that reference on destroy, so a late logout completion finds no
 * activity and does nothing.
 */
package io.moj.mobile.android.motion.ui.splash;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.task.LogoutTask;
import io.moj.mobile.android.motion.ui.BaseActivity;
import io.moj.mobile.android.motion.ui.reset_password.ResetPasswordActivity;

import java.lang.ref.WeakReference;

public class ResetPasswordSplashActivity extends BaseActivity {
    /**
     * Matched in onActivityResult to recognise the ResetPasswordActivity result.
     */
    private static final int REQUEST_CODE_RESET_PASSWORD = 1;
    private static final String QUERY_PARAM_RESET_TOKEN = "ResetToken";
    private static final String QUERY_PARAM_ID = "Id";
    private static final String EXTRA_SHOULD_LOGOUT = "EXTRA_SHOULD_LOGOUT";

    /**
     * Starts true so the first resume logs out. It is saved across recreation so a finished logout
     * is not run again; one still pending is run again by the new instance.
     */
    private boolean shouldLogout = true;
    /**
     * Non-null only while a logout is in flight: it is set just before App.logout and nulled in
     * onLogout, and onSaveInstanceState reads it to tell a pending logout from a finished one.
     */
    private LogoutCallback logoutCallback;

    @Override
    protected void onNewIntent(Intent intent) {
        // startPasswordReset reads getIntent(), so storing the newer intent makes a still-pending
        // logout use the latest link's URI.
        setIntent(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        if (savedInstanceState != null) {
            // A missing key defaults to true, so the restored instance logs out again.
            shouldLogout = savedInstanceState.getBoolean(EXTRA_SHOULD_LOGOUT, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldLogout) {
            // Cleared before logging out so later resumes, such as returning from
            // ResetPasswordActivity, do not log out a second time.
            shouldLogout = false;
            logoutCallback = new LogoutCallback(this);
            App.logout(logoutCallback);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the request code or result, the switch is followed by finish(), so this
        // activity never outlives the reset screen.
        switch (requestCode) {
            case REQUEST_CODE_RESET_PASSWORD:
                if (resultCode == RESULT_OK) {
                    startActivity(SplashActivity.newIntent(this));
                }
                break;
        }
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves true while logout has not started or is still pending (callback non-null); after
        // onLogout both are false, so the new instance skips logout.
        outState.putBoolean(EXTRA_SHOULD_LOGOUT, shouldLogout || logoutCallback != null);
    }

    @Override
    protected void onDestroy() {
        if (logoutCallback != null) {
            // A cleared reference makes parentRef.get() return null in onLogout, so a completion
            // after destroy neither touches this instance nor starts the reset screen.
            logoutCallback.parentRef.clear();
        }
        super.onDestroy();
    }

    private void startPasswordReset() {
        Intent intent = getIntent();
        // Only a VIEW intent carries the link; for any other action nothing is started and the
        // activity is left open.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            // Uri.getQueryParameter returns null for an absent parameter, and such nulls are
            // passed on to ResetPasswordActivity unchanged.
            String resetToken = uri.getQueryParameter(QUERY_PARAM_RESET_TOKEN);
            String id = uri.getQueryParameter(QUERY_PARAM_ID);

            Intent newIntent = ResetPasswordActivity.newIntent(this, resetToken, id);
            startActivityForResult(newIntent, REQUEST_CODE_RESET_PASSWORD);
        }
    }

    /**
     * Static, with a weak reference, so a pending logout does not keep the activity alive.
     */
    private static class LogoutCallback implements LogoutTask.Callback {
        private WeakReference<ResetPasswordSplashActivity> parentRef;

        LogoutCallback(ResetPasswordSplashActivity parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onLogout() {
            ResetPasswordSplashActivity parent = parentRef.get();
            if (parent != null) {
                // Nulled first so a state save from here on records the logout as done.
                parent.logoutCallback = null;
                parent.startPasswordReset();
            }
        }
    }
}
