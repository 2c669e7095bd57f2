// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.stream;

/**
 * A place of an activity object; Name is its address, Radius is in meters.
 */
public class Location {
    private String Name;
    private Double Latitude;
    private Double Longitude;
    private Double Radius;

    public String getName() {
        return Name;
    }

    public Double getLatitude() {
        return Latitude;
    }

    public Double getLongitude() {
        return Longitude;
    }

    public Double getRadius() {
        return Radius;
    }
}
