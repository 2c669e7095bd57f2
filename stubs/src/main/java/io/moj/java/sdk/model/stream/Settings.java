// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.stream;

import io.moj.java.sdk.model.values.DeviceConfiguration;
import io.moj.java.sdk.model.values.Speed;

/**
 * A vehicle's activity (notification) settings.
 */
public class Settings {
    private Boolean EnableTripStartActivity;
    private Boolean EnableTripCompletedActivity;
    private Boolean EnableLowFuelActivity;
    private Boolean EnableLowBatteryActivity;
    private Boolean EnableSpeedActivity;
    private Boolean EnableDtcActivity;
    private Boolean EnableCheckEngineActivity;
    private Boolean EnableRecallActivity;
    private Boolean EnableServiceBulletinActivity;
    private Boolean EnableTowActivity;
    private Boolean EnableMaintenanceActivity;
    private Boolean EnableGeofenceActivity;
    private Boolean EnableDisturbanceActivity;
    private Boolean EnableAccidentActivity;
    private Boolean EnableDeviceUnpluggedActivity;
    private Boolean EnableVehicleConnectedActivity;
    private Speed SpeedThreshold;
    private DeviceConfiguration.DisturbanceThreshold DisturbanceThreshold;
    private Geofence[] Geofences;

    public Boolean getEnableTripStartActivity() {
        return EnableTripStartActivity;
    }

    public void setEnableTripStartActivity(Boolean enableTripStartActivity) {
        EnableTripStartActivity = enableTripStartActivity;
    }

    public Boolean getEnableTripCompletedActivity() {
        return EnableTripCompletedActivity;
    }

    public void setEnableTripCompletedActivity(Boolean enableTripCompletedActivity) {
        EnableTripCompletedActivity = enableTripCompletedActivity;
    }

    public Boolean getEnableLowFuelActivity() {
        return EnableLowFuelActivity;
    }

    public void setEnableLowFuelActivity(Boolean enableLowFuelActivity) {
        EnableLowFuelActivity = enableLowFuelActivity;
    }

    public Boolean getEnableLowBatteryActivity() {
        return EnableLowBatteryActivity;
    }

    public void setEnableLowBatteryActivity(Boolean enableLowBatteryActivity) {
        EnableLowBatteryActivity = enableLowBatteryActivity;
    }

    public Boolean getEnableSpeedActivity() {
        return EnableSpeedActivity;
    }

    public void setEnableSpeedActivity(Boolean enableSpeedActivity) {
        EnableSpeedActivity = enableSpeedActivity;
    }

    public Boolean getEnableDtcActivity() {
        return EnableDtcActivity;
    }

    public void setEnableDtcActivity(Boolean enableDtcActivity) {
        EnableDtcActivity = enableDtcActivity;
    }

    public Boolean getEnableCheckEngineActivity() {
        return EnableCheckEngineActivity;
    }

    public void setEnableCheckEngineActivity(Boolean enableCheckEngineActivity) {
        EnableCheckEngineActivity = enableCheckEngineActivity;
    }

    public Boolean getEnableRecallActivity() {
        return EnableRecallActivity;
    }

    public void setEnableRecallActivity(Boolean enableRecallActivity) {
        EnableRecallActivity = enableRecallActivity;
    }

    public Boolean getEnableServiceBulletinActivity() {
        return EnableServiceBulletinActivity;
    }

    public void setEnableServiceBulletinActivity(Boolean enableServiceBulletinActivity) {
        EnableServiceBulletinActivity = enableServiceBulletinActivity;
    }

    public Boolean getEnableTowActivity() {
        return EnableTowActivity;
    }

    public void setEnableTowActivity(Boolean enableTowActivity) {
        EnableTowActivity = enableTowActivity;
    }

    public Boolean getEnableMaintenanceActivity() {
        return EnableMaintenanceActivity;
    }

    public void setEnableMaintenanceActivity(Boolean enableMaintenanceActivity) {
        EnableMaintenanceActivity = enableMaintenanceActivity;
    }

    public Boolean getEnableGeofenceActivity() {
        return EnableGeofenceActivity;
    }

    public void setEnableGeofenceActivity(Boolean enableGeofenceActivity) {
        EnableGeofenceActivity = enableGeofenceActivity;
    }

    public Boolean getEnableDisturbanceActivity() {
        return EnableDisturbanceActivity;
    }

    public void setEnableDisturbanceActivity(Boolean enableDisturbanceActivity) {
        EnableDisturbanceActivity = enableDisturbanceActivity;
    }

    public Boolean getEnableAccidentActivity() {
        return EnableAccidentActivity;
    }

    public void setEnableAccidentActivity(Boolean enableAccidentActivity) {
        EnableAccidentActivity = enableAccidentActivity;
    }

    public Boolean getEnableDeviceUnpluggedActivity() {
        return EnableDeviceUnpluggedActivity;
    }

    public void setEnableDeviceUnpluggedActivity(Boolean enableDeviceUnpluggedActivity) {
        EnableDeviceUnpluggedActivity = enableDeviceUnpluggedActivity;
    }

    public Boolean getEnableVehicleConnectedActivity() {
        return EnableVehicleConnectedActivity;
    }

    public void setEnableVehicleConnectedActivity(Boolean enableVehicleConnectedActivity) {
        EnableVehicleConnectedActivity = enableVehicleConnectedActivity;
    }

    public Speed getSpeedThreshold() {
        return SpeedThreshold;
    }

    public void setSpeedThreshold(Speed speedThreshold) {
        SpeedThreshold = speedThreshold;
    }

    public DeviceConfiguration.DisturbanceThreshold getDisturbanceThreshold() {
        return DisturbanceThreshold;
    }

    public void setDisturbanceThreshold(DeviceConfiguration.DisturbanceThreshold disturbanceThreshold) {
        DisturbanceThreshold = disturbanceThreshold;
    }

    public Geofence[] getGeofences() {
        return Geofences;
    }

    public void setGeofences(Geofence[] geofences) {
        Geofences = geofences;
    }

    public static class Geofence {
        private String Id;

        public String getId() {
            return Id;
        }
    }
}
