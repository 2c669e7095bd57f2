/*
 * Hosts a map screen for one vehicle or trip. newIntent packs the vehicle, trip, map
 * configuration, optional user location and two flags into extras. onCreate reads them back, adds
 * a MapFragment to the content container on first launch, and sets up the toolbar. The toolbar
 * shows a tappable title and drop-down that open MultiVehicleSelector only for a multi-vehicle
 * account on a current trip when the selector is not force-hidden; otherwise the action bar shows
 * a title and subtitle. The vehicle name comes from the intent or from a loader keyed by
 * vehicleId, and that loader restarts whenever another vehicle is picked.
 */
package io.moj.mobile.android.motion.ui.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.model.UnconnectedVehicle;
import io.moj.mobile.android.motion.ui.AuthenticatedActivity;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.connection.ConnectionActivity;
import io.moj.mobile.android.motion.ui.shared.DialogHelper;
import io.moj.mobile.android.motion.ui.shared.MapConfiguration;
import io.moj.mobile.android.motion.ui.shared.MultiVehicleSelector;
import io.moj.mobile.android.motion.util.VehicleUtils;

import org.parceler.Parcels;

public class MapActivity extends AuthenticatedActivity implements DialogHelper.Listener, View.OnClickListener,
        MultiVehicleSelector.OnVehicleSelectedListener {
    private static final String TAG = MapActivity.class.getSimpleName();

    private static final String EXTRA_VEHICLE_ID = "EXTRA_VEHICLE_ID";
    private static final String EXTRA_TRIP_ID = "EXTRA_TRIP_ID";
    private static final String EXTRA_MAP_CONFIG = "EXTRA_MAP_CONFIG";
    private static final String EXTRA_VEHICLE_NAME = "EXTRA_VEHICLE_NAME";
    private static final String EXTRA_USER_LOCATION = "EXTRA_USER_LOCATION";
    private static final String EXTRA_CURRENT_TRIP="EXTRA_CURRENT_TRIP";
    private static final String EXTRA_HAS_MULTIPLE_VEHICLES="EXTRA_HAS_MULTIPLE_VEHICLES";
    private static final int LOADER_ID_VEHICLE = 0;

    private TextView titleTextView;
    private String vehicleId;
    private String vehicleName;
    private boolean isCurrentTrip;
    private boolean isMultiVehicleAccount;
    private boolean isStreetViewShown;
    private boolean forceHideSelector;

    /**
     * Convenience overload without a user location, so no location extra is written.
     */
    public static Intent newIntent(Context context, String vehicleId, String vehicleName, String tripId, MapConfiguration mapConfiguration, boolean isCurrentTrip, boolean isMultiVehicleAccount) {
        return newIntent(context, vehicleId, vehicleName, tripId, mapConfiguration, null, isCurrentTrip, isMultiVehicleAccount);
    }

    public static Intent newIntent(Context context, String vehicleId, String vehicleName, String tripId, MapConfiguration mapConfiguration, LatLng userLocation, boolean isCurrentTrip, boolean isMultiVehicleAccount) {
        Intent intent = new Intent(context, MapActivity.class);
        intent.putExtra(EXTRA_VEHICLE_ID, vehicleId);
        intent.putExtra(EXTRA_VEHICLE_NAME, vehicleName);
        intent.putExtra(EXTRA_TRIP_ID, tripId);
        // Parcels.wrap makes MapConfiguration parcelable; onCreate has to reverse it with
        // Parcels.unwrap.
        intent.putExtra(EXTRA_MAP_CONFIG, Parcels.wrap(mapConfiguration));
        intent.putExtra(EXTRA_CURRENT_TRIP, isCurrentTrip);
        intent.putExtra(EXTRA_HAS_MULTIPLE_VEHICLES, isMultiVehicleAccount);
        // The location extra is left out when null, so getParcelableExtra in onCreate returns null
        // in that case.
        if (userLocation != null) {
            intent.putExtra(EXTRA_USER_LOCATION, userLocation);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Use the saved vehicle id if there is one, otherwise the one from the intent.
        vehicleId = savedInstanceState != null ? savedInstanceState.getString(EXTRA_VEHICLE_ID) : getIntent().getStringExtra(EXTRA_VEHICLE_ID);
        // Only vehicleId is saved in onSaveInstanceState, so the trip id, name and flags are
        // always read from the intent, even after recreation.
        String tripId = getIntent().getStringExtra(EXTRA_TRIP_ID);
        vehicleName = getIntent().getStringExtra(EXTRA_VEHICLE_NAME);
        isCurrentTrip = getIntent().getBooleanExtra(EXTRA_CURRENT_TRIP, false);
        isMultiVehicleAccount = getIntent().getBooleanExtra(EXTRA_HAS_MULTIPLE_VEHICLES, false);

        forceHideSelector = false;

        // This must run after the flags are read, because setupActionBar picks the drop-down mode
        // from them; updateScreenTitle does nothing here while vehicleName is still null.
        updateToolbar();

        // Only create the fragment on first launch; otherwise it is restored.
        if (savedInstanceState == null) {
            MapConfiguration mapConfiguration = Parcels.unwrap(getIntent().getParcelableExtra(EXTRA_MAP_CONFIG));
            LatLng userLocation = getIntent().getParcelableExtra(EXTRA_USER_LOCATION);
            MapFragment mapFragment = MapFragment.newInstance(vehicleId, tripId, mapConfiguration, userLocation, isCurrentTrip);

            addFragment(R.id.container_content, mapFragment, false, false);

            // A name passed in the intent skips the loader; without one, the loader fetches the
            // Vehicle and onLoadFinished sets the title.
            if (vehicleName == null) {
                getSupportLoaderManager().initLoader(LOADER_ID_VEHICLE, null, vehicleNameLoaderCallbacks);
            } else {
                updateScreenTitle();
            }
        } else {
            // On recreation the loader always runs, because the saved vehicleId may belong to a
            // vehicle picked later, not the one whose name came in the intent.
            getSupportLoaderManager().initLoader(LOADER_ID_VEHICLE, null, vehicleNameLoaderCallbacks);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is offered to the hosted fragment first; the activity finishes only when the
                // fragment does not consume it.
                if (getFragment().onBackPressed()) {
                    retValue = true;
                } else {
                    finish();
                }
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps a vehicle picked in the selector across recreation instead of falling back to the
        // intent's original id.
        outState.putString(EXTRA_VEHICLE_ID, vehicleId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both listeners use the same polling period from resources and are attached on every
        // resume.
        App.getUpdateServiceManager().attachVehicleListener(this, getResources().getInteger(R.integer.map_vehicle_polling_period_ms), true);
        App.getUpdateServiceManager().attachMojioListener(this, getResources().getInteger(R.integer.map_vehicle_polling_period_ms), true);

        // A selector dialog restored by the fragment manager after recreation has no listener, so
        // this activity is attached to it again here.
        MultiVehicleSelector vehicleSelector = (MultiVehicleSelector) getFragmentByTag(MultiVehicleSelector.TAG);

        if (vehicleSelector != null) {
            vehicleSelector.setOnVehicleSelectedListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_title:
            case R.id.img_drop_down: {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(MultiVehicleSelector.TAG);
                // Stops a second selector from stacking on one that is already showing and
                // resumed.
                if(fragment != null && fragment.isResumed()) break;

                MultiVehicleSelector picker = MultiVehicleSelector.newInstance();
                picker.setOnVehicleSelectedListener(this);
                picker.show(getSupportFragmentManager(), MultiVehicleSelector.TAG);
            }
            break;
        }
    }

    @Override
    public BaseFragment getFragment() {
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_content);
    }

    @Override
    public void onRetryRequest() {
    }

    @Override
    public void onCancelRequest() {
    }

    @Override
    public void onVehicleSelected(String vehicleId) {
        this.vehicleId = vehicleId;
        // restartLoader rather than initLoader, because initLoader would reuse the existing loader
        // for the old vehicle; the title updates only when the new Vehicle arrives.
        getSupportLoaderManager().restartLoader(LOADER_ID_VEHICLE, null, vehicleNameLoaderCallbacks);
    }

    @Override
    public void onUnconnectedVehicleSelected(UnconnectedVehicle vehicle) {
        // Selections without a mojio id or status are ignored.
        if (vehicle != null && vehicle.getMojioId() != null && vehicle.getStatus() != null) {
            String mojioId = vehicle.getMojioId();
            boolean isMojioAlreadyClaimed = vehicle.isMojioAlreadyClaimed();

            switch (vehicle.getStatus()) {
                case CONNECTING:
                    startActivity(ConnectionActivity.newIntentForConnectionStarted(this, mojioId, false, false, isMojioAlreadyClaimed));
                    break;
                // Both failure statuses open the same failure screen and differ only in
                // failedToFindDevice; statuses other than the three listed start nothing.
                case FAILED_TO_FIND_GPS:
                case FAILED_TO_FIND_DEVICE:
                    boolean failedToFindDevice = vehicle.getStatus() == UnconnectedVehicle.UnconnectedStatus.FAILED_TO_FIND_DEVICE;
                    startActivity(ConnectionActivity.newIntentForConnectionFailure(this, mojioId, false, isMojioAlreadyClaimed, failedToFindDevice));
            }
        }
    }

    /**
     * Re-runs the full toolbar setup so the drop-down and title mode change at once.
     */
    public void setForceHideSelector(boolean forceHideSelector){
        this.forceHideSelector = forceHideSelector;
        updateToolbar();
    }

    private void updateToolbar(){
        setupActionBar();
        updateScreenTitle();
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleTextView = (TextView) toolbar.findViewById(R.id.txt_title);
        View dropDownView = toolbar.findViewById(R.id.img_drop_down);


        // For example, a multi-vehicle account on a current trip gets the drop-down and a hidden
        // action bar title; a past trip or a single-vehicle account uses the action bar title
        // instead.
        boolean multipleDropDownMode = isMultiVehicleAccount &&
                isCurrentTrip && !forceHideSelector;

        toolbar.findViewById(R.id.container_fake_toolbar).setVisibility(multipleDropDownMode ? View.VISIBLE:View.GONE);
        titleTextView.setVisibility(multipleDropDownMode ? View.VISIBLE:View.GONE);
        dropDownView.setVisibility(multipleDropDownMode ? View.VISIBLE:View.GONE);

        // Listeners are removed outside drop-down mode so the hidden views cannot open the
        // selector.
        titleTextView.setOnClickListener(multipleDropDownMode ? this:null);
        dropDownView.setOnClickListener(multipleDropDownMode ? this:null);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(!multipleDropDownMode);
        }

        // Clears the activity title; updateScreenTitle, which updateToolbar calls next, supplies
        // the visible title.
        setTitle(null);
    }

    /**
     * Picks one of four layouts, checked in order: street view (fixed title, name as subtitle),
     * drop-down mode (name in the custom title view, action bar untouched), single-vehicle current
     * trip or hidden selector (name only), otherwise the trip detail title with the name as
     * subtitle. It does nothing until a name is known.
     */
    protected void updateScreenTitle() {
        if (vehicleName != null) {
            String title = null;
            String subtitle = null;

            if (isStreetViewShown) {
                title = getString(R.string.street_view_title);
                subtitle = vehicleName;
            }
            else if(isMultiVehicleAccount && isCurrentTrip && !forceHideSelector){
                // Relies on titleTextView having been found by setupActionBar before this runs.
                titleTextView.setText(vehicleName);
                return;
            }
            else if(!isMultiVehicleAccount && isCurrentTrip || forceHideSelector){
                title = vehicleName;
            }
            else {
                title = getString(R.string.map_trip_detail_title);
                subtitle = vehicleName;
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
                actionBar.setSubtitle(subtitle);
            }
        }
    }

    private LoaderManager.LoaderCallbacks<Vehicle> vehicleNameLoaderCallbacks = new LoaderManager.LoaderCallbacks<Vehicle>() {

        @Override
        public Loader<Vehicle> onCreateLoader(int id, Bundle args) {
            // vehicleId is read when the loader is created, so a restart after a selection loads
            // the newly chosen vehicle.
            return new EntityLoader<>(getBaseContext(), Vehicle.class, vehicleId);
        }

        @Override
        public void onLoadFinished(Loader<Vehicle> loader, Vehicle vehicle) {
            // The normalized name replaces any name that came from the intent.
            vehicleName = VehicleUtils.normalizeVehicleName(getBaseContext(), vehicle);
            updateScreenTitle();
        }

        @Override
        public void onLoaderReset(Loader<Vehicle> loader) {
        }
    };

    /**
     * Only stores the flag; the title changes the next time updateScreenTitle runs.
     */
    public void setStreetViewShown(boolean isStreetViewShown){
        this.isStreetViewShown = isStreetViewShown;
    }
}
