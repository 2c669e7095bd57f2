/*
 * Key/value storage entry that uses its key as its MojioObject Id.
 */
package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.MojioObject;
import io.moj.java.sdk.model.values.StorageEntry;

public class Storage extends StorageEntry implements MojioObject {
    private String Id;

    public Storage() { }

    public Storage(String key, String value) {
        this.setId(key);
        this.setKey(key);
        this.setValue(value);
    }

    public Storage(StorageEntry entry) {
        // Copies only the key and value of the given entry.
        this(entry.getKey(), entry.getValue());
    }

    @Override
    public String getId() {
        return Id;
    }

    /**
     * Also writes the key, so Id and key always hold the same value after setId. Because the
     * constructor goes through here, the setKey call after it repeats the same value.
     */
    public void setId(String id) {
        Id = id;
        this.setKey(id);
    }

    @Override
    public String toString() {
        return "Storage{" +
                "Id='" + Id + '\'' +
                "} " + super.toString();
    }
}
