// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.VoltageUnit;

public class Voltage extends DeviceMeasurement {
    private VoltageUnit VoltageUnit;
    private VoltageUnit BaseVoltageUnit;

    public VoltageUnit getVoltageUnit() {
        return VoltageUnit;
    }

    public void setVoltageUnit(VoltageUnit voltageUnit) {
        VoltageUnit = voltageUnit;
    }

    public VoltageUnit getBaseVoltageUnit() {
        return BaseVoltageUnit;
    }
}
