package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.FuelEfficiency;
import io.moj.java.sdk.model.values.FuelLevel;
import io.moj.java.sdk.model.values.Location;
import io.moj.java.sdk.model.values.VehicleDetails;
import io.moj.java.sdk.model.values.VinDetails;
import io.moj.java.sdk.model.values.Volume;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.VehicleState;
import io.moj.mobile.android.motion.data.model.VinRecord;

import java.util.ArrayList;
import java.util.List;

public final class VehicleUtils {
    /**
     * Tolerance for comparing float odometer readings; smaller differences count as equal.
     */
    private static final float EPSILON = 0.00001f;

    private VehicleUtils() {
    }

    /**
     * Normalizes the vehicle display name by picking
     * the display name if one is defined.  If not, use
     * the make and model.  In worst case scenario, the display name
     * is defined as the default vehicle name.
     *
     * @param context A context to be used to get String resources
     * @param vehicle The vehicle object to get name from
     * @return The best available vehicle name
     */
    public static String normalizeVehicleName(
            @NonNull Context context,
            @Nullable Vehicle vehicle) {

        StringBuilder vehicleLabel = new StringBuilder();
        if (vehicle != null) {
            // A user-set name is returned as is, without the trim applied on the other paths.
            if (!TextUtils.isEmpty(vehicle.getName())) {
                vehicleLabel.append(vehicle.getName());
                return vehicleLabel.toString();
            }
            appendMakeAndModel(vehicle.getVinDetails(), vehicleLabel);
        }
        if (vehicleLabel.length() < 1) {
            vehicleLabel.append(getDefaultVehicleName(context));
        }
        // The trim drops the trailing space left when only a make is present, e.g. "Ford " becomes
        // "Ford".
        return vehicleLabel.toString().trim();
    }

    /**
     * Returns make and model of vehicle in one single string
     */
    public static String normalizeMakeAndModel(@NonNull Context context, @Nullable VinDetails vinDetails) {
        StringBuilder vehicleLabel = new StringBuilder();
        appendMakeAndModel(vinDetails, vehicleLabel);

        // The builder is empty when vinDetails is null or has neither a make nor a model.
        if (vehicleLabel.length() < 1) {
            vehicleLabel.append(getDefaultVehicleMakeAndModel(context));
        }

        return vehicleLabel.toString().trim();
    }

    /**
     * Adds to baseMakeAndModel the make and model of a vehicle
     */
    private static void appendMakeAndModel(VinDetails vinDetails, StringBuilder baseMakeAndModel) {
        if (vinDetails != null) {
            appendMakeAndModel(vinDetails.getMake(), vinDetails.getModel(), baseMakeAndModel);
        }
    }

    /**
     * Adds to baseMakeAndModel the make and model of a vehicle
     */
    private static void appendMakeAndModel(VehicleDetails vehicleDetails, StringBuilder baseMakeAndModel) {
        if (vehicleDetails != null) {
            appendMakeAndModel(vehicleDetails.getMake(), vehicleDetails.getModel(), baseMakeAndModel);
        }
    }

    /**
     * Adds to baseMakeAndModel the make and model of a vehicle
     */
    private static void appendMakeAndModel(String make, String model, StringBuilder baseMakeAndModel) {
        // The space after the make separates it from the model; callers trim it when no model
        // follows.
        if (!TextUtils.isEmpty(make)) {
            baseMakeAndModel.append(make);
            baseMakeAndModel.append(" ");
        }

        if (!TextUtils.isEmpty(model)) {
            baseMakeAndModel.append(model);
        }
    }

    /**
     * Gets the default vehicle name to use when no make/model or name exists
     *
     * @param context The context that defines the default vehicle name String resource
     * @return The default name for a vehicle when nothing is defined
     */
    public static String getDefaultVehicleName(@NonNull Context context) {
        return context.getString(R.string.unnamed_vehicle);
    }

    /**
     * Gets the default vehicle make and model to use when no make/model exists
     *
     * @param context The context that defines the default vehicle make and model String resource
     * @return The default make and model for a vehicle when nothing is defined
     */
    public static String getDefaultVehicleMakeAndModel(@NonNull Context context) {
        return context.getString(R.string.unknown_model);
    }

