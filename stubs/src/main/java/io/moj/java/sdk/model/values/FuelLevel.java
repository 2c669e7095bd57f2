// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.FuelLevelUnit;
import io.moj.java.sdk.model.enums.RiskSeverity;

public class FuelLevel extends DeviceMeasurement {
    private FuelLevelUnit FuelLevelUnit;
    private FuelLevelUnit BaseFuelLevelUnit;
    private RiskSeverity RiskSeverity;

    public FuelLevelUnit getFuelLevelUnit() {
        return FuelLevelUnit;
    }

    public FuelLevelUnit getBaseFuelLevelUnit() {
        return BaseFuelLevelUnit;
    }

    public RiskSeverity getRiskSeverity() {
        return RiskSeverity;
    }
}
