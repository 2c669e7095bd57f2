// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.enums;

import io.moj.java.sdk.math.UnitConverter;

public enum DistanceUnit {
    MILLIMETERS(0.001),
    CENTIMETERS(0.01),
    METERS(1),
    KILOMETERS(1000),
    MILES(1609.344),
    NAUTICAL_MILES(1852);

    private final double meters;

    DistanceUnit(double meters) {
        this.meters = meters;
    }

    /**
     * A converter taking a value in this unit to the same distance in the target unit.
     */
    public UnitConverter convertTo(DistanceUnit target) {
        final double factor = meters / target.meters;
        return value -> (float) (value * factor);
    }
}
