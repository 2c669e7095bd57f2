// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.enums;

import io.moj.java.sdk.math.UnitConverter;

public enum SpeedUnit {
    KILOMETERS_PER_HOUR(1),
    MILES_PER_HOUR(1.609344);

    private final double kilometersPerHour;

    SpeedUnit(double kilometersPerHour) {
        this.kilometersPerHour = kilometersPerHour;
    }

    /**
     * A converter taking a value in this unit to the same speed in the target unit.
     */
    public UnitConverter convertTo(SpeedUnit target) {
        final double factor = kilometersPerHour / target.kilometersPerHour;
        return value -> (float) (value * factor);
    }
}
