// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model;

import io.moj.java.sdk.utils.TimeUtils;

/**
 * A user's vehicle with its latest state. Timestamps are ISO-8601 text in the JSON; their accessors
 * use epoch milliseconds.
 */
public class Vehicle extends VehicleMeasure {
    private String Name;
    private String LicensePlate;
    private String DetectedVIN;
    private String CreatedOn;
    private String LastModified;
    private String LastContactTime;
    private Boolean Deleted;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getLicensePlate() {
        return LicensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        LicensePlate = licensePlate;
    }

    public String getDetectedVIN() {
        return DetectedVIN;
    }

    public Long getCreatedOn() {
        return TimeUtils.convertTimestampToMillis(CreatedOn);
    }

    public Long getLastModified() {
        return TimeUtils.convertTimestampToMillis(LastModified);
    }

    public Long getLastContactTime() {
        return TimeUtils.convertTimestampToMillis(LastContactTime);
    }

    public Boolean getDeleted() {
        return Deleted;
    }
}
