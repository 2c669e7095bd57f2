// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.stream;

/**
 * The Type of an activity's target or origin.
 */
public enum ResourceType {
    VEHICLE("Vehicle"),
    PARKING_STARTING_SOON("ParkingStartingSoon"),
    PARKING_STARTED("ParkingStarted"),
    PARKING_ENDING_SOON("ParkingEndingSoon"),
    PARKING_ENDED("ParkingEnded");

    private final String key;

    ResourceType(String key) {
        this.key = key;
    }

    /**
     * The constant for a key (or constant name, in any case); null if none.
     */
    public static ResourceType fromKey(String key) {
        for (ResourceType value : values()) {
            if (value.key.equalsIgnoreCase(key) || value.name().equalsIgnoreCase(key)) {
                return value;
            }
        }
        return null;
    }
}
