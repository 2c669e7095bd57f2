/*
 * Shows the detail card for a low-fuel alert, with a button that opens a map search for gas
 * stations. The factory methods store the vehicle id, a threshold text and the time. onCreate
 * reads them, onActivityCreated starts a loader for the vehicle, and the card is filled only once
 * a non-null vehicle arrives. The button handler combines the user's last known location with the
 * loaded vehicle to build a map intent.
 */
package io.moj.mobile.android.motion.ui.notification.detail;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.util.MapUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

import org.joda.time.DateTime;

public class LowFuelDetailFragment extends BasicNotificationDetailFragment implements View.OnClickListener {

    private static final String BUNDLE_LOW_FUEL_THRESHOLD = "BUNDLE_LOW_FUEL_THRESHOLD";

    private static final int LOADER_ID_VEHICLE = 0;

//region Member Variables

    private String lowFuelThreshold;

//region Vehicle Loader
    private Vehicle vehicle;
    /**
     * These callbacks are created per fragment instance, so they use this instance's vehicleId and
     * handlers.
     */
    private LoaderManager.LoaderCallbacks<Vehicle> vehicleLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Vehicle>() {
                @Override
                public Loader<Vehicle> onCreateLoader(int id, Bundle args) {
                    // EntityLoader gets an empty id instead of null when the arguments carried no
                    // vehicle id.
                    String vehicleIdOrEmpty = vehicleId == null ? "" : vehicleId;
                    return new EntityLoader<>(getContext(), Vehicle.class, vehicleIdOrEmpty);
                }

                @Override
                public void onLoadFinished(Loader<Vehicle> loader, Vehicle data) {
                    // A null result is ignored, which leaves the card unfilled and keeps any
                    // vehicle already loaded.
                    if (data != null)
                        onVehicleLoaded(data);
                }

                // Nothing is cleared on reset, so the vehicle field keeps its last value.
                @Override
                public void onLoaderReset(Loader<Vehicle> loader) {

                }
            };
//endregion
//endregion

//region Factory Methods
    public static Bundle newArguments(String vehicleId, String fuelThresholdString, Long timestamp) {
        // Unlike the map variants, this starts from an empty bundle and writes the vehicle id
        // itself under the literal key.
        Bundle bundle = new Bundle();

        bundle.putString("BUNDLE_KEY_VEHICLE_ID", vehicleId);
        bundle.putString(BUNDLE_LOW_FUEL_THRESHOLD, fuelThresholdString);
        // The boxed timestamp is unboxed here, so a null Long throws NullPointerException.
        bundle.putLong("BUNDLE_KEY_TIMESTAMP", timestamp);

        return bundle;
    }

    public static LowFuelDetailFragment newInstance(String vehicleId, String fuelThreshold, Long timestamp) {
        LowFuelDetailFragment frag = new LowFuelDetailFragment();
        Bundle data = newArguments(vehicleId, fuelThreshold, timestamp);
        frag.setArguments(data);
        return frag;
    }

//endregion

//region Arguments
    public static String getLowFuelThresholdFromBundle(Bundle bundle) {
        return bundle != null ? bundle.getString(BUNDLE_LOW_FUEL_THRESHOLD) : null;
    }

//endregion

//region Fragment Lifecycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must be set here, before onActivityCreated starts the loader, because
        // onCreateLoader reads vehicleId.
        vehicleId = getVehicleIdFromBundle(getArguments());
        lowFuelThreshold = getLowFuelThresholdFromBundle(getArguments());
        timestamp = getTimestampFromBundle(getArguments());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Also after recreation, where initLoader hands the kept loader's vehicle to the new callbacks.
        getLoaderManager().initLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
    }
//endregion

//region TitledChildFragment Methods
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Logs the tap, then builds a map intent from the user's last known location, the
            // loaded vehicle and the gas-station query text.
            case R.id.btn_action:
                trackEvent(Event.NOTIFICATION_TAP_FUEL_GAS_STATION);
                Location geolocation = App.getGoogleApiClientHelper().getLastUserLocation();
                Intent mapIntent = MapUtils.newGoogleMapsIntent(geolocation, vehicle,
                        getString(R.string.detail_map_query_gas_station));
                startActivity(mapIntent);
                break;
        }
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.detail_notifications_screen_title);
    }
//endregion

//region ScreenChildFragment Methods
    @Override
    public Screen getScreen() {
        return Screen.NOTIFICATION_FUEL;
    }
//endregion

//region Loader Callbacks
    private void onVehicleLoaded(Vehicle vehicle) {
        // Called only from onLoadFinished with a non-null vehicle. It stores the vehicle for the
        // button handler and refreshes the card.
        this.vehicle = vehicle;
        updateScreen();
    }
//endregion

//region UI Methods
    private void updateScreen() {
        if (vehicle != null) {
            // Zero means no time was given. The current time is stored in its place, so later
            // loader deliveries reuse it instead of taking a new time.
            timestamp = timestamp == 0 ? DateTime.now().getMillis() : timestamp;
            String date = TimeUtils.formatServerTimestampLong(getContext(), timestamp);
            setDateString(date);
            setCardTitle(lowFuelThreshold);
            setCardBody(getString(R.string.detail_low_fuel_body));
            setButtonText(getString(R.string.detail_find_gas_station));
        }
    }
//endregion
}
