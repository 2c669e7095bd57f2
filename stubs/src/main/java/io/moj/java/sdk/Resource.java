// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk;

/**
 * Resource collections of the REST API, by their path segment.
 */
public enum Resource {
    ACTIVITIES("activities"),
    TRIP("trips"),
    USER("users"),
    VEHICLE("vehicles");

    private final String path;

    Resource(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
