/*
 * Base of the connection states: each subclass reports its ConnectionState key and reacts to a
 * ConnectionEvent in handleEvent by telling its OnStateChangedListener the next state or that
 * nothing changed. fromState rebuilds a state object from a stored enum value together with the
 * saved ids and flags. States that need server data call requestVehicleAndMojioData, which fetches
 * vehicles and the mojio, then calls onGetVehiclesSuccess or onGetVehiclesFailure with the
 * arguments captured when the request was made. Those hooks do nothing unless a subclass overrides
 * them.
 */
package io.moj.mobile.android.motion.service.connection.state;

import android.content.Context;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.service.connection.ConnectionEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseConnectionState {
    private static final String TAG = BaseConnectionState.class.getSimpleName();
    private Context context;
    private String mojioId;
    private String vehicleId;
    private boolean isOnboarding;
    private boolean isAlreadyClaimed;
    /**
     * May be null; ConnectionStateCompleted checks it before each callback and reports nothing
     * when it is missing.
     */
    private OnStateChangedListener listener;

    /**
     * A null state gives null. IDLE, WAITING_FOR_DEVICE and FAILURE_STEP1 are built without
     * vehicleId, and WAITING_FOR_GPS falls back to a waiting-for-device state when vehicleId is
     * null, because the GPS state is built with a vehicle id.
     */
    static BaseConnectionState fromState(Context context, ConnectionState state, String mojioId,
                                         String vehicleId, boolean isOnboarding,
                                         boolean isAlreadyClaimed) {
        if (state != null) {
            switch (state) {
                case IDLE:
                    return new ConnectionStateIdle(context, mojioId, isOnboarding, isAlreadyClaimed);
                case WAITING_FOR_DEVICE:
                    return new ConnectionStateWaitingForDevice(context, mojioId ,isOnboarding,
                            isAlreadyClaimed);
                case WAITING_FOR_GPS:
                    return vehicleId != null ? new ConnectionStateWaitingForGps(context, mojioId,
                            vehicleId ,isOnboarding, isAlreadyClaimed)
                            : new ConnectionStateWaitingForDevice(context, mojioId, isOnboarding,
                            isAlreadyClaimed);
                case FAILURE_STEP1:
                    return new ConnectionStateFailureStep1(context, mojioId ,isOnboarding,
                            isAlreadyClaimed);
                case FAILURE_STEP2:
                    return new ConnectionStateFailureStep2(context, mojioId, vehicleId,
                            isOnboarding, isAlreadyClaimed);
                case DONE:
                    return new ConnectionStateCompleted(context, mojioId, vehicleId ,isOnboarding,
                            isAlreadyClaimed);
            }
        }

        // Reached only for a null state, since the switch covers all six ConnectionState
        // constants.
        return null;
    }

    BaseConnectionState(Context context, String mojioId, String vehicleId, boolean isOnboarding,
                        boolean isAlreadyClaimed) {
        this.context = context;
        this.mojioId = mojioId;
        this.vehicleId = vehicleId;
        this.isOnboarding = isOnboarding;
        this.isAlreadyClaimed = isAlreadyClaimed;
    }

    public abstract ConnectionState getKey();

    public Context getContext() {
        return context;
    }

    public String getMojioId() {
        return mojioId;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public boolean isOnboarding() {
        return isOnboarding;
    }

    public boolean isAlreadyClaimed() {
        return isAlreadyClaimed;
    }

    public OnStateChangedListener getListener() {
        return listener;
    }

    public void setListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Implementations answer through the listener, either directly or later from a vehicles hook
     * after an async fetch.
     */
    public abstract void handleEvent(ConnectionEvent event);

    /**
     * Package-private; the owner of the states implements it to learn the next state or that the
     * event left things as they were.
     */
    interface OnStateChangedListener {
        void onNewState(BaseConnectionState connectionState);
        void onNoStateChanged();
    }

    /**
     * Starts two calls that run independently: a vehicles list wrapped by DataPersistingCallback
     * with withDelete(Vehicle.class), and the mojio, whose persisting callback reports nothing
     * back. Only the vehicles call drives the hooks, and status is carried through so the hook
     * knows which event started the request.
     */
    void requestVehicleAndMojioData(String mojioId, String vehicleId, boolean isOnboarding,
                                    boolean isAlreadyClaimed, ConnectionEvent status) {
        Callback<ListResponse<Vehicle>> callback = DataPersistingCallback
                .wrap(new GetVehiclesCallback(this, mojioId, vehicleId, isOnboarding,
                        isAlreadyClaimed, status))
                .withDelete(Vehicle.class);

        // The vehicles_to_sync integer resource is passed to Query.top for the list request.
        Query query = new Query().top(getContext().getResources().getInteger(R.integer.vehicles_to_sync));
        App.getMojioClient().rest().getVehicles(query).enqueue(callback);
        App.getMojioClient().rest().getMojio(mojioId).enqueue(new DataPersistingCallback<>());
    }

    /**
     * Always receives a non-null list; an empty body or missing data arrives as an empty
     * ArrayList.
     */
    protected void onGetVehiclesSuccess(List<Vehicle> vehicles, String mojioId, String
            vehicleId, boolean isOnboarding, boolean isAlreadyClaimed, ConnectionEvent status) {
        // Optional for subclasses to override
    }

    protected void onGetVehiclesFailure(String mojioId, String vehicleId, boolean isOnboarding,
                                        boolean isAlreadyClaimed, ConnectionEvent status) {
        // Optional for subclasses to override
    }

    /**
     * Static nested class that holds the context only through a WeakReference; the ids, flags and
     * event are copied at request time so the hooks receive the values of the original call.
     */
    private static class GetVehiclesCallback implements Callback<ListResponse<Vehicle>> {
        private final WeakReference<Context> contextRef;
        private final BaseConnectionState parent;
        private final String mojioId;
        private final String vehicleId;
        private final boolean isOnboarding;
        private final boolean isAlreadyClaimed;
        private ConnectionEvent originatingEvent;

        GetVehiclesCallback(BaseConnectionState parent, String mojioId, String vehicleId,
                            boolean isOnboarding, boolean isAlreadyClaimed, ConnectionEvent
                            originatingEvent) {
            this.contextRef = new WeakReference<>(parent.getContext());
            this.parent = parent;
            this.mojioId = mojioId;
            this.vehicleId = vehicleId;
            this.isOnboarding = isOnboarding;
            this.isAlreadyClaimed = isAlreadyClaimed;
            this.originatingEvent = originatingEvent;
        }

        @Override
        public void onResponse(Call<ListResponse<Vehicle>> call,
                               Response<ListResponse<Vehicle>> response) {
            // A non-2xx response is reported through the failure hook, like a transport failure.
            if (response.isSuccessful()) {
                // If the context has been cleared the result is dropped and no hook runs, on both
                // the success and the failure path.
                Context context = contextRef.get();
                if (context != null) {
                    // A 2xx response with no body or no data counts as zero vehicles, not as a
                    // failure.
                    List<Vehicle> vehicles = (response.body() == null
                            || response.body().getData() == null)
                            ? new ArrayList<>()
                            : response.body().getData();

                    parent.onGetVehiclesSuccess(vehicles, mojioId, vehicleId, isOnboarding,
                            isAlreadyClaimed, originatingEvent);
                }
            } else if (contextRef.get() != null) {
                parent.onGetVehiclesFailure(mojioId, vehicleId, isOnboarding, isAlreadyClaimed,
                        originatingEvent);
            }
        }

        @Override
        public void onFailure(Call<ListResponse<Vehicle>> call, Throwable t) {
            // Network or conversion failure: logged, then the failure hook runs with the captured
            // arguments if the context is still reachable.
            Log.e(TAG, "Failed to get vehicle", t);

            Context context = contextRef.get();
            if (context != null) {

                parent.onGetVehiclesFailure(mojioId, vehicleId, isOnboarding, isAlreadyClaimed,
                        originatingEvent);
            }
        }
    }
}
