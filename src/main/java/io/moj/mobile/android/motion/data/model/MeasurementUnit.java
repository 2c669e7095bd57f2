/*
 * Lists the unit settings with the string resource ids of their labels, looked up by name or by
 * ordinal.
 */
package io.moj.mobile.android.motion.data.model;

import io.moj.mobile.android.motion.R;

public enum MeasurementUnit {
    METRIC("METRIC", R.string.settings_general_unit_metric),
    IMPERIAL_US("IMPERIAL_US", R.string.settings_general_unit_imperial_us),
    ;

    private String key;
    private int resId;

    MeasurementUnit(String key, int id) {
        this.key = key;
        this.resId = id;
    }

    public int getResId() {
        return resId;
    }

    public String getKey() {
        return key;
    }

    /**
     * Compares against name(), which equals key for both constants. An unknown or null key returns
     * null.
     */
    public static MeasurementUnit fromKey(final String key) {
        for (MeasurementUnit unit : values()) {
            if (unit.name().equals(key) ) {
                return unit;
            }
        }

        return null;
    }

    /**
     * Indexes values() directly, so 1 gives IMPERIAL_US, and anything outside 0 to 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static MeasurementUnit fromOrdinal(int ordinal) {
        return values()[ordinal];
    }
}
