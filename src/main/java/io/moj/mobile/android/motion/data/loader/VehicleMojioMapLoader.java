/*
 * Loads every vehicle and every Mojio and pairs them in a VehicleMojioMap, with vehicles sorted by
 * the name comparator. Both entity URIs are observed, so a change to either reloads.
 */
package io.moj.mobile.android.motion.data.loader;

import android.content.Context;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.model.VehicleMojioMap;
import io.moj.mobile.android.motion.util.VehicleNameComparator;

import java.util.Collections;
import java.util.List;

import nl.qbusict.cupboard.ProviderCompartment;

public class VehicleMojioMapLoader extends AbstractLoader<VehicleMojioMap> {

    private static final String TAG = VehicleMojioMapLoader.class.getSimpleName();

    private final VehicleNameComparator vehicleComparator;

    public VehicleMojioMapLoader(Context context) {
        super(context, ContentUri.forEntity(Vehicle.class), ContentUri.forEntity(Mojio.class));
        vehicleComparator = new VehicleNameComparator(context);
    }

    @Override
    public VehicleMojioMap loadInBackground() {

        ProviderCompartment provider = App.getDataManager().withContext(getContext());
        List<Vehicle> vehicles;
        List<Mojio> mojios;

        try {
            vehicles = provider.query(ContentUri.forEntity(Vehicle.class), Vehicle.class).list();
        } catch (IllegalStateException | NullPointerException e) {
            Log.e(TAG, "Could not load vehicles", e);
            return null;
        }

        // Sorts in place before the second query, so the map always receives vehicles in name
        // order.
        Collections.sort(vehicles, vehicleComparator);

        try {
            mojios = provider.query(ContentUri.forEntity(Mojio.class), Mojio.class).list();
        } catch (IllegalStateException | NullPointerException e) {
            Log.e(TAG, "Could not load mojios", e);
            // If the Mojio query fails, the already loaded vehicles are dropped and null is
            // returned; a partial map is never built.
            return null;
        }

        return new VehicleMojioMap(vehicles, mojios);
    }
}
