/*
 * Turns a fetched string into a Storage entry under the constructor's key, and as a side effect
 * also saves that string in the SOUND_VEHICLE_SETTINGS preference.
 */
package io.moj.mobile.android.motion.data.callback;

import android.app.Application;

import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.model.Storage;

import retrofit2.Callback;

public class SoundVehicleStorageUpdateDataPersistingCallback extends DataCallback<String, Storage> {

    private Application context;
    private String key;

    public SoundVehicleStorageUpdateDataPersistingCallback(Application context, String key, Callback<String> wrapped) {
        super(wrapped);
        this.key = key;
        this.context = context;
    }

    @Override
    public Storage onTransform(String data) {
        // The preference write happens on every transform, before the Storage is built and
        // returned.
        Preference.SOUND_VEHICLE_SETTINGS.setValue(context, data);
        return new Storage(key, data);
    }
}
