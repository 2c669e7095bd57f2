/*
 * Models the connection step that, once a vehicle ID is known, waits until the server shows a
 * vehicle for this device as set up. Building the state sets up a connection observer for the
 * vehicle, and each exit to another state (cancel, completion, timed-out failure) removes it
 * again. Most events re-fetch vehicle data through the base class, and the result arrives in
 * onGetVehiclesSuccess or onGetVehiclesFailure. The timeout alarm here is keyed by both the device
 * ID and the vehicle ID.
 */
package io.moj.mobile.android.motion.service.connection.state;

import android.content.Context;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.service.connection.ConnectionEvent;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.util.List;

class ConnectionStateWaitingForGps extends BaseConnectionState {

    ConnectionStateWaitingForGps(Context context, String mojioId, String vehicleId, boolean isOnboarding,
                                 boolean isAlreadyClaimed) {
        super(context, mojioId, vehicleId, isOnboarding, isAlreadyClaimed);

        // The observer exists from construction until one of the cleanupConnectionObserver calls
        // below runs.
        App.getObserverManager().setupConnectionObserver(vehicleId);
    }

    @Override
    public void handleEvent(ConnectionEvent event) {
        Context context = getContext();
        String mojioId = getMojioId();
        String vehicleId = getVehicleId();
        boolean isOnboarding = isOnboarding();
        boolean isAlreadyClaimed = isAlreadyClaimed();
        OnStateChangedListener listener = getListener();

        switch (event) {
            case STARTED:
                if (ConnectionStateUtils.hasTimeoutIntent(context, mojioId, vehicleId)) {

                    // Something has gone wrong...the timeout for this state is still active when
                    // it shouldn't be.  Cancel the existing alarm, and start a new one.
                    ConnectionStateUtils.cancelAlarm(context, mojioId, vehicleId);
                }

                // Unlike the device state, STARTED both arms the alarm and fetches vehicles at
                // once, so an already set-up vehicle completes without waiting for another event.
                ConnectionStateUtils.startAlarm(context, mojioId, vehicleId, false);
                requestVehicleAndMojioData(mojioId, vehicleId, isOnboarding, isAlreadyClaimed, event);

                break;

            case STARTED_OR_CONTINUED:
                // A pending alarm and its deadline are kept; only a missing one is re-armed before
                // the fetch.
                if (!ConnectionStateUtils.hasTimeoutIntent(context, mojioId, vehicleId)) {
                    // There may not be a timeout intent because it's fired before controller changes state
                    // re-start timeout again here
                    ConnectionStateUtils.startAlarm(context, mojioId, vehicleId, true);
                }

                requestVehicleAndMojioData(mojioId, vehicleId, isOnboarding, isAlreadyClaimed, event);
                break;

            case CANCELLED:
                // Tears down both the alarm and the observer before reporting Idle.
                if (ConnectionStateUtils.hasTimeoutIntent(context, mojioId, vehicleId)) {
                    ConnectionStateUtils.cancelAlarm(context, mojioId, vehicleId);
                }

                App.getObserverManager().cleanupConnectionObserver(vehicleId);

                if (listener != null) {
                    listener.onNewState(new ConnectionStateIdle(context, mojioId, isOnboarding, isAlreadyClaimed));
                }

                break;

            // SUCCEEDED does not complete the step by itself; the fetched data must still show a
            // set-up vehicle.
            case SUCCEEDED:
            case TIMED_OUT:
                requestVehicleAndMojioData(mojioId, vehicleId, isOnboarding, isAlreadyClaimed, event);
                break;

            default:
                if (listener != null) {
                    listener.onNoStateChanged();
                }
        }
    }

    @Override
    public ConnectionState getKey() {
        return ConnectionState.WAITING_FOR_GPS;
    }

    @Override
    protected void onGetVehiclesSuccess(List<Vehicle> vehicles, String mojioId, String vehicleId,
                                        boolean isOnboarding, boolean isAlreadyClaimed, ConnectionEvent originatingEvent) {
        OnStateChangedListener listener = getListener();

        if (listener != null) {
            Context context = getContext();

            String lockedVehicleId = null;
            String vehicleIdForMojio = null;
            // Stops at the first vehicle for this device that VehicleUtils.isSetup accepts;
            // otherwise vehicleIdForMojio ends as the last matching vehicle. E.g. [A not set up, B
            // set up] locks B, while [A, C] with neither set up leaves vehicleIdForMojio as C.
            for (Vehicle vehicle : vehicles) {
                if (vehicle != null && vehicle.getMojioId() != null &&
                        vehicle.getMojioId().equals(mojioId)) {

                    vehicleIdForMojio = vehicle.getId();

                    if (VehicleUtils.isSetup(vehicle)) {
                        lockedVehicleId = vehicle.getId();
                        break;
                    }
                }
            }

            // The completed state gets the locked vehicle's ID, which can differ from the vehicle
            // ID this state was built with.
            if (lockedVehicleId != null) {
                if (ConnectionStateUtils.hasTimeoutIntent(context, mojioId, vehicleId)) {
                    ConnectionStateUtils.cancelAlarm(context, mojioId, vehicleId);
                }

                App.getObserverManager().cleanupConnectionObserver(vehicleId);

                listener.onNewState(new ConnectionStateCompleted(
                        getContext(), mojioId, lockedVehicleId, isOnboarding, isAlreadyClaimed));
            } else if (originatingEvent == ConnectionEvent.TIMED_OUT) {
                // Only the observer is removed on this path. The failure state receives the last
                // matching vehicle ID, which is null when no vehicle matched.
                App.getObserverManager().cleanupConnectionObserver(vehicleId);

                listener.onNewState(new ConnectionStateFailureStep2(
                        getContext(), mojioId, vehicleIdForMojio, isOnboarding, isAlreadyClaimed));
            } else {
                // Not set up yet and not timed out, so the state waits for its next event.
                listener.onNoStateChanged();
            }
        }
    }

    /**
     * A failed fetch leaves the state in place; a later TIMED_OUT event fetches again and can
     * still fail the step then.
     */
    @Override
    protected void onGetVehiclesFailure(String mojioId, String vehicleId, boolean isOnboarding,
                                        boolean isAlreadyClaimed, ConnectionEvent originatingStatus) {
        if (getListener() != null) {
            getListener().onNoStateChanged();
        }
    }
}
