/*
 * Holds the current connection state for one Mojio, restores it from storage on init, and forwards
 * each event to it. States report back through onNewState or onNoStateChanged. Each new state is
 * persisted, pointed back at this machine, and passed to the outer ConnectionStateListener.
 * Storage clears itself for an idle or null state, so a run with nothing stored begins at idle.
 */
package io.moj.mobile.android.motion.service.connection.state;

import android.content.Context;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.service.connection.ConnectionEvent;

public class ConnectionStateMachine implements BaseConnectionState.OnStateChangedListener {
    private static final String TAG = ConnectionStateMachine.class.getSimpleName();

    public static ConnectionStateMachine init(Context context, String mojioId, String vehicleId, boolean isOnboarding, boolean isAlreadyClaimed, long startedMillis) {
        final ConnectionState currentState = ConnectionStateStorage.getState(context, mojioId, vehicleId);
        final BaseConnectionState state;
        // A stored state comes back only if it is waiting for the device or its saved vehicle id
        // equals vehicleId. A mismatched vehicle therefore also restarts at idle, and
        // startedMillis is used only in that case.
        if (currentState == null || currentState == ConnectionState.IDLE) {
            state = new ConnectionStateIdle(context, mojioId, isOnboarding, isAlreadyClaimed, startedMillis);
        } else {
            state = ConnectionStateStorage.getState(context, mojioId, currentState);
        }
        Log.d(TAG, "Restored state for Mojio " + mojioId + " and Vehicle " + vehicleId + " to " + state.getKey().getKey());
        return new ConnectionStateMachine(context, mojioId, state);
    }

    private Context context;
    private BaseConnectionState state;
    private ConnectionStateListener listener;
    private String mojioId;

    private ConnectionStateMachine(Context context, String mojioId, BaseConnectionState state) {
        this.context = context;
        this.mojioId = mojioId;
        // The outer listener is not set yet, so the initial state is persisted and wired but never
        // reported. this.state is still null, so nothing is logged either.
        onNewState(state);
    }

    @Override
    public void onNewState(BaseConnectionState state) {
        if (this.state != null) {
            Log.d(TAG, "onNewState() " + this.state.getKey() + " -> " + (state == null ? "None" : state.getKey()));
        }
        // A null state clears the stored entry, and setEvent then does nothing until a new state
        // arrives.
        this.state = state;
        ConnectionStateStorage.setState(context, mojioId, state);
        if (state != null) {
            this.state.setListener(this);
            if (listener != null) {
                listener.onStateChanged(mojioId, state);
            }
        }
    }

    @Override
    public void onNoStateChanged() {
        if (listener != null) {
            listener.onNoStateChanged(mojioId);
        }
    }

    public void setEvent(ConnectionEvent event) {
        if (state != null) {
            Log.d(TAG, state.getKey() + ".setEvent(" + event + ")");
            state.handleEvent(event);
        }
    }

    public void setConnectionStateListener(ConnectionStateListener listener) {
        this.listener = listener;
    }

    public interface ConnectionStateListener {
        void onStateChanged(String deviceId, BaseConnectionState state);

        void onNoStateChanged(String deviceId);
    }
}
