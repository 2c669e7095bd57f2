package io.moj.mobile.android.motion.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Enumeration of all SharedPreferences which are used within the application.
 * <p>
 * Includes helper methods to retrieve and update their values.
 */
public enum Preference {

    /**
     * Each key string is the name stored in the shared "preferences" file, so renaming one leaves
     * values saved under the old name unread. The flag only marks the entry; isClearedOnLogout
     * exposes it.
     */
    ENVIRONMENT("environment", false),
    GCM_INSTANCE_ID("gcm.instanceId", false),
    PRIMARY_USER("user.primary.id", true),
    SELECTED_VEHICLE("ui.selectedVehicle", true),
    MEASUREMENT_UNIT("ui.measurementUnit", false),
    SESSION_START_TIME("ui.sessionStartTime", true),
    NETWORK_ERROR_DISMISS_TIME("ui.networkErrorDismissTime", true),
    ACTIVITY_RECOGNITION_LAST_PING("dnd.activityRecognitionLastPing", false),
    WHATS_NEW_VERSION("ui.whatsNewVersion", false),
    PARKING_SEARCH_HISTORY("ui.parkingSearchHistory", true),
    SHOW_SOS_CARD("ui.showSosCard", false),
    SOUND_VEHICLE_SETTINGS("settings.vehicleSoundMap", true),
    SOUND_GEOFENCE_SETTINGS("settings.geofenceSoundMap", true),
    LOCAL_TIME_OFFSET("settings.localTimeOffset", true);

    /**
     * Every constant reads and writes this one private file.
     */
    private static final String FILE = "preferences";

    private final String key;
    private final boolean clearedOnLogout;

    Preference(String key, boolean clearedOnLogout) {
        this.key = key;
        this.clearedOnLogout = clearedOnLogout;
    }

    /**
     * Get the key for this preference.
     */
    public String getKey() {
        return key;
    }

    /**
     * @param context application context
     * @return the string stored in preferences for the specified key,
     * or null if it is not set
     * or null if context is null
     */
    public String getValue(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // A null context yields null instead of throwing. SharedPreferences throws
        // ClassCastException if the key holds a non-string value.
        return prefs != null ? prefs.getString(key, null) : null;
    }

    /**
     * @param context      application context
     * @param defaultValue
     * @return the boolean stored in preferences for the specified key,
     * or the default value if it is not set
     * or the default value if context is null
     */
    public boolean getBooleanValue(Context context, boolean defaultValue) {
        SharedPreferences prefs = getPrefs(context);
        return prefs != null ? prefs.getBoolean(key, defaultValue) : defaultValue;
    }

    /**
     * @param context      application context
     * @param defaultValue
     * @return the int stored in preferences for the specified key,
     * or the default value if it is not set
     * or the default value if context is null
     */
    public int getIntValue(Context context, int defaultValue) {
        SharedPreferences prefs = getPrefs(context);
        return prefs != null ? prefs.getInt(key, defaultValue) : defaultValue;
    }

    /**
     * @param context application context
     * @return the long value stored in preferences for the specified key,
     * or 0 if it is not set
     * or 0 if context is null
     */
    public long getLongValue(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // A stored 0 and a missing value both return 0; use isSet to tell them apart.
        return prefs != null ? prefs.getLong(key, 0) : 0;
    }

    /**
     * @param context application context
     * @param value   long value to store
     */
    public void setValue(Context context, long value) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            // apply() updates memory at once and writes to disk in the background. A null context
            // silently drops the write.
            prefs.edit().putLong(key, value).apply();
        }
    }

    /**
     * @param context application context
     * @param value   boolean value to store
     */
    public void setValue(Context context, boolean value) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    /**
     * @param context application context
     * @param value   integer value to store
     */
    public void setValue(Context context, int value) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            prefs.edit().putInt(key, value).apply();
        }
    }

    /**
     * @param context application context
     * @param value   string value to store
     */
    public void setValue(Context context, String value) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            // SharedPreferences treats a null string as removal, so passing null unsets the key.
            prefs.edit().putString(key, value).apply();
        }
    }

    /**
     * @return true if this preference must be cleared on logout
     */
    public boolean isClearedOnLogout() {
        return clearedOnLogout;
    }

    /**
     * @return true if this preference is currently set
     */
    public boolean isSet(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // A null context reports the preference as unset.
        return prefs != null && getPrefs(context).contains(key);
    }

    /**
     * @param key key of value
     * @return either the associated Preference or null if none was found
     */
    public static Preference fromKey(String key) {
        // Linear scan of all constants. Keys are expected to be unique, and the first match wins.
        // A null key matches nothing.
        for (Preference preference : Preference.values()) {
            if (preference.key.equals(key)) {
                return preference;
            }
        }
        return null;
    }

    /**
     * Get shared preferences instance for the application.
     */
    public static SharedPreferences getPrefs(Context context) {
        // Returns null for a null context, and every accessor above checks for that.
        return context == null ? null : context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

}
