/*
 * Loads the single most recent trip for one vehicle in the background. The query reads the Trip
 * content URI, filters by vehicle id and sorts by end timestamp, newest first.
 */
package io.moj.mobile.android.motion.ui.home;

import android.content.Context;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Trip;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Order;
import io.moj.mobile.android.motion.data.loader.AbstractLoader;

import nl.qbusict.cupboard.ProviderCompartment;

public class LastTripLoader extends AbstractLoader<Trip> {
    private static final String TAG = LastTripLoader.class.getSimpleName();

    private static final String SELECTION = "VehicleId = ?";

    /**
     * With descending order, the first row is the latest trip to end.
     */
    private static final String ORDER_BY = Order.descending("EndTimestamp");

    private String vehicleId;

    public LastTripLoader(Context context, String vehicleId) {
        // The Trip URI is handed to the base loader as well as queried here.
        super(context, ContentUri.forEntity(Trip.class));
        this.vehicleId = vehicleId;
    }

    @Override
    public Trip loadInBackground() {
        Trip retval;

        final ProviderCompartment compartment = App.getDataManager().withContext(getContext());

        try {
            // get() keeps only the first row of the sorted query, which is the latest trip.
            retval = compartment.query(ContentUri.forEntity(Trip.class), Trip.class)
                    .withSelection(SELECTION, vehicleId).orderBy(ORDER_BY).get();
        } catch (IllegalStateException | NullPointerException e) {
            Log.e(TAG, "Could not load trip", e);
            retval = null;
        }

        return retval;
    }
}
