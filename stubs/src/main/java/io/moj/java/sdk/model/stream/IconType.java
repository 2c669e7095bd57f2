// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.stream;

/**
 * The Name of an activity's icon.
 */
public enum IconType {
    ALERT("Alert"),
    WARNING("Warning");

    private final String key;

    IconType(String key) {
        this.key = key;
    }

    /**
     * The constant for a key (or constant name, in any case); null if none.
     */
    public static IconType fromKey(String key) {
        for (IconType value : values()) {
            if (value.key.equalsIgnoreCase(key) || value.name().equalsIgnoreCase(key)) {
                return value;
            }
        }
        return null;
    }
}
