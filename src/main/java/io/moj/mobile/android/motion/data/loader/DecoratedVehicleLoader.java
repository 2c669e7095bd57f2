/*
 * Loads one vehicle by ID and pairs it with the display settings kept for it in the JSON value of
 * the "Motion.Vehicles" storage item. Both the vehicle table URI and that storage item URI are
 * observed, so a change to either causes a throttled reload. Only a failing vehicle query aborts
 * with null; each storage step null-checks the one before, so missing settings just fall back to
 * defaults.
 */
package io.moj.mobile.android.motion.data.loader;

import android.content.Context;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.data.model.VehiclesStorage;

import nl.qbusict.cupboard.ProviderCompartment;

/**
 * Loads a {@link DecoratedVehicle}, matching the client-side {@link io.moj.mobile.android.motion.data.model.VehiclesStorage.Vehicle}.
 */
public class DecoratedVehicleLoader extends AbstractLoader<DecoratedVehicle> {
    private static final String TAG = DecoratedVehicleLoader.class.getSimpleName();

    private String vehicleId;

    /**
     * Create a new {@link DecoratedVehicleLoader}
     *
     * @param context        the current application context
     * @param vehicleId     the ID of the {@link Vehicle} to load
     */
    public DecoratedVehicleLoader(Context context, String vehicleId) {
        super(context, ContentUri.forEntity(Vehicle.class), ContentUri.forEntityItem(Storage.class, "Motion.Vehicles"));
        this.vehicleId = vehicleId;
    }

    @Override
    public DecoratedVehicle loadInBackground() {
        ProviderCompartment provider = App.getDataManager().withContext(getContext());
        Vehicle vehicle;
        VehiclesStorage vehiclesStorage;
        VehiclesStorage.Vehicle vehicleStorage = null;
        DecoratedVehicle.Decoration vehicleDecoration;

        try {
            // A null ID is swapped for an empty string so the selection argument array never holds
            // null; the query then only matches a vehicle whose Id is empty.
            vehicle = provider.query(ContentUri.forEntity(Vehicle.class), Vehicle.class)
                    .withSelection(Selection.equals("Id"), vehicleId == null ? "" : vehicleId)
                    .get();
        } catch (IllegalStateException | NullPointerException e) {
            Log.e(TAG, "Could not load vehicle", e);
            return null;
        }

        // A missing storage row, a null value or no entry for this ID each leave vehicleStorage
        // null rather than failing the load.
        Storage storageEntity = provider.get(new ContentUri(Storage.class).id("Motion.Vehicles").toUri(), Storage.class);
        String vehiclesStorageJson = storageEntity == null ? null : storageEntity.getValue();
        vehiclesStorage = vehiclesStorageJson == null ? null : App.getGson().fromJson(vehiclesStorageJson, VehiclesStorage.class);
        vehicleStorage = vehiclesStorage == null ? null : vehiclesStorage.getVehicle(vehicleId);

        // With no stored entry, both fromString calls receive null, so the decoration is whatever
        // those methods return for null.
        DecoratedVehicle.Color vehicleColor = DecoratedVehicle.Color.fromString(vehicleStorage == null ? null : vehicleStorage.getColor());
        DecoratedVehicle.Model vehicleModel = DecoratedVehicle.Model.fromString(vehicleStorage == null ? null : vehicleStorage.getIcon());
        vehicleDecoration = new DecoratedVehicle.Decoration(vehicleColor, vehicleModel);

        // Defaults to true unless an entry exists with its flag set. For example, no storage row
        // gives true, a stored null gives true, and only a stored false hides the vehicle.
        boolean vehicleShowOnMap = vehicleStorage == null || vehicleStorage.getShowOnMap() == null ? true : vehicleStorage.getShowOnMap();

        return new DecoratedVehicle(vehicle, vehicleDecoration, vehicleShowOnMap);
    }
}
