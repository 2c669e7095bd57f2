/*
 * Adds a string id to the SDK's vehicle statistics so the object can serve as a MojioObject. The
 * copy constructor takes the id and copies five statistics values from an SDK instance.
 */
package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.MojioObject;

public class VehicleStatistics extends io.moj.java.sdk.model.values.VehicleStatistics implements MojioObject {
    private String Id;

    public VehicleStatistics() {

    }

    /**
     * Reads from vehicleStatistics without a check, so a null argument throws
     * NullPointerException.
     */
    public VehicleStatistics(final String id,
                             final io.moj.java.sdk.model.values.VehicleStatistics vehicleStatistics) {
        Id = id;

        setAverageFuelEfficiency(vehicleStatistics.getAverageFuelEfficiency());
        setEstimatedFuelLevel(vehicleStatistics.getEstimatedFuelLevel());
        setEstimatedFuelVolume(vehicleStatistics.getEstimatedFuelVolume());
        setCurrentRange(vehicleStatistics.getCurrentRange());
        setTotalRange(vehicleStatistics.getTotalRange());
    }

    @Override
    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    @Override
    public String toString() {
        return "VehicleStatistics{" +
                "Id='" + Id + '\'' +
                "} " + super.toString();
    }
}
