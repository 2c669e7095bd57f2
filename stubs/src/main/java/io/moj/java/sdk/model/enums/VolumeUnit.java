// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.enums;

import io.moj.java.sdk.math.UnitConverter;

public enum VolumeUnit {
    LITERS("Liters", 1),
    GALLONS("Gallons", 3.785411784);

    private final String key;
    private final double liters;

    VolumeUnit(String key, double liters) {
        this.key = key;
        this.liters = liters;
    }

    /**
     * A converter taking a value in this unit to the same volume in the target unit.
     */
    public UnitConverter convertTo(VolumeUnit target) {
        final double factor = liters / target.liters;
        return value -> (float) (value * factor);
    }

    /**
     * The unit for a key such as "Liters" (or the constant name, in any case); null if none.
     */
    public static VolumeUnit fromKey(String key) {
        for (VolumeUnit unit : values()) {
            if (unit.key.equalsIgnoreCase(key) || unit.name().equalsIgnoreCase(key)) {
                return unit;
            }
        }
        return null;
    }
}
