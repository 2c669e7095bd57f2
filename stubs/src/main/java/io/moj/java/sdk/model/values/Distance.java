// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.DistanceUnit;

public class Distance extends DeviceMeasurement {
    private DistanceUnit DistanceUnit;
    private DistanceUnit BaseDistanceUnit;

    public DistanceUnit getDistanceUnit() {
        return DistanceUnit;
    }

    public void setDistanceUnit(DistanceUnit distanceUnit) {
        DistanceUnit = distanceUnit;
    }

    public DistanceUnit getBaseDistanceUnit() {
        return BaseDistanceUnit;
    }

    public void setBaseDistanceUnit(DistanceUnit baseDistanceUnit) {
        BaseDistanceUnit = baseDistanceUnit;
    }
}
