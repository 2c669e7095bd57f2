/*
 * Reacts to connection events after the second step has failed, for a Mojio already tied to a
 * vehicle id. Start events restart the alarm with the step-two timeout and go back to waiting for
 * GPS with the same vehicle. A Mojio update restarts the alarm with the general onboarding timeout
 * and requests vehicle and Mojio data. Cancelling returns to idle and drops the vehicle id. Other
 * events and a failed lookup report no change. A vehicle list containing this Mojio completes the
 * connection.
 */
package io.moj.mobile.android.motion.service.connection.state;

import android.content.Context;
import android.text.TextUtils;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.service.connection.ConnectionEvent;

import java.util.List;

class ConnectionStateFailureStep2 extends BaseConnectionState {
    ConnectionStateFailureStep2(Context context, String deviceId, String vehicleId, boolean isOnboarding, boolean isAlreadyClaimed) {
        super(context, deviceId, vehicleId, isOnboarding, isAlreadyClaimed);
    }

    @Override
    public void handleEvent(ConnectionEvent event) {
        final Context context = getContext();
        final String mojioId = getMojioId();
        final String vehicleId = getVehicleId();
        final boolean isOnboarding = isOnboarding();
        final boolean isAlreadyClaimed = isAlreadyClaimed();
        final OnStateChangedListener listener = getListener();
        switch (event) {
            case STARTED:
            case STARTED_OR_CONTINUED:
                // false selects the onboarding_connection_step2_timeout_ms resource instead of the
                // general timeout.
                ConnectionStateUtils.startAlarm(context, mojioId, vehicleId, false);
                if (listener != null) {
                    listener.onNewState(new ConnectionStateWaitingForGps(context, mojioId, vehicleId, isOnboarding, isAlreadyClaimed));
                }
                break;
            case MOJIO_UPDATED:
                // true here picks onboarding_connection_timeout_ms, not the step-two timeout that
                // the start events use.
                ConnectionStateUtils.startAlarm(context, mojioId, vehicleId, true); // restart alarm
                // confirm device
                requestVehicleAndMojioData(mojioId, vehicleId, isOnboarding, isAlreadyClaimed, event);
                break;
            case CANCELLED:
                if (listener != null) {
                    listener.onNewState(new ConnectionStateIdle(context, mojioId, isOnboarding, isAlreadyClaimed));
                }
                break;
            default:  // unhandled event
                if (listener != null) {
                    listener.onNoStateChanged();
                }
        }
    }

    @Override
    public ConnectionState getKey() {
        return ConnectionState.FAILURE_STEP2;
    }

    @Override
    protected void onGetVehiclesSuccess(List<Vehicle> vehicles, String mojioId, String vehicleId, boolean isOnboarding, boolean isAlreadyClaimed, ConnectionEvent originatingEvent) {
        final OnStateChangedListener listener = getListener();
        if (listener != null) {
            for (Vehicle vehicle : vehicles) {
                if (vehicle != null && TextUtils.equals(vehicle.getMojioId(), mojioId)) {
                    // The completed state takes the id of the matching vehicle from the list,
                    // which can differ from the vehicle id this state was created with.
                    listener.onNewState(new ConnectionStateCompleted(getContext(), mojioId, vehicle.getId(), isOnboarding, isAlreadyClaimed));
                    return;
                }
            }
            // Reached when no non-null vehicle in the list carries this Mojio, including when the
            // list is empty.
            listener.onNoStateChanged();
        }
    }

    @Override
    protected void onGetVehiclesFailure(String mojioId, String vehicleId, boolean isOnboarding, boolean isAlreadyClaimed, ConnectionEvent originatingEvent) {
        final OnStateChangedListener listener = getListener();
        if (listener != null) {
            listener.onNoStateChanged();
        }
    }
}
