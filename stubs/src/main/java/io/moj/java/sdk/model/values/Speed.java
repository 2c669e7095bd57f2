// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.SpeedUnit;

public class Speed extends DeviceMeasurement {
    private SpeedUnit SpeedUnit;
    private SpeedUnit BaseSpeedUnit;

    public SpeedUnit getSpeedUnit() {
        return SpeedUnit;
    }

    public void setSpeedUnit(SpeedUnit speedUnit) {
        SpeedUnit = speedUnit;
    }

    public SpeedUnit getBaseSpeedUnit() {
        return BaseSpeedUnit;
    }
}
