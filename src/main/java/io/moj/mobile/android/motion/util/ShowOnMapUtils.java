/*
 * Decides which vehicles appear on the map, capped by the max_vehicles_on_map integer resource.
 * One method counts how many vehicles stored choices would show, to tell whether that cap is
 * exceeded. The other builds a default id list led by the selected vehicle.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.text.TextUtils;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.model.VehiclesStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ShowOnMapUtils {

    public static boolean shouldInitializeShowOnMapState(Context context, List<Vehicle> vehicles, VehiclesStorage vehiclesData) {
        Map<String, VehiclesStorage.Vehicle> storedMap = vehiclesData == null ? Collections.<String, VehiclesStorage.Vehicle>emptyMap() : vehiclesData.getDataMap();
        int maxVehicles = context.getResources().getInteger(R.integer.max_vehicles_on_map);
        int markedToShowCount = 0;

        if (vehicles != null) {
            for (Vehicle vehicle : vehicles) {
                // Null vehicles and vehicles with no stored entry count as shown, as do stored
                // entries whose flag is unset or true; only an explicit false excludes a vehicle.
                // With a cap of 5, six unstored vehicles give 6 > 5, so the method returns true.
                if (vehicle != null && storedMap.containsKey(vehicle.getId())) {
                    Boolean showOnMap = storedMap.get(vehicle.getId()).getShowOnMap();
                    if (showOnMap == null || showOnMap) {
                        markedToShowCount++;
                    }
                } else {
                    markedToShowCount++;
                }
            }
        }

        return markedToShowCount > maxVehicles;
    }

    public static List<String> getDefaultVehicleListToShowOnMap(Context context, List<Vehicle> vehicles) {
        final int maxVehiclesOnMap = context.getResources().getInteger(R.integer.max_vehicles_on_map);
        final String selectedVehicleId = Preference.SELECTED_VEHICLE.getValue(context);

        List<String> result = new ArrayList<>();

        // The selected id is placed first even when no vehicle in the list has it.
        if (selectedVehicleId != null) {
            result.add(selectedVehicleId);
        }

        // Sorts the caller's list in place, so its order has changed after this call.
        Collections.sort(vehicles, new VehicleLastContactTimeComparator());

        // Stops once the cap is reached: with cap 3, selected "b" and sorted ids [a, b, c, d], the
        // result is [b, a, c]. Duplicate ids other than the selected one are not filtered.
        for (int i = 0; i < vehicles.size() && result.size() < maxVehiclesOnMap; i++) {
            Vehicle vehicle = vehicles.get(i);
            String vehicleId = vehicle.getId();
            if (!TextUtils.equals(vehicleId, selectedVehicleId)) {
                result.add(vehicleId);
            }
        }

        return result;
    }

}
