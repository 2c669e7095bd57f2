/*
 * Shows a full-screen map of the selected vehicle and the other vehicles, can draw a trip route,
 * and can switch between the map and street view. onCreate restores the trip and vehicle ids.
 * onCreateView builds the map, street view, driving card, legend and fab presenters.
 * onActivityCreated starts the vehicles loader and, when both ids are known, the trip loader and a
 * REST polyline request. Vehicle results flow through onVehicleUpdated, which can change tripId
 * and restart the trip and polyline work. onTripLoaded then picks the camera mode and which views
 * show. The shared fields tripId, vehicleId, currentTrip and vehicle tie these steps together, and
 * the preference listener is only registered between onResume and onPause.
 */
package io.moj.mobile.android.motion.ui.map;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import io.moj.java.sdk.Resource;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.Battery;
import io.moj.java.sdk.model.values.BooleanState;
import io.moj.java.sdk.model.values.Polyline;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.callback.PolylineDataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.StorageUpdateDataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.DecoratedVehicleLoader;
import io.moj.mobile.android.motion.data.loader.DecoratedVehicleMojioMapLoader;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.data.model.DecoratedVehicleMojioMap;
import io.moj.mobile.android.motion.data.model.TripPolyline;
import io.moj.mobile.android.motion.data.model.VehicleState;
import io.moj.mobile.android.motion.data.model.VehiclesStorage;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.shared.DrivingStatusCardPresenter;
import io.moj.mobile.android.motion.ui.shared.InfoWindowConfiguration;
import io.moj.mobile.android.motion.ui.shared.MapConfiguration;
import io.moj.mobile.android.motion.ui.shared.MapPresenter;
import io.moj.mobile.android.motion.ui.shared.StreetViewPresenter;
import io.moj.mobile.android.motion.ui.shared.TripStatsLegendPresenter;
import io.moj.mobile.android.motion.util.ColorUtils;
import io.moj.mobile.android.motion.util.DeviceUtils;
import io.moj.mobile.android.motion.util.FabUtils;
import io.moj.mobile.android.motion.util.MapUtils;
import io.moj.mobile.android.motion.util.ShowOnMapUtils;
import io.moj.mobile.android.motion.util.TripUtils;
import io.moj.mobile.android.motion.util.VehiclesStorageUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A map fragment that will show a map and optionally a route.  To show a route you must initialize the fragment with a vehicle id and
 * trip id.
 *
 * This fragment listens to the selected vehicle pref.
 */
