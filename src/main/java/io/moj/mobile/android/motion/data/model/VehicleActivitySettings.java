/*
 * Activity notification settings stored per vehicle, using the vehicle id as its MojioObject Id.
 * The constructor copies the listed toggles, thresholds and geofences from a Settings object.
 */
package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.MojioObject;
import io.moj.java.sdk.model.stream.Settings;

public class VehicleActivitySettings extends Settings implements MojioObject {

    /**
     * Not assigned in this class; it is only printed by toString.
     */
    private Long _id;
    private String Id;

    public VehicleActivitySettings() { }

    public VehicleActivitySettings(String vehicleId, Settings settings) {
        // Using the vehicle id as the Id means that objects built for the same vehicle share an
        // Id.
        this.Id = vehicleId;
        // Only the properties set in this list are copied, so a new setting added to Settings
        // needs its own line here.
        setEnableCheckEngineActivity(settings.getEnableCheckEngineActivity());
        setEnableDtcActivity(settings.getEnableDtcActivity());
        setEnableGeofenceActivity(settings.getEnableGeofenceActivity());
        setEnableLowBatteryActivity(settings.getEnableLowBatteryActivity());
        setEnableLowFuelActivity(settings.getEnableLowFuelActivity());
        setEnableRecallActivity(settings.getEnableRecallActivity());
        setEnableServiceBulletinActivity(settings.getEnableServiceBulletinActivity());
        setEnableSpeedActivity(settings.getEnableSpeedActivity());
        setEnableTowActivity(settings.getEnableTowActivity());
        setEnableMaintenanceActivity(settings.getEnableMaintenanceActivity());
        setEnableTripStartActivity(settings.getEnableTripStartActivity());
        setEnableTripCompletedActivity(settings.getEnableTripCompletedActivity());
        setEnableDisturbanceActivity(settings.getEnableDisturbanceActivity());
        setEnableAccidentActivity(settings.getEnableAccidentActivity());
        setEnableDeviceUnpluggedActivity(settings.getEnableDeviceUnpluggedActivity());
        setSpeedThreshold(settings.getSpeedThreshold());
        setDisturbanceThreshold(settings.getDisturbanceThreshold());
        setEnableVehicleConnectedActivity(settings.getEnableVehicleConnectedActivity());
        // The geofences value is passed straight to the setter, so whether the result is a shared
        // or separate copy depends on Settings.
        setGeofences(settings.getGeofences());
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
        return "VehicleActivitySettings{" +
                "_id=" + _id +
                ", Id='" + Id + '\'' +
                "} " + super.toString();
    }
}
