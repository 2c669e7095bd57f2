// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.stream;

/**
 * The Type of an activity's object.
 */
public enum ObjectType {
    BATTERY("Battery"),
    CHECK_ENGINE_LIGHT("CheckEngineLight"),
    DTC("Dtc"),
    FUEL_LEVEL("FuelLevel"),
    GEOFENCE("Geofence"),
    NOTE("Note"),
    RECALL("Recall"),
    SPEED_LIMIT("SpeedLimit"),
    TELEMATIC_DEVICE("TelematicDevice");

    private final String key;

    ObjectType(String key) {
        this.key = key;
    }

    /**
     * The constant for a key (or constant name, in any case); null if none.
     */
    public static ObjectType fromKey(String key) {
        for (ObjectType value : values()) {
            if (value.key.equalsIgnoreCase(key) || value.name().equalsIgnoreCase(key)) {
                return value;
            }
        }
        return null;
    }
}
