/*
 * Derives a display state for a vehicle, each state carrying a string resource for its label.
 * fromVehicle tests the OFFLINE conditions first, then chooses between parked and driving. The
 * driving case goes to getDrivingVehicleState, which can still lower it based on staleness.
 */
package io.moj.mobile.android.motion.data.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.enums.GPSStatus;
import io.moj.java.sdk.model.values.Battery;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;

public enum VehicleState {

    DRIVING(R.string.vehicle_state_driving),
    PARKED(R.string.vehicle_state_parked),
    OFFLINE(R.string.vehicle_state_offline),
    /**
     * Shares the OFFLINE label, so both states read the same on screen.
     */
    DRIVING_BUT_OFFLINE(R.string.vehicle_state_offline);

    private final int textResId;

    VehicleState(int textResId) {
        this.textResId = textResId;
    }

    public int getTextResId() {
        return textResId;
    }

    public static VehicleState fromVehicle(Context context, @Nullable Vehicle vehicle) {
        if (vehicle == null) {
            return OFFLINE;
        }
        // Needs stale data as well. A location whose status is null skips the GPS test.
        if ((vehicle.getLocation() == null || (vehicle.getLocation().getStatus() != null && (!vehicle.getLocation().getStatus().contains(GPSStatus.LOCKED)))) && VehicleUtils.isStaleOffline(context, vehicle)) {
            // no location or no GPS lock, and the data is stale
            return OFFLINE;
        }

        Battery battery = vehicle.getBattery();
        if (battery == null) {
            return OFFLINE;
        }

        // A null connected flag passes; only an explicit false means offline.
        if (battery.getConnected() != null && !battery.getConnected()) {
            return OFFLINE;
        }

        // Ignition state can be null
        if (!SanityUtils.isNull(vehicle.getIgnitionState())) {
            // A known ignition state decides here, so the current trip is read only when the
            // ignition state is null.
            return SanityUtils.isTrue(vehicle.getIgnitionState()) ? getDrivingVehicleState(context, vehicle) : PARKED;
        }

        // TextUtils.isEmpty is true for null or empty, so a missing trip id means parked.
        if (TextUtils.isEmpty(vehicle.getCurrentTrip())) {
            return PARKED;
        }

        return getDrivingVehicleState(context, vehicle);
    }

    private static VehicleState getDrivingVehicleState(Context context, @NonNull Vehicle vehicle) {
        // Stale-offline is checked first, so a vehicle that passes both checks reports OFFLINE,
        // not DRIVING_BUT_OFFLINE.
        if (VehicleUtils.isStaleOffline(context, vehicle)) {
            // if we are stale offline, we're offline
            return OFFLINE;
        } else if (VehicleUtils.isStale(context, vehicle)) {
            // if we are stale, but not offline, we are driving but offline
            return DRIVING_BUT_OFFLINE;
        }

        return DRIVING;
    }
}
