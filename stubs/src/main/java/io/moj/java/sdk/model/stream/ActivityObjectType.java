// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.stream;

/**
 * The Type of an activity.
 */
public enum ActivityObjectType {
    ADD("Add"),
    ANNOUNCE("Announce"),
    ARRIVE("Arrive"),
    LEAVE("Leave"),
    MOVE("Move"),
    REMOVE("Remove");

    private final String key;

    ActivityObjectType(String key) {
        this.key = key;
    }

    /**
     * The constant for a key (or constant name, in any case); null if none.
     */
    public static ActivityObjectType fromKey(String key) {
        for (ActivityObjectType value : values()) {
            if (value.key.equalsIgnoreCase(key) || value.name().equalsIgnoreCase(key)) {
                return value;
            }
        }
        return null;
    }
}
