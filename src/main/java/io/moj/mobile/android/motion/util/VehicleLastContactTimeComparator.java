/*
 * Orders vehicles so those with a known last contact time come first, and treats a null vehicle
 * like one with no time.
 */
package io.moj.mobile.android.motion.util;

import io.moj.java.sdk.model.Vehicle;

import java.util.Comparator;

/**
 * Sorts {@link Vehicle} objects by their last contact time, most recent first.
 */
public class VehicleLastContactTimeComparator implements Comparator<Vehicle> {
    @Override
    public int compare(Vehicle lhs, Vehicle rhs) {
        int comparison = 0;
        // When neither side has a time, the result stays 0 and they compare equal.
        if ((lhs != null && lhs.getLastContactTime() != null) || (rhs != null && rhs.getLastContactTime() != null)) {
            if (lhs == null || lhs.getLastContactTime() == null) {
                comparison = 1;
            } else if (rhs == null || rhs.getLastContactTime() == null) {
                comparison = -1;
            } else {
                // Because rhs is compared to lhs, a larger timestamp sorts earlier.
                comparison = rhs.getLastContactTime().compareTo(lhs.getLastContactTime());
            }
        }
        return comparison;
    }
}
