/*
 * Reacts to connection events after the first step has failed, while no vehicle is known. Start
 * events restart the connection timeout alarm and hand over to waiting for the device. A Mojio
 * update restarts that alarm and requests vehicle and Mojio data. Cancelling returns to idle, and
 * any other event reports no change. A vehicle list carrying this Mojio completes the connection,
 * while a failed lookup changes nothing. All transitions go through the listener, so with none
 * attached only the alarm and data requests have any effect.
 */
package io.moj.mobile.android.motion.service.connection.state;

import android.content.Context;
import android.text.TextUtils;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.service.connection.ConnectionEvent;

import java.util.List;

class ConnectionStateFailureStep1 extends BaseConnectionState {
    ConnectionStateFailureStep1(Context context, String deviceId, boolean isOnboarding, boolean isAlreadyClaimed) {
        // No vehicle id is kept in this state, so the alarm and every state built from here get
        // null for it.
        super(context, deviceId, null, isOnboarding, isAlreadyClaimed);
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
            case STARTED_OR_CONTINUED:
                // Passing true selects the general onboarding connection timeout rather than the
                // step-two one.
                ConnectionStateUtils.startAlarm(context, mojioId, null, true);
                if (listener != null) {
                    listener.onNewState(new ConnectionStateWaitingForDevice(context, mojioId, isOnboarding, isAlreadyClaimed));
                }
                break;
            case MOJIO_UPDATED:
                ConnectionStateUtils.startAlarm(context, mojioId, null, true); // should already be running, just in case it wasn't started, do it here
                // confirm device
                requestVehicleAndMojioData(mojioId, null, isOnboarding, isAlreadyClaimed, event);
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
        return ConnectionState.FAILURE_STEP1;
    }

    @Override
    protected void onGetVehiclesSuccess(List<Vehicle> vehicles, String mojioId, String vehicleId, boolean isOnboarding, boolean isAlreadyClaimed, ConnectionEvent originatingEvent) {
        final OnStateChangedListener listener = getListener();
        if (listener != null) {
            // Stops at the first non-null vehicle whose Mojio id equals this one. TextUtils.equals
            // counts two nulls as equal, so a null mojioId matches a vehicle with no Mojio. With
            // no match, including an empty list, the listener is told nothing changed.
            for (Vehicle vehicle : vehicles) {
                // only complete the connection if a vehicle has this Mojio attached
                if (vehicle != null && TextUtils.equals(vehicle.getMojioId(), mojioId)) {
                    listener.onNewState(new ConnectionStateCompleted(getContext(), mojioId, vehicle.getId(), isOnboarding, isAlreadyClaimed));
                    return;
                }
            }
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
