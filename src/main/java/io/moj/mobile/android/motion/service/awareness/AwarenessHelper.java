/*
 * Asks Google Play services activity recognition to deliver periodic activity results to
 * ActivityRecognitionService through a PendingIntent. start sends the request only when the given
 * GoogleApiClient is connected; otherwise it does nothing, so it must be called again once the
 * client connects. The request's status comes back to onResult, which only logs it.
 */
package io.moj.mobile.android.motion.service.awareness;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.R;

/**
 * Helper class used to initiate recognition of a user's activity.
 */
public class AwarenessHelper implements ResultCallback<Status> {

    /* Constants */
    private static final String TAG = AwarenessHelper.class.getSimpleName();
    /**
     * Together with the same service intent, this fixed code makes every start call resolve to one
     * PendingIntent, which FLAG_UPDATE_CURRENT updates in place.
     */
    private static final int REQUEST_CODE_ACTIVITY_RECOGNITION = 1;

    private Context context;
    private GoogleApiClient googleApiClient;

    public AwarenessHelper(Context context, GoogleApiClient googleApiClient) {
        // Keeps the application context rather than the caller's, since it is only used for
        // resources and for the PendingIntent.
        this.context = context.getApplicationContext();
        this.googleApiClient = googleApiClient;
    }

    /**
     * Requests activity recognition updates if the client is connected.
     */
    public void start() {
        Log.v(TAG, "Starting activity recognition...");
        if (googleApiClient != null && googleApiClient.isConnected()) {
            // The requested interval in milliseconds is read from resources, so it can be tuned
            // without code changes.
            int activityRecognitionUpdateRate =
                    context.getResources().getInteger(R.integer.activity_recognition_update_rate_ms);
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                    googleApiClient,
                    activityRecognitionUpdateRate,
                    getActivityRecognitionPendingIntent(context)
            ).setResultCallback(this);
        }
    }

    @Override
    public void onResult(@NonNull Status status) {
        Log.v(TAG, "onResult(" + status + ")");

    }

    /**
     * Pending intent that delivers activity recognition results to {@link ActivityRecognitionService}.
     * @param context to use to obtain the pending intent
     */
    private static PendingIntent getActivityRecognitionPendingIntent(Context context) {
        Intent intent = ActivityRecognitionService.newIntent(context);
        // Uses getService so each recognition result starts ActivityRecognitionService, which
        // reads the result from the intent in onStartCommand.
        return PendingIntent.getService(context, REQUEST_CODE_ACTIVITY_RECOGNITION, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
