// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.VolumeUnit;

public class Volume extends DeviceMeasurement {
    private VolumeUnit VolumeUnit;
    private VolumeUnit BaseVolumeUnit;

    public VolumeUnit getVolumeUnit() {
        return VolumeUnit;
    }

    public void setVolumeUnit(VolumeUnit volumeUnit) {
        VolumeUnit = volumeUnit;
    }

    public VolumeUnit getBaseVolumeUnit() {
        return BaseVolumeUnit;
    }

    public void setBaseVolumeUnit(VolumeUnit baseVolumeUnit) {
        BaseVolumeUnit = baseVolumeUnit;
    }
}
