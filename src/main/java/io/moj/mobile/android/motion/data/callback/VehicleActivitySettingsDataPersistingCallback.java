/*
 * Turns fetched Settings into a VehicleActivitySettings model for the vehicle id given at
 * construction.
 */
package io.moj.mobile.android.motion.data.callback;

import io.moj.java.sdk.model.stream.Settings;
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings;

import retrofit2.Callback;

public class VehicleActivitySettingsDataPersistingCallback extends DataCallback<Settings, VehicleActivitySettings> {
    private String vehicleId;

    /**
     * The constructor is private, so this factory is the only way to build the callback.
     */
    public static VehicleActivitySettingsDataPersistingCallback wrap(String vehicleId, Callback<Settings> wrapped) {
        return new VehicleActivitySettingsDataPersistingCallback(vehicleId, wrapped);
    }

    private VehicleActivitySettingsDataPersistingCallback(String vehicleId, Callback<Settings> wrapped) {
        super(wrapped);
        this.vehicleId = vehicleId;
    }

    @Override
    public VehicleActivitySettings onTransform(Settings data) {
        return new VehicleActivitySettings(vehicleId, data);
    }
}
