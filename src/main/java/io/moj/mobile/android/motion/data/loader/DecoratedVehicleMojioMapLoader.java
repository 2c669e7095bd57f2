/*
 * Builds a name-sorted pairing of vehicles and Mojios, then attaches to each vehicle the display
 * record stored for it in the "Motion.Vehicles" JSON item. The vehicle, Mojio and storage URIs are
 * all observed, so a change to any of them reloads. Either entity query failing returns null,
 * while missing storage only leaves the enhancement map empty.
 */
package io.moj.mobile.android.motion.data.loader;

import android.content.Context;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.model.DecoratedVehicleMojioMap;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.data.model.VehicleMojioMap;
import io.moj.mobile.android.motion.data.model.VehiclesStorage;
import io.moj.mobile.android.motion.util.VehicleNameComparator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.qbusict.cupboard.ProviderCompartment;

public class DecoratedVehicleMojioMapLoader extends AbstractLoader<DecoratedVehicleMojioMap> {

    private static final String TAG = DecoratedVehicleMojioMapLoader.class.getSimpleName();

    /**
     * Built once from the context and reused on every load.
     */
    private final VehicleNameComparator vehicleComparator;

    public DecoratedVehicleMojioMapLoader(Context context) {
        super(context, ContentUri.forEntity(Vehicle.class), ContentUri.forEntity(Mojio.class),
                ContentUri.forEntityItem(Storage.class, "Motion.Vehicles"));

        vehicleComparator = new VehicleNameComparator(context);
    }

    @Override
    public DecoratedVehicleMojioMap loadInBackground() {
        ProviderCompartment provider = App.getDataManager().withContext(getContext());
        VehiclesStorage vehiclesStorage;
        List<Vehicle> vehicles;
        List<Mojio> mojios;
        String vehiclesStorageJson;

        try {
            vehicles = provider.query(ContentUri.forEntity(Vehicle.class), Vehicle.class).list();
        } catch (IllegalStateException | NullPointerException e) {
            Log.e(TAG, "Could not load vehicles map", e);
            return null;
        }

        // Sorts the list in place before it is handed to VehicleMojioMap.
        Collections.sort(vehicles, vehicleComparator);

        try {
            mojios = provider.query(ContentUri.forEntity(Mojio.class), Mojio.class).list();
        } catch (IllegalStateException | NullPointerException e) {
            Log.e(TAG, "Could not load mojios map", e);
            return null;
        }

        VehicleMojioMap vehicleMojioMap = new VehicleMojioMap(vehicles, mojios);

        Storage vehiclesStorageEntity = provider.get(new ContentUri(Storage.class).id("Motion.Vehicles").toUri(), Storage.class);
        vehiclesStorageJson = vehiclesStorageEntity == null ? null : vehiclesStorageEntity.getValue();
        vehiclesStorage = vehiclesStorageJson == null ? null : App.getGson().fromJson(vehiclesStorageJson, VehiclesStorage.class);

        // Keyed by vehicle ID and holding only vehicles that have a stored record, so a vehicle
        // without settings is absent rather than mapped to null.
        Map<String, VehiclesStorage.Vehicle> vehicleEnhancementMap = new HashMap<>();

        // For each vehicle, scans the stored records for the first one whose vehicle ID matches;
        // break keeps that first match if IDs repeat. Example: vehicles A, B, C with stored
        // records for A and C gives a map of {A, C}. The cost grows as vehicles times stored
        // records.
        for(Vehicle vehicle : vehicleMojioMap.getVehicles()){
            if(vehiclesStorage != null && vehiclesStorage.getVehicles() != null){
                for(VehiclesStorage.Vehicle curVehicle : vehiclesStorage.getVehicles()){
                    //Application stores the vehicle ID info in the record. Look up the vehicle based on the vehicle ID saved in the
                    //record.
                    if(curVehicle.getVehicleId().equals(vehicle.getId())){
                        vehicleEnhancementMap.put(vehicle.getId(), curVehicle);
                        break;
                    }
                }
            }
        }
        // The parsed storage is also passed on whole, and may be null when no storage item exists.
        DecoratedVehicleMojioMap toReturn = new DecoratedVehicleMojioMap(vehicleMojioMap, vehicleEnhancementMap, vehiclesStorage);

        return toReturn;
    }
}
