package io.moj.mobile.android.motion.service.awareness;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.event.LocalEvent;
import io.moj.mobile.android.motion.event.LocalEventManager;
import io.moj.mobile.android.motion.util.TimeUtils;

import java.util.List;

/**
 * Analyze the {@link ActivityRecognitionResult} in the given {@link Intent} to detect if a vehicle trip is in progress.
 * <p/>
 * {@link DetectedActivity#IN_VEHICLE} having an assigned confidence above a given threshold within a given span of
 * time is used to classify a vehicle trip.
 * <p/>
 * When a trip is starting, continuing or ending, broadcast the event locally so that any interested
 * parties can be notified and take action.
 */
public class ActivityRecognitionService extends Service {

    private static final String TAG = ActivityRecognitionService.class.getSimpleName();
    private static final int CONFIDENCE_THRESHOLD = 70; // Confidence assigned to IN_VEHICLE to consider driving
    private static final int TRIP_ACTIVITY = DetectedActivity.IN_VEHICLE;

    private TripRecognizer tripRecognizer;
    /**
     * This state lives only in this service instance. A stopSelf followed by a new start begins
     * again from false with no recorded activity.
     */
    private boolean isTripInProgress; // Trip in progress only set when trip starts or ends


    public ActivityRecognitionService() {
        // At construction the service has no base context yet. TripRecognizer only touches it
        // later, in addEvent and isInTrip.
        this.tripRecognizer = new TripRecognizer(this);
        this.isTripInProgress = false;
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, ActivityRecognitionService.class);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        if (!ActivityRecognitionResult.hasResult(intent)) {
            shutDown();
            // Every path returns START_REDELIVER_INTENT.
            return START_REDELIVER_INTENT;
        }

        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        DetectedActivity driving = null;

        //Get the list of the probable activities associated with the current state of the device.
        //Each activity is associated with a confidence level, which is an int between 0 and 100.
        List<DetectedActivity> list = result.getProbableActivities();
        // Only the first IN_VEHICLE entry is taken. Its confidence is checked in addEvent.
        for (DetectedActivity da : list) {
            if (da.getType() == TRIP_ACTIVITY) {
                driving = da;
                break;
            }
        }

        if (driving == null && !isTripInProgress) {
            shutDown();
            return START_REDELIVER_INTENT;
        }

        // Ensure reasonable ping rate on detection of activities
        long lastPingTime = Preference.ACTIVITY_RECOGNITION_LAST_PING.getLongValue(this);
        // Example: with a throttle of 60000 ms, a last ping at 100000 and now at 150000, 100000 >=
        // 90000, so this result is dropped.
        boolean tripStartEndMessagesLocked = lastPingTime >= TimeUtils.getCurrentLocalTime(this) - getResources().getInteger(R.integer.activity_recognition_throttle_rate_ms);
        // Ping the trip recognizer if the trip start / end messages aren't locked out
        // The data is discarded while in a locked state.
        if (tripStartEndMessagesLocked) {
            if (!isTripInProgress) {
                shutDown();
            }
            return START_REDELIVER_INTENT;
        } else {
            // Only accepted results move the ping time, so the throttle window counts from the
            // last one used.
            Preference.ACTIVITY_RECOGNITION_LAST_PING.setValue(this, TimeUtils.getCurrentLocalTime(this));
            tripRecognizer.addEvent(driving);
        }

        // Check last detected activity and current state to see if anything has changed
        if (!isTripInProgress && tripRecognizer.isInTrip()) {

            // Trip just started!
            onTripStarted();
            return START_REDELIVER_INTENT;
        } else if (isTripInProgress && tripRecognizer.isInTrip()) {

            // Trip is still going
            onTripContinued();
            return START_REDELIVER_INTENT;
        } else if (isTripInProgress && !tripRecognizer.isInTrip()) {

            // Trip just ended
            onTripEnded();
            return START_REDELIVER_INTENT;
        } else {

            // Nothing happened
            shutDown();
            return START_REDELIVER_INTENT;
        }
    }

    private void onTripStarted() {
        if (isTripInProgress) return;
        Log.i(TAG, "Vehicle trip starting...");
        isTripInProgress = true;
        // The service keeps running so later results still see isTripInProgress as true.
        LocalEventManager.broadcast(this, LocalEvent.ACTION_TRIP_STARTED);
        // Don't shut down when a trip starts; keep checking the event stream.
    }

    private void onTripContinued() {
        if (!isTripInProgress) return;
        Log.i(TAG, "Vehicle trip is ongoing...");
        LocalEventManager.broadcast(this, LocalEvent.ACTION_TRIP_CONTINUING);
    }

    private void onTripEnded() {
        if (isTripInProgress) {
            Log.i(TAG, "Vehicle trip ending...");
            isTripInProgress = false;
            LocalEventManager.broadcast(this, LocalEvent.ACTION_TRIP_ENDED);
        }
        // It shuts down even when no trip was in progress.
        shutDown();
    }

    private void shutDown() {
        stopSelf();
    }

    /**
     * Class used to determine driving a vehicle based on a series of {@link DetectedActivity}s.
     */
    private static class TripRecognizer {

        // Minimum time in between IN_VEHICLE records before a trip is proposed to be complete
        private static final long TRIP_CONTINUE_THROTTLE = 5 * 60 * 1000; // Five minutes

        private Context context;
        private long lastInVehicleActivity;

        public TripRecognizer(Context context) {
            this.lastInVehicleActivity = 0;
            this.context = context;
        }

        void addEvent(DetectedActivity event) {
            if (event == null) return;
            // The confidence must exceed 70, so exactly 70 does not count as driving.
            if (event.getType() == ActivityRecognitionService.TRIP_ACTIVITY && event.getConfidence() > CONFIDENCE_THRESHOLD) {
                this.lastInVehicleActivity = TimeUtils.getCurrentLocalTime(context);
            }
        }

        /**
         * @return TRUE if driving activity is ongoing, otherwise FALSE
         */
        boolean isInTrip() {
            // Example: an IN_VEHICLE reading at t keeps the trip alive until t + 300000 ms. A
            // value of 0 means no reading has been seen.
            return lastInVehicleActivity != 0 && lastInVehicleActivity > TimeUtils.getCurrentLocalTime(context) - TRIP_CONTINUE_THROTTLE;
        }
    }
}
