/*
 * Handles events once a connection has reached DONE. A start event fetches vehicles and the mojio
 * again, and the outcome picks the next state: waiting for GPS if the list pairs this mojio with
 * the stored vehicle, waiting for the device if it does not, or failure step 1 if the fetch fails.
 * SUCCEEDED moves back to IDLE, and any other event reports no change.
 */
package io.moj.mobile.android.motion.service.connection.state;

import android.content.Context;
import android.text.TextUtils;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.service.connection.ConnectionEvent;

import java.util.List;

class ConnectionStateCompleted extends BaseConnectionState {
    private static final String TAG = ConnectionStateCompleted.class.getSimpleName();

    ConnectionStateCompleted(Context context, String mojioId, String vehicleId, boolean isOnboarding,
                             boolean isAlreadyClaimed) {
        super(context, mojioId, vehicleId, isOnboarding, isAlreadyClaimed);
    }

    @Override
    public ConnectionState getKey() {
        return ConnectionState.DONE;
    }

    @Override
    public void handleEvent(ConnectionEvent event) {
        Context context = getContext();
        String mojioId = getMojioId();
        String vehicleId = getVehicleId();
        boolean isOnboarding = isOnboarding();
        boolean isAlreadyClaimed = isAlreadyClaimed();
        BaseConnectionState.OnStateChangedListener listener = getListener();

        switch (event) {
            case STARTED:
            case STARTED_OR_CONTINUED:
                // No state is reported yet; the listener hears from onGetVehiclesSuccess or
                // onGetVehiclesFailure when the request ends.
                requestVehicleAndMojioData(mojioId, vehicleId, isOnboarding, isAlreadyClaimed, event);
                break;
            case SUCCEEDED:
                // Without a listener the transition to IDLE is dropped.
                if (listener != null) {
                    listener.onNewState(new ConnectionStateIdle(context, mojioId, isOnboarding,
                            isAlreadyClaimed));
                }
                break;
            // MOJIO_UPDATED, TIMED_OUT and CANCELLED all land here.
            default:
                if (listener != null) {
                    listener.onNoStateChanged();
                }
                break;
        }
    }

    @Override
    protected void onGetVehiclesSuccess(List<Vehicle> vehicles, String mojioId, String vehicleId,
                                        boolean isOnboarding, boolean isAlreadyClaimed,
                                        ConnectionEvent status) {
        BaseConnectionState.OnStateChangedListener listener = getListener();
        if (listener != null) {
            // A match needs both ids equal: for mojioId m1 and vehicleId v1, a vehicle v1 paired
            // with mojio m2, or a vehicle v2 paired with m1, does not count.
            boolean found = false;
            for (Vehicle vehicle : vehicles) {
                if (vehicle != null && vehicle.getMojioId() != null &&
                        TextUtils.equals(vehicle.getMojioId(), mojioId) &&
                        TextUtils.equals(vehicleId, vehicle.getId())) {
                    found = true;
                }
            }

            Context context = getContext();
            if (found) {
                // The alarm's last argument is false when the vehicle was found and true
                // otherwise, and the next state follows the same split.
                ConnectionStateUtils.startAlarm(context, mojioId, vehicleId, false);
                listener.onNewState(new ConnectionStateWaitingForGps(context, mojioId, vehicleId,
                        isOnboarding, isAlreadyClaimed));
            } else {
                ConnectionStateUtils.startAlarm(context, mojioId, vehicleId, true);
                listener.onNewState(new ConnectionStateWaitingForDevice(context, mojioId,
                        isOnboarding, isAlreadyClaimed));
            }
        }
    }

    @Override
    protected void onGetVehiclesFailure(String mojioId, String vehicleId, boolean isOnboarding,
                                        boolean isAlreadyClaimed, ConnectionEvent status) {
        // Any failure to fetch vehicles, transport or non-2xx, moves to FAILURE_STEP1, which is
        // built without vehicleId.
        if (getListener() != null) {
            getListener().onNewState(new ConnectionStateFailureStep1(getContext(), mojioId,
                    isOnboarding, isAlreadyClaimed));
        }
    }

}
