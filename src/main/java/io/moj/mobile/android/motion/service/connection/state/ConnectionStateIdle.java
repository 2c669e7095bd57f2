/*
 * Starting point of the connection flow, used when nothing usable is stored. Start events make
 * sure a timeout alarm exists, shortened by the time already spent since startedMillis, then
 * request vehicle and Mojio data. A Mojio update only requests the data. The vehicle list then
 * picks the next state: completed, waiting for GPS, or waiting for the device, and the alarm is
 * reset to match. A failed lookup also moves to waiting for the device.
 */
package io.moj.mobile.android.motion.service.connection.state;

import android.content.Context;
import android.text.TextUtils;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.service.connection.ConnectionEvent;
import io.moj.mobile.android.motion.util.TimeUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.util.List;

public class ConnectionStateIdle extends BaseConnectionState {
    /**
     * Start of the connection attempt, on the clock of TimeUtils.getCurrentLocalTime. A value of 0
     * means unknown, in which case the full configured timeout is used.
     */
    private long startedMillis;

    ConnectionStateIdle(Context context, String deviceId, boolean isOnboarding, boolean isAlreadyClaimed) {
        this(context, deviceId, isOnboarding, isAlreadyClaimed, 0);
    }

    ConnectionStateIdle(Context context, String deviceId, boolean isOnboarding, boolean isAlreadyClaimed, long startedMillis) {
        super(context, deviceId, null, isOnboarding, isAlreadyClaimed);
        this.startedMillis = startedMillis;
    }

    @Override
    public void handleEvent(ConnectionEvent event) {
        final Context context = getContext();
        final String mojioId = getMojioId();
        final boolean isOnboarding = isOnboarding();
        final boolean isAlreadyClaimed = isAlreadyClaimed();
        final OnStateChangedListener listener = getListener();
        switch (event) {
            case STARTED:
            case STARTED_OR_CONTINUED: {
                // hasTimeoutIntent only checks whether a matching PendingIntent exists. An alarm
                // left from an earlier run is therefore kept, not restarted.
                if (!ConnectionStateUtils.hasTimeoutIntent(context, mojioId, null)) {
                    long onboardingConnectionTimeoutRemaining = 0; // default to the configured timeout
                    if (startedMillis != 0) { // determine timeout
                        // Remaining time is the configured timeout minus the elapsed time. For
                        // example, a 120000 ms timeout with 30000 ms elapsed leaves 90000. Once
                        // the elapsed time reaches the timeout the result is 0 or less, and
                        // startAlarm treats 0 as the full configured timeout again.
                        onboardingConnectionTimeoutRemaining = context.getResources().getInteger(R.integer.onboarding_connection_timeout_ms) - (TimeUtils.getCurrentLocalTime(getContext()) - startedMillis);
                    }
                    ConnectionStateUtils.startAlarm(context, mojioId, null, true, onboardingConnectionTimeoutRemaining <= 0 ? 0 : onboardingConnectionTimeoutRemaining);
                }
                requestVehicleAndMojioData(mojioId, null, isOnboarding, isAlreadyClaimed, event);
            }
            break;
            case MOJIO_UPDATED: {
                requestVehicleAndMojioData(mojioId, null, isOnboarding, isAlreadyClaimed, event);
            }
            break;
            // CANCELLED has no case in idle and lands here too.
            default:  // unhandled event
                if (listener != null) {
                    listener.onNoStateChanged();
                }
        }
    }

    @Override
    public ConnectionState getKey() {
        return ConnectionState.IDLE;
    }

    @Override
    protected void onGetVehiclesSuccess(List<Vehicle> vehicles, String mojioId, String vehicleId, boolean isOnboarding, boolean isAlreadyClaimed, ConnectionEvent originatingEvent) {
        final OnStateChangedListener listener = getListener();
        if (listener != null) {
            final Context context = getContext();
            String partialMatch = null;
            String completeMatch = null;
            // The loop never stops early, so when several vehicles carry this Mojio, the last one
            // in the list wins for each kind of match.
            for (Vehicle vehicle : vehicles) {
                if (vehicle != null && TextUtils.equals(vehicle.getMojioId(), mojioId)) {
                    partialMatch = vehicle.getId();
                    if (VehicleUtils.isSetup(vehicle)) {
                        completeMatch = vehicle.getId();
                    }
                }
            }
            if (completeMatch != null) {
                listener.onNewState(new ConnectionStateCompleted(getContext(), mojioId, completeMatch, isOnboarding, isAlreadyClaimed));
            } else if (partialMatch != null && originatingEvent == ConnectionEvent.MOJIO_UPDATED) {
                listener.onNewState(new ConnectionStateCompleted(getContext(), mojioId, partialMatch, isOnboarding, isAlreadyClaimed));
            } else if (partialMatch != null) { // partial match, the Mojio is attached to a vehicle that isn't set up yet
                // Replaces the no-vehicle timeout alarm with the step-two alarm for the vehicle
                // that was found.
                if (ConnectionStateUtils.hasTimeoutIntent(context, mojioId, null)) {
                    ConnectionStateUtils.cancelAlarm(context, mojioId, null);
                }
                ConnectionStateUtils.startAlarm(context, mojioId, partialMatch, false);
                listener.onNewState(new ConnectionStateWaitingForGps(getContext(), mojioId, partialMatch, isOnboarding, isAlreadyClaimed));
            } else { // no existing data, restart connection process to see if the device comes online
                // Cancels and restarts the timeout with only what is left of the original window,
                // computed as for the start events.
                if (ConnectionStateUtils.hasTimeoutIntent(context, mojioId, null)) {
                    ConnectionStateUtils.cancelAlarm(context, mojioId, null);
                }
                long onboardingConnectionTimeoutRemaining = 0; // default to the configured timeout
                if (startedMillis != 0) { // determine timeout
                    onboardingConnectionTimeoutRemaining = context.getResources().getInteger(R.integer.onboarding_connection_timeout_ms) - (TimeUtils.getCurrentLocalTime(getContext()) - startedMillis);
                }
                ConnectionStateUtils.startAlarm(context, mojioId, null, true, onboardingConnectionTimeoutRemaining <= 0 ? 0 : onboardingConnectionTimeoutRemaining);
                listener.onNewState(new ConnectionStateWaitingForDevice(getContext(), mojioId, isOnboarding, isAlreadyClaimed));
            }
        }
    }

    @Override
    protected void onGetVehiclesFailure(String mojioId, String vehicleId, boolean isOnboarding, boolean isAlreadyClaimed, ConnectionEvent originatingStatus) {
        // No alarm is started here, so waiting for the device relies on any alarm already running.
        if (getListener() != null) {
            // just wait for the device
            getListener().onNewState(new ConnectionStateWaitingForDevice(getContext(), mojioId, isOnboarding, isAlreadyClaimed));
        }
    }
}
