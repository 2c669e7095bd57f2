// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.enums;

import io.moj.java.sdk.math.UnitConverter;

public enum VoltageUnit {
    VOLTS("Volts", 1),
    MILLIVOLTS("Millivolts", 0.001);

    private final String key;
    private final double volts;

    VoltageUnit(String key, double volts) {
        this.key = key;
        this.volts = volts;
    }

    /**
     * A converter taking a value in this unit to the same voltage in the target unit.
     */
    public UnitConverter convertTo(VoltageUnit target) {
        final double factor = volts / target.volts;
        return value -> (float) (value * factor);
    }

    /**
     * The unit for a key such as "Volts" (or the constant name, in any case); null if none.
     */
    public static VoltageUnit fromKey(String key) {
        for (VoltageUnit unit : values()) {
            if (unit.key.equalsIgnoreCase(key) || unit.name().equalsIgnoreCase(key)) {
                return unit;
            }
        }
        return null;
    }
}
