/*
 * Turns a fetched string into a Storage entry under the key given at construction, with nothing
 * else changed.
 */
package io.moj.mobile.android.motion.data.callback;

import io.moj.mobile.android.motion.data.model.Storage;

import retrofit2.Callback;

public class StorageUpdateDataPersistingCallback extends DataCallback<String, Storage> {

    private String key;

    public StorageUpdateDataPersistingCallback(String key) {
        // The one-argument form passes a null wrapped callback to the parent.
        this(key, null);
    }

    public StorageUpdateDataPersistingCallback(String key, Callback<String> wrapped) {
        super(wrapped);
        this.key = key;
    }

    @Override
    public Storage onTransform(String data) {
        return new Storage(key, data);
    }
}
