/*
 * Maps each of the three disturbance thresholds to the string resource id that labels it. Looking
 * up any other key, or null, returns null, as with any HashMap.
 */
package io.moj.mobile.android.motion.ui.settings.notification;

import io.moj.java.sdk.model.values.DeviceConfiguration.DisturbanceThreshold;
import io.moj.mobile.android.motion.R;

import java.util.HashMap;

/**
 * Display name (string resource) of each disturbance sensitivity threshold.
 */
public class SettingNotificationDisturbanceSensitivityThreshold extends HashMap<DisturbanceThreshold, Integer> {

    /**
     * Filled once here, but the map stays mutable, so entries can still be added or replaced after
     * construction.
     */
    public SettingNotificationDisturbanceSensitivityThreshold() {
        put(DisturbanceThreshold.LOW, R.string.car_status_dtc_low);
        put(DisturbanceThreshold.MEDIUM, R.string.car_status_dtc_medium);
        put(DisturbanceThreshold.HIGH, R.string.car_status_dtc_high);
    }
}
