/*
 * Enum for the two aggregation periods and their string keys. fromKey is case-sensitive and
 * returns null for a null or unknown key.
 */
package io.moj.mobile.android.motion.data.model;

public enum Scope {
    WEEK("WEEK"),
    YEAR("YEAR");

    private final String key;

    Scope(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static Scope fromKey(String key) {
        for (Scope scope : values()) {
            if (scope.key.equals(key)) {
                return scope;
            }
        }
        return null;
    }
}
