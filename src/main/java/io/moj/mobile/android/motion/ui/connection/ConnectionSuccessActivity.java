/*
 * Shows the connection-success screen, where tapping OK requires fine-location permission before
 * opening the home screen with a cleared back stack. If the permission is missing it is requested,
 * and any result completes the flow, either immediately when the activity is active or on the next
 * onResume through permissionResult. On pause, the time spent on screen is tracked under the
 * onboarding or add-car screen.
 */
package io.moj.mobile.android.motion.ui.connection;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.AuthenticatedActivity;
import io.moj.mobile.android.motion.ui.home.HomeActivity;
import io.moj.mobile.android.motion.util.IntentUtils;
import io.moj.mobile.android.motion.util.PermissionUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

public class ConnectionSuccessActivity extends AuthenticatedActivity implements View.OnClickListener {
    private static final String EXTRA_IS_ONBOARDING = "EXTRA_IS_ONBOARDING";

    private static final int REQUEST_CODE_PERMISSIONS = 0;

    private boolean isOnboarding;
    /**
     * Set by any permission result, granted or denied, so onResume can finish a flow whose result
     * arrived while the activity was inactive.
     */
    private boolean permissionResult = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connection_success);

        findViewById(R.id.container_ok).setOnClickListener(this);

        // Defaults to false, which tracks the add-car screen, when the extra is absent.
        isOnboarding = getIntent().getBooleanExtra(EXTRA_IS_ONBOARDING, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (permissionResult) {
            onComplete();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isOnboarding) {
            // The tracked duration is the current local time minus the timestamp recorded on
            // resume.
            Screen.ONBOARDING_CONNECTION_SUCCESS.track(this, TimeUtils.getCurrentLocalTime(this) - getResumedTimestamp());
        } else {
            Screen.ADD_CAR_CONNECTION_SUCCESS.track(this, TimeUtils.getCurrentLocalTime(this) - getResumedTimestamp());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.container_ok:
                String permission = Manifest.permission.ACCESS_FINE_LOCATION;
                if (PermissionUtils.hasPermission(this, permission)) {
                    onComplete();
                }
                else {
                    App.getPermissionManager().forceRequest(this, REQUEST_CODE_PERMISSIONS, permission);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults is not examined, so a denial also leads to completion.
        permissionResult = true;
        // When the activity is not active, onResume performs the completion instead.
        if (isActive()) {
            onComplete();
        }
    }

    private void onComplete() {
        // The clear-back-stack flags keep the user from returning to the connection screens with
        // back.
        startActivity(IntentUtils.addClearBackstackFlags(HomeActivity.newNormalStateIntent(this, null)) );
    }

    public static Intent newIntent(Context context, boolean isOnboarding) {
        Intent intent = new Intent(context, ConnectionSuccessActivity.class);
        intent.putExtra(EXTRA_IS_ONBOARDING, isOnboarding);
        return intent;
    }
}
