/*
 * Extends the SDK device configuration with an id so it can be handled as a MojioObject. The copy
 * constructor uses the mojio id as both the object id and mojioId. It copies only the disturbance
 * threshold and time to live, and leaves them unset when entity is null.
 */
package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.MojioObject;
import io.moj.java.sdk.model.values.DeviceConfiguration;

public class DeviceConfigurationLocal extends DeviceConfiguration implements MojioObject {
    public static final String ID = "Id";

    private String Id;
    private String mojioId;
    private Long _id;

    public DeviceConfigurationLocal() {
        super();
    }

    public DeviceConfigurationLocal(String id, DeviceConfiguration entity) {
        mojioId = id;
        setId(id);
        if (entity != null) {
            this.setDisturbanceThreshold(entity.getDisturbanceThreshold());
            this.setTimeToLive(entity.getTimeToLive());
        }
    }

    public String getMojioId() {
        return mojioId;
    }

    public void setMojioId(String mojioId) {
        this.mojioId = mojioId;
    }

    @Override
    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }
}
