// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.GPSStatus;
import io.moj.java.sdk.utils.TimeUtils;

import java.util.List;

/**
 * Timestamps are ISO-8601 text in the JSON; their accessors use epoch milliseconds.
 */
public class Location {
    private Float Lat;
    private Float Lng;
    private String Timestamp;
    private Address Address;
    private List<GPSStatus> Status;

    public Float getLat() {
        return Lat;
    }

    public void setLat(Float lat) {
        Lat = lat;
    }

    public Float getLng() {
        return Lng;
    }

    public void setLng(Float lng) {
        Lng = lng;
    }

    public Long getTimestamp() {
        return TimeUtils.convertTimestampToMillis(Timestamp);
    }

    public void setTimestamp(Long timestamp) {
        Timestamp = timestamp == null ? null : TimeUtils.convertMillisToTimestamp(timestamp);
    }

    public Address getAddress() {
        return Address;
    }

    public void setAddress(Address address) {
        Address = address;
    }

    public List<GPSStatus> getStatus() {
        return Status;
    }
}
