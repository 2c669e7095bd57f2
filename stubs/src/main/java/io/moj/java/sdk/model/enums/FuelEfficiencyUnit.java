// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.enums;

import io.moj.java.sdk.math.UnitConverter;

public enum FuelEfficiencyUnit {
    LP100KM("LitersPer100Kilometers", 0),
    MPG("MilesPerGallon", 235.214583),
    KMPL("KilometersPerLiter", 100);

    private final String key;
    /**
     * A value in this unit is this constant divided by the L/100km value (and the other way round);
     * 0 for L/100km itself.
     */
    private final double reciprocal;

    FuelEfficiencyUnit(String key, double reciprocal) {
        this.key = key;
        this.reciprocal = reciprocal;
    }

    /**
     * A converter taking a value in this unit to the same efficiency in the target unit (through
     * L/100km); 0 stays 0.
     */
    public UnitConverter convertTo(final FuelEfficiencyUnit target) {
        return value -> (float) target.flip(flip(value));
    }

    private double flip(double value) {
        return reciprocal == 0 || value == 0 ? value : reciprocal / value;
    }

    /**
     * The unit for a key such as "MilesPerGallon" (or the constant name, in any case); null if
     * none.
     */
    public static FuelEfficiencyUnit fromKey(String key) {
        for (FuelEfficiencyUnit unit : values()) {
            if (unit.key.equalsIgnoreCase(key) || unit.name().equalsIgnoreCase(key)) {
                return unit;
            }
        }
        return null;
    }
}
