// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

public class Interval {
    private String IntervalType;
    private Double Value;
    private String Units;
    private Double InitialValue;
    private String OperatingParameter;

    public String getIntervalType() {
        return IntervalType;
    }

    public Double getValue() {
        return Value;
    }

    public String getUnits() {
        return Units;
    }

    public Double getInitialValue() {
        return InitialValue;
    }

    public String getOperatingParameter() {
        return OperatingParameter;
    }
}
