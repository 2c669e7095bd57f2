// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model;

import io.moj.java.sdk.model.values.Region;

public class Geofence implements MojioObject {
    private String Id;
    private String Name;
    private Region Region;
    private State NotificationSetting;
    private String[] VehicleIds;

    public String getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public Region getRegion() {
        return Region;
    }

    public void setRegion(Region region) {
        Region = region;
    }

    public State getNotificationSetting() {
        return NotificationSetting;
    }

    public void setNotificationSetting(State notificationSetting) {
        NotificationSetting = notificationSetting;
    }

    public String[] getVehicleIds() {
        return VehicleIds;
    }

    public void setVehicleIds(String[] vehicleIds) {
        VehicleIds = vehicleIds;
    }

    /**
     * When the user is notified about the geofence.
     */
    public enum State {
        ALWAYS,
        NEVER
    }
}
