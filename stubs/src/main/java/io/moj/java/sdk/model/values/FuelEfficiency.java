// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.FuelEfficiencyUnit;

public class FuelEfficiency extends DeviceMeasurement {
    private FuelEfficiencyUnit FuelEfficiencyUnit;
    private FuelEfficiencyUnit BaseFuelEfficiencyUnit;

    public FuelEfficiencyUnit getFuelEfficiencyUnit() {
        return FuelEfficiencyUnit;
    }

    public void setFuelEfficiencyUnit(FuelEfficiencyUnit fuelEfficiencyUnit) {
        FuelEfficiencyUnit = fuelEfficiencyUnit;
    }

    public FuelEfficiencyUnit getBaseFuelEfficiencyUnit() {
        return BaseFuelEfficiencyUnit;
    }
}
