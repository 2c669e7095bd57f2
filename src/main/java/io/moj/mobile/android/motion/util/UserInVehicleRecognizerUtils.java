/*
 * Decides whether a user's recorded locations fit the most recent vehicles, each of which must be
 * in the DRIVING state. The list method checks the last matchRequiredCount vehicles, newest first
 * by list position. Each vehicle gets a time window and a distance radius. The window runs from
 * that vehicle's last contact time up to, but not including, the previous vehicle's last contact
 * time; the first window ends at the caller's maxTimestamp. The radius grows with the time between
 * last contact and the window end.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.Location;
import io.moj.mobile.android.motion.data.model.VehicleState;

import java.util.List;

public class UserInVehicleRecognizerUtils {
    protected static final long MAX_PERIOD_FROM_LAST_CONTACT_MS = 30000L;
    protected static final float MIN_VEHICLE_SCAN_RADIUS_METERS = 100f;
    protected static final float VEHICLE_SCAN_RADIUS_METERS_PER_SEC = 50f;

    public static boolean userLocationMatchesVehicleStates(Context context, List<Location> userLocations, List<Vehicle> vehicles,
                                                           int matchRequiredCount, long maxTimestamp) {
        boolean matchFound = false;
        // Fewer vehicles than required, or a count of zero or less, gives false without any
        // checks.
        if (!SanityUtils.isEmpty(userLocations) && vehicles != null
                && vehicles.size() >= matchRequiredCount && matchRequiredCount > 0) {

            matchFound = true;
            long thisVehiclesMaxContactTime = maxTimestamp;
            for (int i = 0; i < matchRequiredCount; i++) {
                // Index size-1-i walks back from the end of the list, so i=0 is the last vehicle.
                Vehicle vehicle = vehicles.get(vehicles.size() - i - 1);
                boolean lastVehicleMatched = userLocationMatchesVehicleState(context, userLocations, vehicle, thisVehiclesMaxContactTime);
                if (!lastVehicleMatched) {
                    matchFound = false;
                    break;
                }
                // A match implies a non-null last contact time, so this unboxing always has a
                // value. That time becomes the upper bound of the next, earlier vehicle's window.
                thisVehiclesMaxContactTime = vehicle.getLastContactTime();
            }
        }
        return matchFound;
    }

    protected static boolean userLocationMatchesVehicleState(Context context, List<Location> userLocations, Vehicle vehicle, long maxTimestamp) {
        boolean matchFound = false;
        if (!SanityUtils.isEmpty(userLocations) && vehicle != null && vehicle.getLastContactTime() != null) {
            VehicleState vehicleState = VehicleState.fromVehicle(context, vehicle);
            if (vehicleState == VehicleState.DRIVING) {
                matchFound = true;
                float radiusDriven = getVehicleRadiusDriven(vehicle, maxTimestamp);
                long minTimestamp = vehicle.getLastContactTime();

                int validLocationCount = 0;
                for (int i = userLocations.size() - 1; i >= 0; i--) {
                    Location userLocation = userLocations.get(i);
                    Long userLocationTimestamp = userLocation.getTimestamp();
                    // Locations outside [lastContactTime, maxTimestamp) or without a timestamp are
                    // skipped, not counted as misses.
                    if (userLocationTimestamp != null && userLocationTimestamp >= minTimestamp && userLocationTimestamp < maxTimestamp) {
                        validLocationCount++;
                        if (!LocationUtils.isWithinRadius(userLocation, vehicle.getLocation(), radiusDriven)) {
                            matchFound = false;
                            break;
                        }
                    }
                }
                // If no location fell in the window, the result is false even though none was out
                // of range.
                matchFound = matchFound && validLocationCount > 0;
            }
        }
        return matchFound;
    }

    /**
     * Calculates the vehicle scan radius based on multiple factors and returns that value in meters.
     * Returned value will always be equal or greater than {@link #MIN_VEHICLE_SCAN_RADIUS_METERS} but if
     * no valid radius is found, returns 0.
     */
    protected static float getVehicleRadiusDriven(Vehicle vehicle, long currentTime) {
        float radiusDriven = 0f;
        if (vehicle != null && vehicle.getLastContactTime() != null) {
            long msSinceLastContactTime = currentTime - vehicle.getLastContactTime();
            // More than 30000 ms since contact leaves the radius at 0.
            if (msSinceLastContactTime <= MAX_PERIOD_FROM_LAST_CONTACT_MS) {
                float metersPerSec = msSinceLastContactTime / 1000f;
                float radiusInMeters = VEHICLE_SCAN_RADIUS_METERS_PER_SEC * metersPerSec;

                // Example: 10000 ms gives 10 s × 50 = 500 m, and 1000 ms gives 50 m, which is
                // raised to 100 m.
                radiusDriven = Math.max(radiusInMeters, MIN_VEHICLE_SCAN_RADIUS_METERS);
            }
        }
        return radiusDriven;
    }
}