    public static String getFormattedVehicleNameString(@NonNull Context context, List<String> vehicleIds, List<Vehicle> userVehicles) {
        // vehicleIds must not be null here, while the array overload accepts null.
        String[] formattedVehicleIds = new String[vehicleIds.size()];
        vehicleIds.toArray(formattedVehicleIds);
        return getFormattedVehicleNameString(context, formattedVehicleIds, userVehicles);
    }

    public static String getFormattedVehicleNameString(@NonNull Context context, String[] vehicleIds, List<Vehicle> userVehicles) {
        // Shown when no ids are given, when the vehicle list is null, or when no branch below
        // applies.
        String nameToDisplay = context.getString(R.string.cars_0);
        if (vehicleIds != null && vehicleIds.length > 0 && userVehicles != null) {
            List<String> vehicleNamesFound = new ArrayList<>();
            // Every matching id and vehicle pair adds a name, so a repeated id is counted more
            // than once.
            for (String vehicleId : vehicleIds) {
                for (Vehicle vehicle : userVehicles) {
                    if (TextUtils.equals(vehicleId, vehicle.getId())) {
                        vehicleNamesFound.add(normalizeVehicleName(context, vehicle));
                    }
                }
            }

            // This is checked first, so matching every vehicle shows the "all" text even for one
            // or two vehicles. An empty vehicle list with no matches also lands here.
            if (vehicleNamesFound.size() == userVehicles.size()) {
                nameToDisplay = context.getString(R.string.cars_all);
            } else if (vehicleNamesFound.size() > 2) {
                nameToDisplay = context.getString(R.string.cars_3_or_more, vehicleNamesFound.size());
            } else if (vehicleNamesFound.size() == 1) {
                nameToDisplay = vehicleNamesFound.get(0);
            } else if (vehicleNamesFound.size() == 2) {
                // The two names are ordered case-insensitively so the same pair always reads the
                // same way.
                if (vehicleNamesFound.get(0).compareToIgnoreCase(vehicleNamesFound.get(1)) < 0) {
                    nameToDisplay = context.getString(R.string.cars_2, vehicleNamesFound.get(0), vehicleNamesFound.get(1));
                } else {
                    nameToDisplay = context.getString(R.string.cars_2, vehicleNamesFound.get(1), vehicleNamesFound.get(0));
                }
            }
        }

        return nameToDisplay;
    }

    /**
     * Calculates a vehicle's range (how far they can go based on current fuel level and their fuel efficiency)
     *
     * @param vehicle The vehicle from which to calculate range from
     * @return the vehicle's range (how far they can go based on current fuel level and their fuel efficiency) or null
     * if the vehicle is missing information to do a proper calculation
     */
    public static Double calculateRange(Vehicle vehicle) {
        // Null when VIN details, tank capacity, fuel level or fuel efficiency is missing.
        Double range = null;
        VehicleDetails details = vehicle.getVinDetails();
        if (details != null) {
            Volume mojioFuelAmount = details.getTotalFuelCapacity();
            FuelLevel fuelLevel = vehicle.getFuelLevel();
            FuelEfficiency fuelEfficiency = vehicle.getFuelEfficiency();
            if (mojioFuelAmount != null
                    && fuelLevel != null
                    && fuelEfficiency != null) {
                range = calculateRange(mojioFuelAmount, fuelLevel, fuelEfficiency);
            }
        }
        return range;
    }

    /**
     * Calculates a vehicle's range (how far they can go based on current fuel level and their fuel efficiency)
     *
     * @param totalFuelCapacity the vehicle's rated fuel tank capacity
     * @param fuelLevel         The vehicle's current fuel as a percentage value
     * @param fuelEfficiency    The vehicle's current fuel efficiency
     * @return the vehicle's range (how far they can go based on current fuel level and their fuel efficiency)
     */
    public static Double calculateRange(Volume totalFuelCapacity, FuelLevel fuelLevel, FuelEfficiency fuelEfficiency) {
        // Fuel level is a percentage scaled by 0.01. e.g. 50% of a 60-unit tank is 30 units, and
        // an efficiency of 10 per unit gives 300. The inner values must be non-null, and they pass
        // through float precision.
        double gallons = fuelLevel.getValue().floatValue() * .01 * totalFuelCapacity.getBaseValue().floatValue();
        return fuelEfficiency.getBaseValue().floatValue() * gallons;
    }