public class MapFragment extends BaseFragment
        implements View.OnClickListener, MapPresenter.MapPresenterListener, StreetViewPresenter.OnStreetViewAvailableListener,
        SharedPreferences.OnSharedPreferenceChangeListener
{

    private static final String TAG = MapFragment.class.getSimpleName();

    /**
     * These keys serve as argument keys in newInstance; the trip and vehicle id keys are also
     * reused for saved instance state.
     */
    private static final String BUNDLE_KEY_VEHICLE_ID = "BUNDLE_KEY_VEHICLE_ID";
    private static final String BUNDLE_KEY_TRIP_ID = "BUNDLE_KEY_TRIP_ID";
    private static final String BUNDLE_KEY_CURRENT_TRIP = "BUNDLE_KEY_CURRENT_TRIP";
    private static final String BUNDLE_KEY_MAP_CONFIG = "BUNDLE_KEY_MAP_CONFIG";
    private static final String BUNDLE_KEY_USER_LOCATION = "BUNDLE_KEY_USER_LOCATION";

    /**
     * Icon color selector passed to FabUtils for both fabs, whether activated or not.
     */
    private static final int FAB_COLOR_SELECTOR_ID = R.color.selector_fab_icon;

    private MapPresenter mapPresenter;
    private StreetViewPresenter streetViewPresenter;
    private TripStatsLegendPresenter legendBar;

    private DrivingStatusCardPresenter drivingStatusCardPresenter;

    private FloatingActionButton fabBottom;
    private FloatingActionButton fabTop;

    /**
     * True only after the vehicle's info window is tapped during a current trip; while true, each
     * polyline for the current trip moves street view to the route's last point.
     * showGoogleMaps(true) clears it.
     */
    private boolean streetViewLiveUpdate;
    /**
     * Last availability reported by StreetViewPresenter; an info window tap switches to street
     * view only when this is true.
     */
    private boolean streetViewAvailable;
    /**
     * Set by onUserLocated; setupFabs shows the top fab only while this is true.
     */
    private boolean isUserLocationAvailable;

    /**
     * Starts from arguments or saved state and is replaced by selected-vehicle preference changes
     * or by tapping an inactive vehicle; loaders read it when they are created, not when they are
     * started.
     */
    private String vehicleId;

    /**
     * Latest value passed to onVehicleUpdated, possibly null; the share menu reads its vehicle.
     */
    private DecoratedVehicle decoratedVehicle;

    /**
     * The inner vehicle of decoratedVehicle, or null; used for the driving card, trip-change
     * checks and the street view bearing.
     */
    private Vehicle vehicle;

    /**
     * Changes at runtime: onVehicleUpdated replaces it with the vehicle's current trip and
     * onTripLoaded clears it when a current trip has ended; polyline results are kept only when
     * their trip id still equals this field.
     */
    private String tripId;

    /**
     * Read only from arguments, so it survives recreation unchanged; isHomeScreenMap simply
     * returns it.
     */
    private boolean currentTrip;

    /**
     * Its visibility doubles as the map-versus-street-view flag: GONE means street view is
     * showing.
     */
    private View mapContainer;

    /**
     * Each loader needs its own id within this fragment's LoaderManager; restartLoader with the
     * same id replaces the previous load.
     */
    private static final int LOADER_ID_VEHICLES_MOJIOS = 2;
    private static final int LOADER_ID_TRIP = 3;
    private static final int LOADER_ID_POLYLINE = 4;
    private static final int LOADER_ID_DECORATED_VEHICLE = 5;

    /**
     * Get a fragment for the map
     * @param vehicleId the vehicle id or {@code null} to just read the selected vehicle from prefs at runtime and update accordingly
     * @param tripId the trip id or {@code null}
     * @param config a configuration for the map
     * @param previousLocation the last user location, the map will be moved here if possible if the map has no fixed center,
     *                         can be {@code null}
     * @param currentTrip must be {@code true} if the trip attempting to be gathered is for the current ongoing trip
     *                    in progress or is assumed to be in progress
     */
    public static MapFragment newInstance(String vehicleId, String tripId, MapConfiguration config,
                                          LatLng previousLocation, boolean currentTrip)
    {
        // The map config is wrapped with Parceler so onCreateView can unwrap it; the ids are
        // stored even when null.
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_VEHICLE_ID, vehicleId);
        args.putString(BUNDLE_KEY_TRIP_ID, tripId);
        args.putBoolean(BUNDLE_KEY_CURRENT_TRIP, currentTrip);
        args.putParcelable(BUNDLE_KEY_MAP_CONFIG, Parcels.wrap(config));

        // Only stored when present, so onCreateView reads null and skips the initial camera when
        // no location was given.
        if (previousLocation != null) {
            args.putParcelable(BUNDLE_KEY_USER_LOCATION, previousLocation);
        }

        MapFragment frag = new MapFragment();
        frag.setArguments(args);

        return frag;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // On recreation the saved ids take priority over the arguments, because tripId and
        // vehicleId may have changed since creation (trip switches, vehicle selection).
        if (savedInstanceState == null) {
            tripId = bundle == null ? null : bundle.getString(BUNDLE_KEY_TRIP_ID);
            vehicleId = bundle == null ? null : bundle.getString(BUNDLE_KEY_VEHICLE_ID);
        } else {
            tripId = savedInstanceState.getString(BUNDLE_KEY_TRIP_ID);
            vehicleId = savedInstanceState.getString(BUNDLE_KEY_VEHICLE_ID);
        }

        // currentTrip is not saved in onSaveInstanceState, so it always comes from the arguments;
        // without arguments it stays false.
        if (bundle != null) {
            currentTrip = bundle.getBoolean(BUNDLE_KEY_CURRENT_TRIP);
        }
    }


    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_map, container, false);

        FragmentManager fm = getChildFragmentManager();
        Bundle args = getArguments();

        // Assumes newInstance supplied both the arguments and a map config.
        MapConfiguration mapConfig = Parcels.unwrap(args.getParcelable(BUNDLE_KEY_MAP_CONFIG));

        // Following the selected vehicle means there is no trip or the trip is current; only then
        // is the user shown and fleet styling applied. For example, a past trip (tripId set,
        // currentTrip false) gets neither.
        MapConfiguration.Builder mapConfigBuilder = mapConfig.edit()
                .cameraAnimation(MapConfiguration.CameraAnimation.ALL_BUT_FIRST)
                .fullScreen(true)
                .showingUser(tripId == null || currentTrip)
                .fleetStyle(tripId == null || currentTrip);

        LatLng userLocation = args.getParcelable(BUNDLE_KEY_USER_LOCATION);

        // Starts the camera at the last known user location instead of the config's own initial
        // camera.
        if (userLocation != null) {
            mapConfigBuilder.withInitialCamera(new CameraPosition.Builder().target(userLocation).build());
        }

        // Initialize the map
        mapContainer = root.findViewById(R.id.container_map);

        // Built before setupFabs and setMapPresenterListener below, both of which depend on it.
        mapPresenter = new MapPresenter(fm, mapContainer, mapConfigBuilder.build());

        // Initialize the street view
        View streetViewContainer = root.findViewById(R.id.container_street_view);
        streetViewPresenter = new StreetViewPresenter(fm, streetViewContainer);
        // Availability comes back through onStreetViewAvailable, which updates streetViewAvailable
        // and the info windows.
        streetViewPresenter.setListener(this);

        // Initialize the driving status card
        View drivingStatusContainer = root.findViewById(R.id.view_driving_status);
        drivingStatusCardPresenter = new DrivingStatusCardPresenter(drivingStatusContainer.findViewById(R.id.card_driving_status));
        // The driving card is hidden only for a past trip; with no trip or a current trip it stays
        // visible.
        drivingStatusContainer.setVisibility(((tripId != null) && !currentTrip) ? View.GONE : View.VISIBLE);

        // Initialize the fab
        fabBottom = (FloatingActionButton) root.findViewById(R.id.fab_bottom);
        fabTop = (FloatingActionButton) root.findViewById(R.id.fab_top);

        // Needs mapContainer and mapPresenter to be set already, because it reads the container's
        // visibility and the presenter's camera mode.
        setupFabs();

        mapPresenter.setMapPresenterListener(this);

        legendBar = new TripStatsLegendPresenter(root.findViewById(R.id.container_stats));

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Only the current-trip map anchors the dialog helper to the top fab.
        if (isHomeScreenMap()) {
            getDialogHelper().setView(fabTop);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (vehicleId != null && tripId != null) {
            Bundle tripArgs = new Bundle();
            tripArgs.putString(BUNDLE_KEY_TRIP_ID, tripId);

            // The trip loader ignores its Bundle and reads tripId from the fragment field in
            // onCreateLoader.
            getLoaderManager().initLoader(LOADER_ID_TRIP, null, tripLoaderCallbacks);

            // The REST result passes through PolylineDataPersistingCallback and then
            // GetPolylineCallback, which carries the trip id captured now so a result for a trip
            // the fragment has since moved off is dropped.
            App.getMojioClient()
               .rest()
               .getTripPolyline(vehicleId, tripId)
               .enqueue(new PolylineDataPersistingCallback(tripId, new GetPolylineCallback(MapFragment.this, tripId)));
        }

        // Always started; its results drive onVehicleUpdated and, from there, any trip changes.
        getLoaderManager().initLoader(LOADER_ID_VEHICLES_MOJIOS, null, vehiclesMojiosLoaderCallbacks);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registered only while resumed, so selected-vehicle changes made while paused do not
        // reach onSharedPreferenceChanged.
        Preference.getPrefs(getContext()).registerOnSharedPreferenceChangeListener(this);

        mapPresenter.onResume();
        streetViewPresenter.onResume();

        // Offline state is checked here directly; checkInternetOnResume below relies on this.
        if (!DeviceUtils.hasInternetConnection(getContext())) {
            getDialogHelper().showError(false, false);
        }

        // The polyline loader destroys itself after each result, so it is restarted on every
        // resume to refresh the route.
        if (tripId != null) {
            getLoaderManager().restartLoader(LOADER_ID_POLYLINE, null, polylineLoaderCallbacks);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Preference.getPrefs(getContext()).unregisterOnSharedPreferenceChangeListener(this);

        mapPresenter.onPause();
        streetViewPresenter.onPause();
    }

    @Override
    public boolean onBackPressed()
    {
        boolean consumed;

        // A hidden map container means street view is on screen, so back returns to the map
        // instead of leaving.
        if (mapContainer.getVisibility() != View.VISIBLE) {
            // Street View is showing, go back to map
            showGoogleMaps(true);
            consumed = true;
        } else {
            // Call parent onBackPressed to exit.
            consumed = super.onBackPressed();
        }

        return consumed;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores the runtime trip and vehicle ids so onCreate can prefer them over the arguments.
        outState.putString(BUNDLE_KEY_TRIP_ID, tripId);
        outState.putString(BUNDLE_KEY_VEHICLE_ID, vehicleId);
    }

    private void setFabState(FloatingActionButton fab, boolean activated, int iconSelector)
    {
        // The active background is resolved from the theme's colorPrimary on every call.
        final int FAB_COLOR_ACTIVE_BACKGROUND = ColorUtils.resolveAttributeToResource(getContext(), R.attr.colorPrimary);
        FabUtils.setActivated(fab, activated, iconSelector, FAB_COLOR_ACTIVE_BACKGROUND, R.color.white_one);
    }

    @Override
    public void onClick(View v)
    {
        // Each fab acts as a toggle. Activating one deactivates the other and zooms to its target,
        // and tapping an already active fab deactivates it and zooms to the user and the vehicle
        // together.
        switch (v.getId()) {
            case R.id.fab_top:
                if (!fabTop.isActivated()) {
                    setFabState(fabTop, true, FAB_COLOR_SELECTOR_ID);
                    setFabState(fabBottom, false, FAB_COLOR_SELECTOR_ID);
                    // Without a user location the top fab falls back to the vehicle zoom and
                    // tracks the car event instead.
                    if (mapPresenter.isUserLocationAvailable()) {
                        trackEvent(Event.FULL_MAP_TAP_USER_LOCATION);
                        mapPresenter.zoomToUser();
                    } else {
                        trackEvent(Event.FULL_MAP_TAP_CAR_LOCATION);
                        mapPresenter.zoomToVehicle();
                    }
                } else {
                    setFabState(fabTop, false, FAB_COLOR_SELECTOR_ID);
                    mapPresenter.zoomToUserAndVehicle();
                }
                break;

            case R.id.fab_bottom:
                if (!fabBottom.isActivated()) {
                    setFabState(fabBottom, true, FAB_COLOR_SELECTOR_ID);
                    setFabState(fabTop, false, FAB_COLOR_SELECTOR_ID);
                    trackEvent(Event.FULL_MAP_TAP_CAR_LOCATION);
                    mapPresenter.zoomToVehicle();
                } else {
                    setFabState(fabBottom, false, FAB_COLOR_SELECTOR_ID);
                    mapPresenter.zoomToUserAndVehicle();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.menu_share_location:
                trackEvent(Event.FULL_MAP_TAP_SHARE);
                trackEvent(Event.FULL_MAP_SHARE_SUCCESS);
                // Before the first vehicle load decoratedVehicle is null, so the share intent is
                // built with a null vehicle.
                Vehicle vehicle = decoratedVehicle == null ? null : decoratedVehicle.getVehicle();
                startActivity(MapUtils.newGoogleMapShareIntent(getContext(), vehicle));
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected boolean checkInternetOnResume()
    {
        // We check internet in our onResume, but only pop the dialog for errors.
        return true;
    }

    @Override
    public void onMapDataValidityChange(boolean valid)
    {
    }

    /**
     * setupFabs reapplies the fab state; it turns off and hides the top fab when the user location
     * is lost.
     */
    @Override
    public void onUserLocated(boolean isUserLocation)
    {
        // Fab top reflects user location state
        isUserLocationAvailable = isUserLocation;
        setupFabs();
    }

    /**
     * Any camera move clears both fabs, since the camera no longer follows either target.
     */
    @Override
    public void onMapMoved()
    {
        setFabState(fabBottom, false, FAB_COLOR_SELECTOR_ID);
        setFabState(fabTop, false, FAB_COLOR_SELECTOR_ID);
    }

    @Override
    public void onMarkerClicked(LatLng markerPosition, float bearing, InfoWindowConfiguration.TargetMarker markerType)
    {
        // Used for analytics only; a null marker type skips tracking but still positions street
        // view.
        if (markerType != null) {
            switch (markerType) {
                case TRIP_START:
                    trackEvent(Event.FULL_MAP_TAP_TRIP_START_MARKER);
                    break;
                case VEHICLE:
                    trackEvent(currentTrip ? Event.FULL_MAP_TAP_CAR_DRIVING : Event.FULL_MAP_TAP_CAR_PARKED);
                    break;
                case PERSON:
                    trackEvent(Event.FULL_MAP_TAP_USER_MARKER);
                    break;
            }
        }

        // Street view is moved to every tapped marker, so it is ready if the info window is tapped
        // next.
        streetViewPresenter.setLocation(markerPosition, bearing);
    }

    @Override
    public void onInactiveVehicleSelected(String vehicleId)
    {
        Context context = getContext();

        // A null context or id is ignored. Otherwise the selection is persisted, the MapActivity
        // is told, and the vehicles loader restarts to pick up the new vehicle.
        if (context != null && vehicleId != null) {
            this.vehicleId = vehicleId;

            Preference.SELECTED_VEHICLE.setValue(getContext(), vehicleId);

            MapActivity mapActivity = getMapActivity();

            if (mapActivity != null) {
                mapActivity.onVehicleSelected(vehicleId);
            }

            getLoaderManager().restartLoader(LOADER_ID_VEHICLES_MOJIOS, null, vehiclesMojiosLoaderCallbacks);
        }
    }

    @Override
    public void onInfoWindowClicked(LatLng markerPosition, InfoWindowConfiguration.TargetMarker markerType)
    {
        // Set before the availability check, so live updates are armed only for the moving vehicle
        // during a current trip, even if street view then fails to open.
        streetViewLiveUpdate = currentTrip && markerType == InfoWindowConfiguration.TargetMarker.VEHICLE;

        if (streetViewAvailable) {
            if (markerType != null) {
                switch (markerType) {
                    case TRIP_START:
                        trackEvent(Event.FULL_MAP_TAP_TRIP_START_MARKER_STREET_VIEW);
                        break;
                    case VEHICLE:
                        trackEvent(currentTrip ? Event.FULL_MAP_TAP_CAR_DRIVING_STREET_VIEW : Event.FULL_MAP_TAP_CAR_PARKED_STREET_VIEW);
                        break;
                    case PERSON:
                        trackEvent(Event.FULL_MAP_TAP_USER_MARKER_STREET_VIEW);
                        break;
                }
            }

            showGoogleMaps(false);
        }
    }

    @Override
    public void onStreetViewAvailable(boolean available)
    {
        streetViewAvailable = available;
        // Passed on so the info windows can reflect whether street view is available.
        mapPresenter.setInfoWindowStreetViewAvailable(streetViewAvailable);
    }

    private LoaderManager.LoaderCallbacks<DecoratedVehicleMojioMap> vehiclesMojiosLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<DecoratedVehicleMojioMap>()
            {
                @Override
                public Loader<DecoratedVehicleMojioMap> onCreateLoader(int id, Bundle args)
                {
                    return new DecoratedVehicleMojioMapLoader(getContext());
                }

                @Override
                public void onLoadFinished(Loader<DecoratedVehicleMojioMap> loader, DecoratedVehicleMojioMap vehicleMojioMap)
                {
                    // A null map clears the shown vehicle; refreshVehicleStorageData below ignores
                    // the null.
                    if (vehicleMojioMap == null) {
                        onVehicleUpdated(null);
                    } else {
                        onVehiclesMojiosUpdated(vehicleMojioMap);

                        // Looked up by the fragment's vehicleId, which can differ from the
                        // selected-vehicle preference on a past-trip page.
                        DecoratedVehicle decoratedVehicle = vehicleMojioMap.getVehicle(vehicleId);

                        if (decoratedVehicle == null) {
                            // The vehicle is not in the loaded map yet, so kick off a loader to get it and its decorated info.
                            getLoaderManager().restartLoader(LOADER_ID_DECORATED_VEHICLE, null, decoratedVehicleLoaderCallbacks);
                        } else {
                            onVehicleUpdated(decoratedVehicle);
                        }
                    }

                    // Runs on every result to decide whether the show-on-map storage needs
                    // initializing.
                    refreshVehicleStorageData(vehicleMojioMap);
                }

                @Override
                public void onLoaderReset(Loader<DecoratedVehicleMojioMap> loader)
                {
                    // no op
                }
            };

    private LoaderManager.LoaderCallbacks<DecoratedVehicle> decoratedVehicleLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<DecoratedVehicle>()
            {
                @Override
                public Loader<DecoratedVehicle> onCreateLoader(int id, Bundle args)
                {
                    return new DecoratedVehicleLoader(getContext(), vehicleId);
                }

                @Override
                public void onLoadFinished(Loader<DecoratedVehicle> loader, DecoratedVehicle newData)
                {
                    // Only a result with a decoration but no vehicle data is used; any other
                    // result, including one with real vehicle data, leaves the map unchanged.
                    if (newData != null && newData.getDecoration() != null && newData.getVehicle() == null) {
                        // Fabricate a vehicle so the map can show it without vehicle data. It keeps the id, has its battery
                        // marked connected and its ignition off.
                        Vehicle vehicle = new Vehicle();
                        vehicle.setId(vehicleId);

                        Battery battery = new Battery();
                        battery.setConnected(true);
                        vehicle.setBattery(battery);

                        BooleanState ignition = new BooleanState();
                        ignition.setValue(false);
                        vehicle.setIgnitionState(ignition);

                        DecoratedVehicle decoratedVehicle =
                                new DecoratedVehicle(vehicle, newData.getDecoration(), newData.isShowOnMap());

                        onVehicleUpdated(decoratedVehicle);
                    }
                }

                @Override
                public void onLoaderReset(Loader<DecoratedVehicle> loader)
                {
                    // No op
                }
            };

    private LoaderManager.LoaderCallbacks<Trip> tripLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Trip>()
            {
                @Override
                public Loader<Trip> onCreateLoader(int id, Bundle args)
                {
                    // A null tripId becomes an empty string for EntityLoader.
                    String tripId = MapFragment.this.tripId == null ? "" : MapFragment.this.tripId;
                    return new EntityLoader<>(getContext(), Trip.class, tripId);
                }

                @Override
                public void onLoadFinished(Loader<Trip> loader, Trip newData)
                {
                    // Only past trips get the fragment's vehicleId stamped on them before display.
                    if (MapFragment.this.tripId != null && !MapFragment.this.currentTrip && newData != null) {
                        // For a past trip, set the vehicle id here.
                        newData.setVehicleId(vehicleId);
                    }

                    // Called for null results too; onTripLoaded handles a missing trip.
                    onTripLoaded(newData);
                }

                @Override
                public void onLoaderReset(Loader<Trip> loader)
                {
                    // no-op
                }
            };

    private LoaderManager.LoaderCallbacks<TripPolyline> polylineLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<TripPolyline>()
            {
                // Snapshot of the trip id at loader creation; onTripPolylineLoaded compares it
                // with the current field so a route for an older trip is discarded.
                String tripId;

                @Override
                public Loader<TripPolyline> onCreateLoader(int id, Bundle args)
                {
                    // Remember which trip this load is for
                    this.tripId = MapFragment.this.tripId;
                    String tripId = MapFragment.this.tripId == null ? "" : MapFragment.this.tripId;
                    return new EntityLoader<>(getContext(), TripPolyline.class, tripId);
                }

                @Override
                public void onLoadFinished(Loader<TripPolyline> loader, TripPolyline newData)
                {
                    // Destroy the loader here because if we restart it we will restart it up stack to give it changing tripIds
                    getLoaderManager().destroyLoader(LOADER_ID_POLYLINE);

                    // Passes the snapshot id, not the current field, so a changed tripId clears
                    // the polyline.
                    onTripPolylineLoaded(newData, tripId);
                }

                @Override
                public void onLoaderReset(Loader<TripPolyline> loader)
                {
                    // No op
                }
            };

    /**
     * Holds the fragment weakly, so a pending network call does not keep it alive; results
     * arriving after it is collected are dropped.
     */
    private static class GetPolylineCallback implements Callback<Polyline>
    {
        private WeakReference<MapFragment> parentRef;
        private String tripId;

        GetPolylineCallback(MapFragment parent, String tripId)
        {
            parentRef = new WeakReference<>(parent);
            this.tripId = tripId;
        }

        @Override
        public void onResponse(Call<Polyline> call, Response<Polyline> response)
        {
            // Unsuccessful responses are ignored without any error shown; only transport failures
            // reach onFailure.
            if (response.isSuccessful()) {
                MapFragment parent = parentRef.get();

                if (parent != null) {
                    parent.onTripPolylineLoaded(response.body(), tripId);
                }
            }
        }

        @Override
        public void onFailure(Call<Polyline> call, Throwable t)
        {
            // Logs and shows an error only if the fragment still exists.
            MapFragment parent = parentRef.get();

            if (parent != null) {
                Log.e(TAG, "Error getting polyline", t);
                parent.getDialogHelper().showError();
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // If we are following selected vehicle (i.e. trip id is null or a current trip), we want to do some loading
        Preference pref = Preference.fromKey(key);

        // Only reacts while following the selected vehicle (no trip or a current trip); past-trip
        // pages keep their own vehicle.
        if (pref != null && pref == Preference.SELECTED_VEHICLE && (tripId == null || currentTrip)) {
            vehicleId = pref.getValue(getContext());
            getLoaderManager().restartLoader(LOADER_ID_VEHICLES_MOJIOS, null, vehiclesMojiosLoaderCallbacks);
        }
    }

    @Override
    public Screen getScreen()
    {
        return Screen.FULL_SCREEN_MAP;
    }


    private void setupFabs()
    {
        // Does nothing while street view is showing, so hidden fabs stay hidden.
        if (mapContainer.getVisibility() == View.VISIBLE) {

            fabTop.setOnClickListener(this);
            fabTop.setImageResource(R.drawable.ic_my_location_black_24dp);
            // Initial activation mirrors the config's auto camera mode: PERSON activates the top
            // fab, VEHICLE the bottom one.
            setFabState(fabTop, mapPresenter.getConfig().getAutoCameraMode() == MapConfiguration.AutoCameraMode.PERSON,
                        FAB_COLOR_SELECTOR_ID);

            fabBottom.setOnClickListener(this);
            fabBottom.setImageResource(R.drawable.ic_car_health_car_info);
            setFabState(fabBottom, mapPresenter.getConfig().getAutoCameraMode() == MapConfiguration.AutoCameraMode.VEHICLE,
                        FAB_COLOR_SELECTOR_ID);

            fabBottom.setVisibility(View.VISIBLE);

            // The top fab cannot stay active while hidden for lack of a user location.
            if (!isUserLocationAvailable && fabTop.isActivated()) {
                setFabState(fabTop, false, FAB_COLOR_SELECTOR_ID);
            }

            fabTop.setVisibility(isUserLocationAvailable ? View.VISIBLE : View.GONE);
        }
    }

    private void hideFabs()
    {
        fabBottom.setVisibility(View.GONE);
        fabTop.setVisibility(View.GONE);
    }

    private void onVehicleUpdated(@Nullable DecoratedVehicle decoratedVehicle)
    {
        // The map and the driving card both get the new vehicle first; null clears them.
        this.decoratedVehicle = decoratedVehicle;
        this.vehicle = decoratedVehicle == null ? null : decoratedVehicle.getVehicle();

        mapPresenter.setVehicle(decoratedVehicle);
        drivingStatusCardPresenter.setVehicle(vehicle);

        // On the current-trip map, tripId follows the vehicle. Example: tripId "A" and the vehicle
        // reports "B", so tripId becomes "B", the trip loader restarts and a polyline for "B" is
        // requested. If the vehicle reports no trip, tripId becomes null and no polyline is
        // requested.
        if (vehicle != null && isHomeScreenMap()) {
            // If the trip has changed, kick off some loaders.
            boolean tripChanged = !TextUtils.equals(vehicle.getCurrentTrip(), tripId);
            VehicleState vehicleState = VehicleState.fromVehicle(getContext(), vehicle);

            // An offline vehicle forces a trip reload even when the trip id is unchanged.
            if (tripChanged || vehicleState == VehicleState.OFFLINE || vehicleState == VehicleState.DRIVING_BUT_OFFLINE) {
                Log.i(TAG, "Trip changed from " + tripId + " to " + vehicle.getCurrentTrip() + ", restarting loader...");
                tripId = vehicle.getCurrentTrip();
                getLoaderManager().restartLoader(LOADER_ID_TRIP, null, tripLoaderCallbacks);
            }

            // Runs on every vehicle update with a trip, so the route refreshes as the vehicle
            // reports new data.
            if (vehicleId != null && tripId != null) {
                App.getMojioClient()
                   .rest()
                   .getTripPolyline(vehicleId, tripId)
                   .enqueue(new PolylineDataPersistingCallback(tripId, new GetPolylineCallback(MapFragment.this, tripId)));
            }
        } else if (vehicle != null) {
            // On a trip page, reload the trip and its polyline for the updated vehicle.
            getLoaderManager().restartLoader(LOADER_ID_TRIP, null, tripLoaderCallbacks);
            // On a trip page tripId is not changed; the trip and its route are just reloaded with
            // the current ids.
            getLoaderManager().restartLoader(LOADER_ID_POLYLINE, null, polylineLoaderCallbacks);
        }

        // Rebuilds the options menu for the new vehicle.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Sets the loaded polyline into the map presenter if it belongs to the current trip
     */
    private void onTripPolylineLoaded(@Nullable Polyline polyline, String tripId)
    {
        // A polyline for a different trip clears the route rather than being drawn. Example:
        // this.tripId "B" and a result for "A" leads to setPolyline(null, true).
        mapPresenter.setPolyline(TextUtils.equals(this.tripId, tripId) ? polyline : null, true);

        // While live street view is on, street view follows the route's last decoded point, facing
        // the vehicle's heading or 0 when no vehicle is known.
        if (currentTrip && streetViewLiveUpdate && TextUtils.equals(this.tripId, tripId)) {
            List<LatLng> routes = MapUtils.decodeRoutePolyline(polyline == null ? null : polyline.getPolyline());

            if (routes != null && !routes.isEmpty()) {
                LatLng position = routes.get(routes.size() - 1);
                float bearing = vehicle == null ? 0f : MapUtils.getBearing(vehicle.getHeading());
                streetViewPresenter.setLocation(position, bearing);
            }
        }
    }

    /**
     * Sets the loaded trip into the map presenter and updates the camera mode and views
     */
    private void onTripLoaded(Trip trip)
    {
        MapConfiguration.AutoCameraMode targetAutoCameraMode;

        // Three cases. A current trip that has ended clears tripId, shows the user, targets the
        // vehicle and hides the legend. An ongoing trip targets the route, or the vehicle when it
        // is offline. A past trip targets the route, fills the legend and hides the fabs.
        if (currentTrip && !TripUtils.isTripInProgress(trip)) {
            // Trip no longer in progress
            tripId = null;
            setupFabs();
            targetAutoCameraMode = MapConfiguration.AutoCameraMode.VEHICLE;

            mapPresenter.setMapConfiguration(
                    mapPresenter.getConfig()
                                .edit()
                                .showingUser(true)
                                .build());

            legendBar.setVisibility(View.GONE);
        } else {
            mapPresenter.setMapConfiguration(
                    mapPresenter.getConfig()
                                .edit()
                                .showingUser(currentTrip)
                                .build());

            if (currentTrip) {
                Context context = getContext();
                VehicleState vehicleState = (vehicle == null || context == null) ? null : VehicleState.fromVehicle(context, vehicle);

                targetAutoCameraMode = vehicleState == VehicleState.OFFLINE ? MapConfiguration.AutoCameraMode.VEHICLE :
                                       MapConfiguration.AutoCameraMode.ROUTE;
                setupFabs();
            } else {
                targetAutoCameraMode = MapConfiguration.AutoCameraMode.ROUTE;
                legendBar.fillStats(trip);
                legendBar.setVisibility(View.VISIBLE);
                hideFabs();
            }
        }

        mapPresenter.setTrip(trip, true);

        // An OFF or PERSON camera mode is left alone; only other modes are switched to the target.
        if (mapPresenter.getCameraMode() != MapConfiguration.AutoCameraMode.OFF &&
            mapPresenter.getCameraMode() != MapConfiguration.AutoCameraMode.PERSON) {
            mapPresenter.setCameraMode(targetAutoCameraMode, false);
        }

        // The driving card always gets the trip, whichever case applied.
        drivingStatusCardPresenter.setTrip(trip);
    }

    /**
     * Feeds {@link #mapPresenter } with all of the vehicles except the selected vehicle.
     */
    private void onVehiclesMojiosUpdated(DecoratedVehicleMojioMap vehicleMojioMap)
    {
        // With no selected vehicle stored, the list stays empty. Example: selected "v1" with
        // vehicles v1, v2 and v3 gives v2 and v3.
        String selectedVehicleId = Preference.SELECTED_VEHICLE.getValue(getContext());
        List<DecoratedVehicle> vehicles = vehicleMojioMap.getVehicles();

        List<DecoratedVehicle> otherVehicles = new ArrayList<>();

        if (vehicles != null) {
            for (DecoratedVehicle vehicle : vehicles) {
                // Assumes every entry has a vehicle, unlike refreshVehicleStorageData, which
                // checks for null.
                if (selectedVehicleId != null && !TextUtils.equals(selectedVehicleId, vehicle.getVehicle().getId())) {
                    otherVehicles.add(vehicle);
                }
            }
        }

        mapPresenter.setVehicles(otherVehicles);
    }

    private void refreshVehicleStorageData(DecoratedVehicleMojioMap vehicleMojioMap)
    {
        Context context = getContext();

        if (vehicleMojioMap != null && context != null) {
            // Only non-null vehicles are passed to the show-on-map checks.
            List<Vehicle> vehicles = new ArrayList<>();
            if (vehicleMojioMap.getVehicles() != null) {
                for (DecoratedVehicle decoratedVehicle : vehicleMojioMap.getVehicles()) {
                    if (decoratedVehicle != null && decoratedVehicle.getVehicle() != null) {
                        vehicles.add(decoratedVehicle.getVehicle());
                    }
                }
            }

            // When ShowOnMapUtils says the state needs initializing, the default visible list is
            // merged into the vehicles storage and uploaded as JSON under the "Motion.Vehicles"
            // key for the primary user.
            boolean shouldInitializeShowOnMapState = ShowOnMapUtils
                    .shouldInitializeShowOnMapState(context, vehicles, vehicleMojioMap.getVehiclesStorage());
            if (shouldInitializeShowOnMapState) {
                String userId = Preference.PRIMARY_USER.getValue(context);

                List<String> vehiclesToBeShownOnMap = ShowOnMapUtils.getDefaultVehicleListToShowOnMap(context, vehicles);

                VehiclesStorage vehiclesStorage = VehiclesStorageUtils
                        .updateShowOnMapState(vehicles, vehicleMojioMap.getVehiclesStorage(), vehiclesToBeShownOnMap);
                String vehiclesStorageJsonValue = App.getGson().toJson(vehiclesStorage);

                App.getMojioClient().storage()
                   .updateStorage(Resource.USER.getPath(), userId, "Motion.Vehicles", vehiclesStorageJsonValue)
                   .enqueue(new StorageUpdateDataPersistingCallback("Motion.Vehicles"));
            }
        }
    }

    /**
     * Show or hide google maps.  This will toggle the visibility on google maps or street view.
     *
     * @param showMap if true should show google maps, otherwise street view
     */
    private void showGoogleMaps(boolean showMap)
    {
        // Showing the map restores the legend for non-current trips or the driving card for
        // current ones, and stops live street view updates.
        if (showMap) {
            // If google maps is showing we  just display it
            mapContainer.setVisibility(View.VISIBLE);

            if (!currentTrip) {
                legendBar.setVisibility(View.VISIBLE);
            } else {
                drivingStatusCardPresenter.setVisibility(View.VISIBLE);
            }

            streetViewLiveUpdate = false;

            // The fabs return only when following the selected vehicle; past-trip pages keep them
            // hidden.
            if (tripId == null || currentTrip) {
                setupFabs();
            }
        } else {
            // Otherwise we do some remove other views and track the street view show action
            Screen.FULL_SCREEN_MAP_STREET_VIEW.track(getContext());

            mapContainer.setVisibility(View.GONE);

            legendBar.setVisibility(View.GONE);
            drivingStatusCardPresenter.setVisibility(View.GONE);

            hideFabs();
        }

        // The MapActivity is kept in sync, and its selector is forced hidden while street view is
        // shown.
        MapActivity mapActivity = getMapActivity();

        if (mapActivity != null) {
            mapActivity.setStreetViewShown(!showMap);

            // Force the selector to be hidden while street view is shown.
            mapActivity.setForceHideSelector(!showMap);
        }
    }

    /**
     * The home screen map is exactly the current-trip mode.
     */
    private boolean isHomeScreenMap()
    {
        return currentTrip;
    }

    @Nullable
    private MapActivity getMapActivity()
    {
        Activity activity = getActivity();

        // Returns null when detached or hosted by any activity other than MapActivity, so callers
        // must check.
        if (activity == null || !(activity instanceof MapActivity)) {
            activity = null;
        }

        return (MapActivity) activity;
    }
}
