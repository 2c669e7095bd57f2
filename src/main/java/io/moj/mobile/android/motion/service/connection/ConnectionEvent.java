/*
 * Gives each connection event a string key so it can travel as an Intent extra and be turned back
 * into the constant with fromKey.
 */
package io.moj.mobile.android.motion.service.connection;

public enum ConnectionEvent {
    STARTED("STARTED"),
    STARTED_OR_CONTINUED("STARTED_OR_CONTINUED"),
    MOJIO_UPDATED("MOJIO_UPDATED"),
    TIMED_OUT("TIMED_OUT"),
    SUCCEEDED("SUCCEEDED"),
    CANCELLED("CANCELLED");

    private String key;

    ConnectionEvent(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Linear search over values(); a null or unmatched key returns null rather than throwing as
     * valueOf would.
     */
    public static ConnectionEvent fromKey(String key) {
        if (key != null) {
            for (ConnectionEvent event : ConnectionEvent.values()) {
                if (event.getKey().equals(key)) return event;
            }
        }
        return null;
    }
}
