/*
 * Models the connection step that waits for the server to report a vehicle linked to this device
 * ID. Events arrive through handleEvent, which arms a timeout alarm keyed by the device ID with no
 * vehicle ID. On MOJIO_UPDATED or TIMED_OUT, handleEvent asks the base class to fetch vehicle
 * data. The result comes back through onGetVehiclesSuccess or onGetVehiclesFailure, which choose
 * the next state and hand it to the listener. While no listener is set, no event changes the
 * state.
 */
package io.moj.mobile.android.motion.service.connection.state;

import android.content.Context;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.service.connection.ConnectionEvent;

import java.util.List;

class ConnectionStateWaitingForDevice extends BaseConnectionState {

    private static final String TAG = ConnectionStateWaitingForDevice.class.getSimpleName();

    /**
     * The vehicle ID passed to the base class is null because no vehicle is known yet, and the
     * alarm calls in handleEvent also use null for it.
     */
    ConnectionStateWaitingForDevice(Context context, String mojioId, boolean isOnboarding, boolean isAlreadyClaimed) {
        super(context, mojioId, null, isOnboarding, isAlreadyClaimed);
    }

    @Override
    public void handleEvent(ConnectionEvent event) {
        Context context = getContext();
        String mojioId = getMojioId();
        boolean isOnboarding = isOnboarding();
        boolean isAlreadyClaimed = isAlreadyClaimed();
        OnStateChangedListener listener = getListener();

        switch (event) {

            case STARTED:
                if (ConnectionStateUtils.hasTimeoutIntent(context, mojioId, null)) {

                    // Something has gone wrong...the alarm for this state is still active when
                    // it shouldn't be.  Cancel the existing alarm, and start a new one.
                    ConnectionStateUtils.cancelAlarm(context, mojioId, null);
                }

                // The alarm is armed on every STARTED, whether or not an old one was cancelled
                // above, so a fresh timeout begins each time this event arrives.
                ConnectionStateUtils.startAlarm(context, mojioId, null, true);

                if (listener != null) {
                    listener.onNoStateChanged();
                }

                break;

            case STARTED_OR_CONTINUED:
                // Unlike STARTED, a pending alarm is left running here, so a continued wait keeps
                // its original deadline.
                if (!ConnectionStateUtils.hasTimeoutIntent(context, mojioId, null)) {
                    // There may not be a timeout intent because it's fired before controller changes state
                    // re-start timeout again here
                    ConnectionStateUtils.startAlarm(context, mojioId, null, true);
                }

                if (listener != null) {
                    listener.onNoStateChanged();
                }

                break;

            case CANCELLED:
                if (listener != null) {
                    listener.onNewState(new ConnectionStateIdle(context, mojioId, isOnboarding, isAlreadyClaimed));
                }
                break;

            // Both events fetch vehicles and pass the event along. This lets onGetVehiclesSuccess
            // tell a timeout, which can fail the step, from an update, which only keeps waiting.
            case MOJIO_UPDATED:
            case TIMED_OUT:
                requestVehicleAndMojioData(mojioId, null, isOnboarding, isAlreadyClaimed, event);
                break;

            default:
                if (listener != null) {
                    listener.onNoStateChanged();
                }
        }
    }

    @Override
    public ConnectionState getKey() {
        return ConnectionState.WAITING_FOR_DEVICE;
    }

    @Override
    protected void onGetVehiclesSuccess(List<Vehicle> vehicles, String mojioId, String vehicleId,
                                        boolean isOnboarding, boolean isAlreadyClaimed, ConnectionEvent originatingEvent) {
        OnStateChangedListener listener = getListener();

        if (listener != null) {

            String newVehicleId = null;

            // There is no break, so if several vehicles carry this device ID the last one in the
            // list wins; e.g. matches with IDs v1 then v2 give v2.
            for (Vehicle vehicle : vehicles) {
                if (vehicle != null && vehicle.getMojioId() != null &&
                        vehicle.getMojioId().equals(mojioId)) {
                    newVehicleId = vehicle.getId();
                }
            }

            Log.d(TAG, "onGetVehiclesSuccess. newVehicleId = " + newVehicleId);

            if (newVehicleId != null) {
                // Clears the alarm keyed by the incoming vehicle ID before arming one keyed by the
                // newly found vehicle ID for the GPS state.
                if (ConnectionStateUtils.hasTimeoutIntent(getContext(), mojioId, vehicleId)) {
                    ConnectionStateUtils.cancelAlarm(getContext(), mojioId, vehicleId);
                }

                ConnectionStateUtils.startAlarm(getContext(), mojioId, newVehicleId, false);

                // Got the vehicle ID.  Now wait for GPS
                listener.onNewState(new ConnectionStateWaitingForGps(
                        getContext(), mojioId, newVehicleId, isOnboarding, isAlreadyClaimed));
            } else if (originatingEvent == ConnectionEvent.TIMED_OUT) {
                // A timeout with no linked vehicle ends the wait as a failure. A MOJIO_UPDATED
                // with no match falls to the else branch and keeps waiting for the alarm.
                listener.onNewState(new ConnectionStateFailureStep1(
                        getContext(), mojioId, isOnboarding, isAlreadyClaimed));
            } else {
                listener.onNoStateChanged();
            }
        }
    }

    /**
     * A failed fetch fails the step whatever the originating event; the GPS state, by contrast,
     * keeps waiting when its fetch fails.
     */
    @Override
    protected void onGetVehiclesFailure(String mojioId, String vehicleId, boolean isOnboarding,
                                        boolean isAlreadyClaimed, ConnectionEvent originatingStatus) {
        if (getListener() != null) {
            getListener().onNewState(new ConnectionStateFailureStep1(
                    getContext(), mojioId, isOnboarding, isAlreadyClaimed));
        }
    }
}
