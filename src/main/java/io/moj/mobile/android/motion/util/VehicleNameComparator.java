/*
 * Sorts vehicles by their display name, ignoring case, and puts null vehicles after non-null ones.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;

import io.moj.java.sdk.model.Vehicle;

import java.util.Comparator;

public class VehicleNameComparator implements Comparator<Vehicle> {
    /**
     * Holds the context that name normalization needs to read fallback name strings.
     */
    private Context context;

    public VehicleNameComparator(Context context) {
        this.context = context;
    }

    @Override
    public int compare(Vehicle v1, Vehicle v2) {
        int ret;
        if (v1 == null && v2 == null) {
            ret = 0;
        } else if (v1 == null) {
            ret = 1;
        } else if (v2 == null) {
            ret = -1;
        } else {
            // Normalized names fall back to make and model or a default string, so they are not
            // null here.
            String s1 = VehicleUtils.normalizeVehicleName(context, v1);
            String s2 = VehicleUtils.normalizeVehicleName(context, v2);
            ret = s1.compareToIgnoreCase(s2);
        }
        return ret;
    }
}
