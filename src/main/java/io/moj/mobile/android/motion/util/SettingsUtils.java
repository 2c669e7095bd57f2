/*
 * Resolves the speed threshold for vehicle activity notifications. A stored setting is converted
 * through the unit manager and rounded; otherwise a default integer resource for the current speed
 * unit is used.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;

import io.moj.java.sdk.model.enums.SpeedUnit;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings;

public class SettingsUtils {

    public static int getDefaultSpeedActivityThreshold(Context context, UnitConversionManager unitManager) {
        // The kilometers-per-hour default applies only to that unit; every other speed unit gets
        // the miles default.
        return context.getResources().getInteger(unitManager.getSpeedUnit() == SpeedUnit.KILOMETERS_PER_HOUR ?
                R.integer.speed_notification_threshold_default_kmph : R.integer.speed_notification_threshold_default_miles);
    }

    public static int getSpeedActivityThreshold(Context context, UnitConversionManager unitManager, VehicleActivitySettings
            vehicleActivitySettings) {
        Integer threshold;
        if (vehicleActivitySettings == null || SanityUtils.isNull(vehicleActivitySettings.getSpeedThreshold())) {
            threshold = getDefaultSpeedActivityThreshold(context, unitManager);
        } else {
            // The float result of convert is rounded to the nearest int, so 64.6 becomes 65.
            threshold = Math.round(unitManager.convert(vehicleActivitySettings.getSpeedThreshold()));
        }

        return threshold;
    }
}
