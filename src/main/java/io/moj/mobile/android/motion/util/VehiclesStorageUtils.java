/*
 * Parses the JSON stored under the "Motion.Vehicles" key into a VehiclesStorage and updates which
 * vehicles it flags to show on the map. The three fromStorage overloads accept a StorageEntry, a
 * Storage or a raw string. Each parses with App's Gson instance and returns null, instead of
 * throwing, for null input, another key or malformed JSON. fromStorageList picks the matching
 * entry from a list and passes it to the StorageEntry overload.
 */
package io.moj.mobile.android.motion.util;

import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.StorageEntry;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.data.model.VehiclesStorage;

import java.util.List;

public class VehiclesStorageUtils
{
    private static final String TAG = VehiclesStorageUtils.class.getSimpleName();

    public static VehiclesStorage fromStorage(StorageEntry storage)
    {
        // Stays null unless the key matches, the value is non-null and Gson parses it; a
        // JsonSyntaxException is logged and leaves it null.
        VehiclesStorage result = null;
        if (storage != null && TextUtils.equals(storage.getKey(), "Motion.Vehicles"))
        {
            String vehiclesStorageJson = storage.getValue();
            if (vehiclesStorageJson == null)
            {
                result = null;
            }
            else
            {
                try
                {
                    result = App.getGson().fromJson(vehiclesStorageJson, VehiclesStorage.class);
                }
                catch (JsonSyntaxException e)
                {
                    Log.e(TAG, "Error parsing vehicle storage data", e);
                }
            }
        }
        return result;
    }

    /**
     * Mirrors the StorageEntry overload step for step, so the key and parsing rules must be kept
     * the same in both.
     */
    public static VehiclesStorage fromStorage(Storage storage)
    {
        VehiclesStorage result = null;
        if (storage != null && TextUtils.equals(storage.getKey(), "Motion.Vehicles"))
        {
            String vehiclesStorageJson = storage.getValue();
            if (vehiclesStorageJson == null)
            {
                result = null;
            }
            else
            {
                try
                {
                    result = App.getGson().fromJson(vehiclesStorageJson, VehiclesStorage.class);
                }
                catch (JsonSyntaxException e)
                {
                    Log.e(TAG, "Error parsing vehicle storage data", e);
                }
            }
        }
        return result;
    }

    /**
     * No key check here, so the caller must already hold the vehicles value; null input and
     * malformed JSON both give null.
     */
    public static VehiclesStorage fromStorage(String storageValue)
    {
        VehiclesStorage storage;
        try
        {
            storage = storageValue == null ? null : App.getGson().fromJson(storageValue, VehiclesStorage.class);
        }
        catch (JsonSyntaxException e)
        {
            Log.e(TAG, "Error parsing vehicle storage data", e);
            storage = null;
        }

        return storage;
    }


    public static VehiclesStorage fromStorageList(List<StorageEntry> storageList)
    {
        if (storageList != null)
        {
            for (StorageEntry storageEntry : storageList)
            {
                // Only the first entry with the vehicles key is used; if its value fails to parse,
                // the result is null even when a later entry also matches.
                if (storageEntry != null && TextUtils.equals(storageEntry.getKey(), "Motion.Vehicles"))
                {
                    return VehiclesStorageUtils.fromStorage(storageEntry);
                }
            }
        }
        return null;
    }

    /**
     * A null vehiclesToShow returns vehiclesData unchanged, and a null vehiclesData starts from a
     * new VehiclesStorage. Otherwise new entries are added to the passed object itself, not a
     * copy. Example: vehicles A, B, C with vehiclesToShow [A, D] gives A and D shown, and B and C
     * hidden. D is created even though it is not in vehicles.
     */
    public static VehiclesStorage updateShowOnMapState(List<Vehicle> vehicles, final VehiclesStorage vehiclesData, List<String> vehiclesToShow)
    {
        if (vehiclesToShow != null)
        {
            VehiclesStorage retValue = vehiclesData;
            if (vehiclesData == null)
            {
                retValue = new VehiclesStorage();
            }

            for (String vehicleId : vehiclesToShow)
            {
                VehiclesStorage.Vehicle vehicleData = retValue.getVehicle(vehicleId);
                if (vehicleData == null)
                {
                    vehicleData = new VehiclesStorage.Vehicle();
                    vehicleData.setVehicleId(vehicleId);
                    retValue.addVehicle(vehicleData);
                }
                vehicleData.setShowOnMap(true);
            }

            if (vehicles != null)
            {
                for (Vehicle vehicle : vehicles)
                {
                    // Because IDs in vehiclesToShow are skipped, this second pass never resets a
                    // vehicle the first pass marked as shown.
                    if (vehicle != null && !vehiclesToShow.contains(vehicle.getId()))
                    {
                        VehiclesStorage.Vehicle vehicleData = retValue.getVehicle(vehicle.getId());
                        if (vehicleData == null)
                        {
                            vehicleData = new VehiclesStorage.Vehicle();
                            vehicleData.setVehicleId(vehicle.getId());
                            retValue.addVehicle(vehicleData);
                        }
                        vehicleData.setShowOnMap(false);
                    }
                }
            }

            return retValue;
        }
        else
        {
            return vehiclesData;
        }
    }
}
