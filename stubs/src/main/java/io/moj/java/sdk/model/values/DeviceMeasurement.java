// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

/**
 * A measured value in its reported unit (Value) and in the base unit (BaseValue); subclasses name
 * the units.
 */
public class DeviceMeasurement {
    private Float Value;
    private Float BaseValue;

    public Float getValue() {
        return Value;
    }

    public void setValue(float value) {
        Value = value;
    }

    public Float getBaseValue() {
        return BaseValue;
    }

    public void setBaseValue(float baseValue) {
        BaseValue = baseValue;
    }
}
