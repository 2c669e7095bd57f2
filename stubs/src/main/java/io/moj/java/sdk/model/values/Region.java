// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

public class Region {
    private Type Type;
    private Float Lat;
    private Float Lng;
    private Distance Radius;

    public void setType(Type type) {
        Type = type;
    }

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

    public Distance getRadius() {
        return Radius;
    }

    public void setRadius(Distance radius) {
        Radius = radius;
    }

    public enum Type {
        CIRCLE
    }
}
