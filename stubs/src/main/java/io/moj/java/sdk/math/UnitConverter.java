// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.math;

/**
 * Converts a value from one unit to another; obtained from a unit's convertTo(target).
 */
public interface UnitConverter {
    float convert(float value);
}