    /**
     * Determines if the user has ever manually set the odometer, that is whether the odometer
     * differs from the virtual odometer.
     *
     * @param vehicle The vehicle instance to check if is has been manually set by the user
     */
    public static boolean hasOdometerBeenSetByUser(@NonNull Vehicle vehicle) {
        // Any missing odometer or value gives false; otherwise the two readings must differ by
        // more than EPSILON.
        return vehicle.getOdometer() != null
                && vehicle.getVirtualOdometer() != null
                && vehicle.getOdometer().getValue() != null
                && vehicle.getVirtualOdometer().getValue() != null
                && Math.abs(vehicle.getOdometer().getValue().floatValue()
                - vehicle.getVirtualOdometer().getValue().floatValue()) > EPSILON;
    }

    /**
     * Determines if a vehicle is connected to a device if defined as having a non-empty device id
     * and a connected battery
     *
     * @return true if the vehicle has a connected device, otherwise false
     */
    public static boolean isConnected(@Nullable Vehicle vehicle) {
        // Requires a device id, a battery object and a battery connected flag that is set.
        return vehicle != null
                && !TextUtils.isEmpty(vehicle.getMojioId())
                && !SanityUtils.isNull(vehicle.getBattery())
                && SanityUtils.isTrue(vehicle.getBattery().getConnected());
    }

    /**
     * Determines if a vehicle is setup if defined as having a device id and a locked location
     *
     * @return true if the vehicle is properly setup, otherwise false
     */
    public static boolean isSetup(@NonNull Vehicle vehicle) {
        // Setup also requires a location that is GPS-locked.
        return !TextUtils.isEmpty(vehicle.getMojioId())
                && hasLocation(vehicle);
    }

    public static boolean hasLocation(@NonNull Vehicle vehicle) {
        Location modelLocation = vehicle.getLocation();
        return !SanityUtils.isNull(modelLocation) && LocationUtils.isGPSLocked(modelLocation);
    }

    public static String getShortEngineName(@NonNull VinRecord vinRecord) {
        String engineName = null;
        if (vinRecord.getEngine() != null && vinRecord.getEngine().getName() != null) {
            // Keeps the first two space-separated words, joined by one space; e.g. "2.0L I4 DOHC"
            // becomes "2.0L I4".
            String[] engineNameArr = TextUtils.split(vinRecord.getEngine().getName(), " ");
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < engineNameArr.length; i++) {
                if (i < 2) builder.append(engineNameArr[i]);
                if (i < 1) builder.append(" ");
            }
            engineName = builder.toString();
        }
        return engineName;
    }

    public static boolean isStale(Context context, @NonNull Vehicle vehicle) {
        Long gatewayTime = vehicle.getGatewayTime();
        // A missing gateway time always counts as stale. Otherwise the elapsed local time is
        // compared against the threshold from an integer resource.
        return gatewayTime == null
                || TimeUtils.getCurrentLocalTime(context) - gatewayTime
                > context.getResources().getInteger(R.integer.vehicle_unknown_threshold_ms);
    }

    public static boolean isStaleOffline(Context context, @NonNull Vehicle vehicle) {
        Long gatewayTime = vehicle.getGatewayTime();
        // Same rule as isStale, but with the separate offline threshold resource.
        return gatewayTime == null
                || TimeUtils.getCurrentLocalTime(context) - gatewayTime
                > context.getResources().getInteger(R.integer.vehicle_unknown_to_offline_threshold_ms);
    }

    public static String getTitleName(@NonNull Context context, @Nullable Vehicle selectedVehicle, boolean isLiveViewActivity) {
        String vehicleName = VehicleUtils.normalizeVehicleName(context, selectedVehicle);
        VehicleState selectedVehicleState = VehicleState.fromVehicle(context, selectedVehicle);
        // OFFLINE is always labelled offline, while DRIVING_BUT_OFFLINE is labelled only in the
        // live view.
        if (selectedVehicleState == VehicleState.OFFLINE
                || (isLiveViewActivity && selectedVehicleState == VehicleState.DRIVING_BUT_OFFLINE)) {
            vehicleName = context.getString(R.string.toolbar_subtitle_vehicle_name_offline, vehicleName);
        }
        return vehicleName;
    }

    public static boolean isOfflineState(VehicleState vehicleState) {
        // Both offline variants count, including a vehicle still reported as driving.
        return VehicleState.OFFLINE == vehicleState || VehicleState.DRIVING_BUT_OFFLINE == vehicleState;
    }
}
