/*
 * Reads observer subscription fields from a Bundle: each method returns the string stored under a
 * fixed key, or null when the bundle is null or does not hold that key.
 */
package io.moj.mobile.android.motion.util;

import android.os.Bundle;

/**
 * Utility class for working with Observer Subscriptions
 */
public final class ObserverUtils {
    private static final String TAG = ObserverUtils.class.getSimpleName();

    private static final String KEY_OBSERVER_KEY = "observer";
    private static final String KEY_OBSERVER_ENTITY = "entity";
    private static final String KEY_OBSERVER_IGNITION = "ignition-all";

    private ObserverUtils() {
    }

    public static String extractObserverKey(final Bundle data) {
        return data != null ? data
                .getString(KEY_OBSERVER_KEY) : null;
    }

    public static String extractObserverEntity(final Bundle data) {
        return data != null ? data
                .getString(KEY_OBSERVER_ENTITY) : null;
    }
}
