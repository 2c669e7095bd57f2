/*
 * Routes state updates from the service to UI listeners registered under string keys. Each key
 * holds one listener, so adding under an existing key replaces the earlier listener. Every map
 * access takes the same lock, so an add or remove cannot overlap onUpdate while it runs the
 * listeners.
 */
package io.moj.mobile.android.motion.service.connection;

import android.os.Binder;

import io.moj.mobile.android.motion.service.connection.state.BaseConnectionState;

import java.util.HashMap;
import java.util.Map;

public class ConnectionServiceBinder extends Binder {
    private final Object lock = new Object();
    private final Map<String, Listener> listeners = new HashMap<>();

    // Returns whether the state change was 'handled'
    public boolean onUpdate(String mojioId, BaseConnectionState connectionState) {
        boolean handled = false;
        synchronized (lock) {
            for (Listener listener : listeners.values()) {
                // |= rather than || so every listener is still called after one has returned true.
                handled |= listener.onUpdate(mojioId, connectionState);
            }
        }

        return handled;
    }

    public void addListener(String key, Listener listener) {
        synchronized (lock) {
            this.listeners.put(key, listener);
        }
    }

    public void removeListener(String key) {
        synchronized (lock) {
            listeners.remove(key);
        }
    }

    public interface Listener {
        // Returns whether the state change was 'handled'
        boolean onUpdate(String mojioId, BaseConnectionState connectionState);
    }
}
