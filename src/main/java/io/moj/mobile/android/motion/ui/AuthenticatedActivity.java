package io.moj.mobile.android.motion.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.event.LocalEvent;
import io.moj.mobile.android.motion.event.LocalEventManager;
import io.moj.mobile.android.motion.task.LogoutTask;
import io.moj.mobile.android.motion.ui.splash.SplashActivity;
import io.moj.mobile.android.motion.util.IntentUtils;

/**
 * Base of the screens that need a signed-in user. Without one, or when the session expires while
 * it is in the foreground, the user is sent back to the start (SplashActivity), which routes to
 * login.
 */
public abstract class AuthenticatedActivity extends BaseActivity {
    private static final String TAG = AuthenticatedActivity.class.getSimpleName();

    private final BroadcastReceiver sessionExpiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Session expired, logging out...");
            App.logout(new RestartCallback());
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        LocalEventManager.register(this, sessionExpiredReceiver, LocalEvent.SESSION_EXPIRED);

        // The primary user is set by the splash screen once signed in, and cleared on logout or
        // when the session can no longer be refreshed.
        if (Preference.PRIMARY_USER.getValue(this) == null) {
            Log.w(TAG, "No signed-in user, returning to start");
            restart();
        }
    }

    @Override
    protected void onPause() {
        LocalEventManager.unregister(this, sessionExpiredReceiver);
        super.onPause();
    }

    private void restart() {
        startActivity(IntentUtils.addClearBackstackFlags(SplashActivity.newIntent(this)));
        finish();
    }

    /**
     * Uses the application context, because the activity may be gone when the logout ends.
     */
    private static class RestartCallback implements LogoutTask.Callback {
        @Override
        public void onLogout() {
            Context context = App.getContext();
            context.startActivity(IntentUtils.addClearBackstackFlags(SplashActivity.newIntent(context)));
        }
    }
}
