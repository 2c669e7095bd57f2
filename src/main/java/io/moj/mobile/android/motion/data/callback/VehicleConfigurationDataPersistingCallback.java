/*
 * Turns a fetched DeviceConfiguration into a DeviceConfigurationLocal for the device id given at
 * construction.
 */
package io.moj.mobile.android.motion.data.callback;

import io.moj.java.sdk.model.values.DeviceConfiguration;
import io.moj.mobile.android.motion.data.model.DeviceConfigurationLocal;

import retrofit2.Callback;

public class VehicleConfigurationDataPersistingCallback extends DataCallback<DeviceConfiguration, DeviceConfigurationLocal> {
    private String mojioId;

    public VehicleConfigurationDataPersistingCallback(String mojioId) {
        // The one-argument form passes a null wrapped callback to the parent.
        this(mojioId, null);
    }

    public VehicleConfigurationDataPersistingCallback(String mojioId, Callback<DeviceConfiguration> wrapped) {
        super(wrapped);
        this.mojioId = mojioId;
    }

    @Override
    public DeviceConfigurationLocal onTransform(DeviceConfiguration data) {
        return new DeviceConfigurationLocal(mojioId, data);
    }
}
