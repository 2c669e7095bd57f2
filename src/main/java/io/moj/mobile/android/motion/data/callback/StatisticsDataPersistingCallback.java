/*
 * Turns fetched vehicle statistics from the SDK model into the app's VehicleStatistics model for
 * the vehicle id given at construction.
 */
package io.moj.mobile.android.motion.data.callback;

import io.moj.java.sdk.model.enums.VolumeUnit;
import io.moj.java.sdk.model.values.VehicleStatistics;
import io.moj.java.sdk.model.values.Volume;

import retrofit2.Callback;

public class StatisticsDataPersistingCallback extends DataCallback<VehicleStatistics, io.moj.mobile.android.motion.data.model.VehicleStatistics> {
    private String vehicleId;

    public StatisticsDataPersistingCallback(String vehicleId, Callback wrapped) {
        super(wrapped);
        this.vehicleId = vehicleId;
    }

    @Override
    public io.moj.mobile.android.motion.data.model.VehicleStatistics onTransform(VehicleStatistics data) {
        io.moj.mobile.android.motion.data.model.VehicleStatistics vehicleStatistics =
                new io.moj.mobile.android.motion.data.model.VehicleStatistics(this.vehicleId, data);

        // Determine if we need to override the volume unit for computed fuel volume
        Volume fuelVolume = vehicleStatistics.getEstimatedFuelVolume();
        // A null fuel volume is skipped; a volume that has no base unit is given LITERS, and one
        // that already has a unit keeps it, so the change happens only when the unit is missing.
        if (fuelVolume != null && fuelVolume.getBaseVolumeUnit() == null) {
            fuelVolume.setBaseVolumeUnit(VolumeUnit.LITERS);
        }

        return vehicleStatistics;
    }
}
