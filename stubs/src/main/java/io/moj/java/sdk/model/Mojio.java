// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model;

import io.moj.java.sdk.model.values.Location;
import io.moj.java.sdk.model.values.WifiRadio;
import io.moj.java.sdk.utils.TimeUtils;

/**
 * A telematics device. Timestamps are ISO-8601 text in the JSON; their accessors use epoch
 * milliseconds.
 */
public class Mojio implements MojioObject {
    private String Id;
    private String IMEI;
    private String MSISDN;
    private String VehicleId;
    private Location Location;
    private WifiRadio WifiRadio;
    private String CreatedOn;
    private String LastContactTime;
    private Boolean Deleted;

    public Mojio() {
    }

    /**
     * A device known only by its IMEI, as sent to claim it.
     */
    public Mojio(String imei) {
        IMEI = imei;
    }

    public String getId() {
        return Id;
    }

    public String getIMEI() {
        return IMEI;
    }

    public String getMSISDN() {
        return MSISDN;
    }

    public String getVehicleId() {
        return VehicleId;
    }

    public void setVehicleId(String vehicleId) {
        VehicleId = vehicleId;
    }

    public Location getLocation() {
        return Location;
    }

    public WifiRadio getWifiRadio() {
        return WifiRadio;
    }

    public Long getCreatedOn() {
        return TimeUtils.convertTimestampToMillis(CreatedOn);
    }

    public Long getLastContactTime() {
        return TimeUtils.convertTimestampToMillis(LastContactTime);
    }

    public Boolean getDeleted() {
        return Deleted;
    }
}
