/*
 * Shows parking spots on a map around a search point for a chosen time window, with a bottom sheet
 * for the selected spot. The map presenter reports center changes: the first one starts a search
 * right away, and later ones only reveal a search-this-area button. refresh() sends the query with
 * a radius derived from zoom. GetParkingPopsCallback passes the results to
 * onParkingLocationsFound, which redraws the markers and keeps or clears the selection. Until the
 * user picks a range, the start time follows the clock through a minute-tick receiver. Search
 * responses that arrive while paused are dropped, and the search runs again on resume.
 */
package io.moj.mobile.android.motion.ui.parking.map;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.DataResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.model.parking.ParkingPop;
import io.moj.mobile.android.motion.helper.DateTimeRangePickerHelper;
import io.moj.mobile.android.motion.task.ReverseGeocoderAsyncTask;
import io.moj.mobile.android.motion.ui.parking.shared.ParkingMapTimeCardPresenter;
import io.moj.mobile.android.motion.ui.shared.ThemedSnackbar;
import io.moj.mobile.android.motion.util.MapUtils;
import io.moj.mobile.android.motion.util.ParkingUtils;
import io.moj.mobile.android.motion.util.ProgressBarUtils;
import io.moj.mobile.android.motion.util.TimeUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the callback target for the map presenter, the bottom sheet, the date-time picker
 * helper, preference changes and view clicks, so all of their events meet in this one set of
 * fields.
 */
@SuppressWarnings("MissingPermission")
public class ParkingMapFragment extends ParkingFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        ParkingMapPresenter.MapCallback,
        ParkingMapBottomSheetPresenter.OnSelectionListener,
        View.OnClickListener,
        DateTimeRangePickerHelper.OnDateTimeRangeSelectedListener {

    /**
     * Loader for the selected vehicle; it is destroyed once a non-null vehicle arrives and
     * restarted when the selected-vehicle preference changes.
     */
    private static final int LOADER_ID_VEHICLE = 0;

    /**
     * Only the user-picked flag is saved across recreation; the start time and duration are not
     * put in the bundle.
     */
    private static final String EXTRA_DATE_TIME_CHANGED = "EXTRA_DATE_TIME_CHANGED";

    /**
     * Below this zoom no request is sent: refresh feeds an empty local result instead, and the
     * search-area button is disabled.
     */
    private static final float MIN_ZOOM_LEVEL = 11.0f;

    /**
     * Matched in onActivityResult and used to re-target a location dialog that survives
     * recreation.
     */
    private static final int REQUEST_CODE_LOCATION = 0;

    private BottomSheetBehavior bottomSheetBehavior;
    private ParkingMapBottomSheetPresenter bottomSheetPresenter;
    private ParkingMapPresenter mapPresenter;
    private View root;
    private Button searchAreaButton;
    private ProgressBar progressBar;
    private TextView locationSearchTextView;
    /**
     * Stays null until the map reports its first center or a location is picked; refresh does
     * nothing while it is null.
     */
    private LatLng searchLocation;
    /**
     * Still holds the last zoom the map reported when a location comes from the picker, so that
     * search uses the previous zoom.
     */
    private float searchZoom;
    private DateTimeRangePickerHelper datePickerHelper;
    private ParkingMapTimeCardPresenter timeCardPresenter;
    /**
     * Once true, minute ticks no longer move the start time, and the receiver is not registered
     * again on resume.
     */
    private boolean dateTimeChanged;

    private long startTimestampInMillis;
    private long durationInMillis;
    /**
     * Read from resources and added to the current local time to get the default start; it is
     * added directly as milliseconds.
     */
    private int parkingTimeShift;

    /**
     * Makes the zoom-too-far snackbar appear once per search cycle; refresh clears it.
     */
    private boolean hasShownZoomLevelWarning;
    /**
     * Tracks registration so that onPause and onDateTimeRangeSelected only unregister once,
     * because unregistering a receiver that is not registered throws.
     */
    private boolean dateTimeReceiverRegistered;
    /**
     * Set by the callback when a response arrives while not resumed; onResume clears it and
     * searches again.
     */
    private boolean searchResponseDropped;

    private BroadcastReceiver broadcastReceiver;

    private LoaderManager.LoaderCallbacks<Vehicle> vehicleLoaderCallbacks = new LoaderManager.LoaderCallbacks<Vehicle>() {
        @Override
        public Loader<Vehicle> onCreateLoader(int id, Bundle args) {
            // The entity id comes from the selected-vehicle preference, read when the loader is
            // created or restarted.
            return new EntityLoader<>(getContext(), Vehicle.class, Preference.SELECTED_VEHICLE.getValue(getContext()));
        }

        @Override
        public void onLoadFinished(Loader<Vehicle> loader, Vehicle data) {
            onVehicleLoaded(data);
        }

        @Override
        public void onLoaderReset(Loader<Vehicle> loader) {
            // Do not perform work here
        }
    };

    public static Bundle newArguments() {
        return new Bundle();
    }

    public static ParkingMapFragment newInstance() {
        ParkingMapFragment f = new ParkingMapFragment();
        f.setArguments(newArguments());
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ACTION_TIME_TICK arrives once a minute. While the user has not chosen a time, each tick
        // moves the start to now plus the shift and updates the card. It re-filters the spots the
        // presenter already holds by the new window; no server search is made.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(intent.getAction(), Intent.ACTION_TIME_TICK)) {
                    if (!dateTimeChanged) {
                        startTimestampInMillis = TimeUtils.getCurrentLocalTime(getContext());
                        startTimestampInMillis += parkingTimeShift;
                        updateDateTimeCard();

                        String startTimeString = io.moj.java.sdk.utils.TimeUtils.convertMillisToTimestamp(startTimestampInMillis);
                        String endTimeString = io.moj.java.sdk.utils.TimeUtils.convertMillisToTimestamp(startTimestampInMillis + durationInMillis);

                        mapPresenter.updateTimeParkingSpots(startTimeString,endTimeString);
                    }
                }
            }
        };

        // Needed so onCreateOptionsMenu runs and the history action is added.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_parking_map, container, false);
        View mapContainer = root.findViewById(R.id.container_map);
        View bottomSheetLayout = root.findViewById(R.id.bottom_sheet);
        bottomSheetPresenter = new ParkingMapBottomSheetPresenter(bottomSheetLayout);
        bottomSheetPresenter.setListener(this);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        // The sheet stays hidden until a marker is selected.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // May be null when no last known location exists; onResume passes a fresh value to the
        // presenter.
        LatLng userLocation = detectUserLocation();
        mapPresenter = new ParkingMapPresenter(getChildFragmentManager(), mapContainer, userLocation);
        mapPresenter.setCallback(this);
        locationSearchTextView = (TextView) root.findViewById(R.id.txt_location_picker);
        // The theme attribute is resolved to a resource id, and that id is then read as a color,
        // so the attribute must point to a color resource.
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.primaryBackgroundColor, outValue, true);
        progressBar = (ProgressBar) root.findViewById(R.id.img_spinner);
        ProgressBarUtils.applyTint(progressBar, ContextCompat.getColor(getContext(), outValue.resourceId));
        // Starts with the spinner hidden, which also unlocks map gestures.
        setProgressVisibilityAndMapMoving(false);
        root.findViewById(R.id.container_location_picker).setOnClickListener(this);
        root.findViewById(R.id.container_time_picker).setOnClickListener(this);
        datePickerHelper = new DateTimeRangePickerHelper(getFragmentManager(), this);
        datePickerHelper.setListener(this);

        // Defaults for a new session; the time card and the first spot filter in onResume build
        // the window from these two values.
        parkingTimeShift = getContext().getResources().getInteger(R.integer.parking_default_start_time_shift);
        durationInMillis = getContext().getResources().getInteger(R.integer.parking_default_duration);

        timeCardPresenter = new ParkingMapTimeCardPresenter(root.findViewById(R.id.container_time_picker));

        searchAreaButton = (Button) root.findViewById(R.id.btn_search_area);
        // Hidden until the user moves the map after the initial load.
        searchAreaButton.setVisibility(View.GONE);
        searchAreaButton.setOnClickListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ParkingActivity parkingActivity = getParkingActivity();
        if (parkingActivity != null) {
            parkingActivity.setScreenTitle(getString(R.string.parking_title));
        }

        // Restores whether the user had picked a time, so onResume does not fall back to following
        // the clock.
        if (savedInstanceState != null) {
            dateTimeChanged = savedInstanceState.getBoolean(EXTRA_DATE_TIME_CHANGED, false);
        }
        getLoaderManager().initLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_parking_map, menu);
        // Clicks on the history action view go to onClick, which only handles them if that view
        // carries the btn_history id.
        View actionView = menu.findItem(R.id.menu_history).getActionView();
        actionView.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent again on every resume, because the last known location may have changed while
        // paused.
        mapPresenter.setUserLocation(detectUserLocation());
        mapPresenter.onResume();
        Preference.getPrefs(getContext()).registerOnSharedPreferenceChangeListener(this);
        // A location dialog that survives recreation still targets the old fragment instance;
        // re-targeting sends its result here.
        Fragment locationDialog = getFragmentManager().findFragmentByTag(LocationPickerDialogFragment.TAG);
        if (locationDialog != null) {
            locationDialog.setTargetFragment(this, REQUEST_CODE_LOCATION);
        }
        datePickerHelper.onResume(this);

        // Before waiting for the first tick, it sets the start time now and filters the spots,
        // then starts the receiver. It is skipped once the user has chosen a time.
        if (!dateTimeChanged && !dateTimeReceiverRegistered) {
            startTimestampInMillis = TimeUtils.getCurrentLocalTime(getContext());
            startTimestampInMillis += parkingTimeShift;
            updateDateTimeCard();

            String startTimeString = io.moj.java.sdk.utils.TimeUtils.convertMillisToTimestamp(startTimestampInMillis);
            String endTimeString = io.moj.java.sdk.utils.TimeUtils.convertMillisToTimestamp(startTimestampInMillis + durationInMillis);

            mapPresenter.updateTimeParkingSpots(startTimeString,endTimeString);
            dateTimeReceiverRegistered = true;

            getContext().registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }

        // Replays a search whose response was dropped while the fragment was not resumed.
        if (searchResponseDropped) {
            searchResponseDropped = false;
            refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_DATE_TIME_CHANGED, dateTimeChanged);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapPresenter.onPause();
        Preference.getPrefs(getContext()).unregisterOnSharedPreferenceChangeListener(this);

        // The flag check keeps a second pause, or a pause after the user chose a time, from
        // unregistering twice.
        if (dateTimeReceiverRegistered) {
            dateTimeReceiverRegistered = false;
            getContext().unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.container_location_picker:
                Fragment locationDialog = getFragmentManager().findFragmentByTag(LocationPickerDialogFragment.TAG);
                // A new picker is shown only when none exists or the existing one is not resumed,
                // so repeated taps do not stack dialogs.
                if (locationDialog == null || !locationDialog.isResumed()) {
                    LocationPickerDialogFragment locationPicker = LocationPickerDialogFragment.newInstance(mapPresenter.getUserLocation(),
                            mapPresenter.getVehicleLocation(), mapPresenter.getMapCenter());
                    locationPicker.setTargetFragment(this, REQUEST_CODE_LOCATION);
                    locationPicker.show(getFragmentManager(), LocationPickerDialogFragment.TAG);
                }
                break;
            case R.id.btn_search_area:
                refresh();
                break;
            case R.id.container_time_picker:
                // Opens the picker with the current window so it starts from the values on screen.
                datePickerHelper.requestDateTimeRange(startTimestampInMillis, durationInMillis);
                break;
            case R.id.btn_history:
                ParkingActivity parkingActivity = getParkingActivity();
                if (parkingActivity != null) {
                    parkingActivity.onReservationHistory();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_LOCATION:
                if (resultCode == Activity.RESULT_OK) {
                    LatLng result = LocationPickerDialogFragment.getLocationFromResultBundle(data);
                    String address = LocationPickerDialogFragment.getAddressFromResultBundle(data);
                    // When this flag is set, the picked point is also reverse geocoded in the
                    // background. The dialog's address shows at once and is replaced only if the
                    // geocoder returns a non-empty address.
                    Boolean geocodeResultFlag = LocationPickerDialogFragment.getGeocodeResultFlagFromResultBundle(data);

                    if (result != null) {
                        if (geocodeResultFlag) {
                            Geocoder geocoder = new Geocoder(getContext(),getContext().getResources().getConfiguration().locale);
                            new LocationReverseGeocoderAsyncTask(geocoder, result, this).execute();
                        }

                        locationSearchTextView.setText(address);
                        // The picked point becomes the search center before refresh, which then
                        // searches there at the current searchZoom.
                        searchLocation = result;
                        mapPresenter.setCenter(searchLocation);
                        refresh();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

        // Every result reaches the date picker helper after the switch, whatever its request code.
        datePickerHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // fromKey gives null for keys it does not know, and those changes are ignored. Only a
        // vehicle change matters here: it reloads the vehicle and its map marker.
        Preference pref = Preference.fromKey(key);
        if (pref != null) {
            switch (pref) {
                case SELECTED_VEHICLE:
                    getLoaderManager().restartLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
                    break;
            }
        }
    }

    @Override
    public Screen getScreen() {
        // No analytics screen is reported for this fragment.
        return null;
    }

    @Override
    public void onNewMapCenterPoint(LatLng position, float zoomLevel, boolean isInitialLoad) {
        // Null centers are ignored. On the initial load it searches at once. Later moves only show
        // the button, enabled when zoom is at least 11. For example, zoom 10.5 shows the snackbar
        // once and leaves the button disabled.
        if (position != null) {
            searchLocation = position;
            searchZoom = zoomLevel;
            if (isInitialLoad) {
                refresh();
            } else {
                boolean zoomSufficient = (searchZoom >= MIN_ZOOM_LEVEL);
                if (!zoomSufficient && !hasShownZoomLevelWarning) {
                    hasShownZoomLevelWarning = true;
                    ThemedSnackbar.DEFAULT.make(root, R.string.parking_search_this_area_zoom_too_large, Snackbar.LENGTH_SHORT).show();
                }
                searchAreaButton.setEnabled(zoomSufficient);
                // Shown even when disabled, and only if no search spinner is visible.
                displaySearchAreaButtonIfNotRefreshing(true);
            }
        }
    }

    @Override
    public void onParkingSpotSelected(ParkingPop parkingPop) {
        bottomSheetPresenter.setParkingPop(parkingPop);
        // The sheet's actions stay disabled while a search is running, because the spot may go
        // away when the results arrive.
        bottomSheetPresenter.setActive(!progressBar.isShown());
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onMarkerSelectionCleared() {
        // Clears the stored selection before hiding the sheet, so the next search result does not
        // re-select this spot.
        mapPresenter.setSelectedParkingId(null);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    public void onParkingReservationSelected(ParkingPop parkingPop) {
        ParkingActivity parkingActivity = getParkingActivity();
        if (parkingActivity != null) {
            parkingActivity.onCarList(parkingPop);
        }
    }

    @Override
    public void onSummaryBodySelected(ParkingPop parkingPop) {
        ParkingActivity parkingActivity = getParkingActivity();
        if (parkingActivity != null) {
            parkingActivity.onParkingDetails(parkingPop);
        }
    }

    @Override
    public void onDateTimeRangeSelected(long startTimestampInMillis, long durationInMillis) {
        // A user-picked range replaces the tick-driven time for good: the receiver stops, the card
        // changes and a new search starts.
        this.startTimestampInMillis = startTimestampInMillis;
        this.durationInMillis = durationInMillis;
        dateTimeChanged = true;
        if (dateTimeReceiverRegistered) {
            dateTimeReceiverRegistered = false;
            getActivity().unregisterReceiver(broadcastReceiver);
        }
        updateDateTimeCard();
        refresh();
    }

    @Override
    public DateTimeRangePickerHelper.StartDialogTitleProvider getStartTitleProvider() {
        // Both title providers return the helper's defaults.
        return datePickerHelper.DEFAULT_START_DIALOG_TITLES;
    }

    @Override
    public DateTimeRangePickerHelper.EndDialogTitleProvider getEndTitleProvider() {
        return datePickerHelper.DEFAULT_END_DIALOG_TITLES;
    }

    private LatLng detectUserLocation() {
        Location lastKnownLocation = App.getGoogleApiClientHelper().getLastUserLocation();
        // Returns null when the location helper has no last location.
        return lastKnownLocation == null ? null : new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
    }

    private void refresh() {
        if (searchLocation != null) {
            // An open sheet is made inactive for the duration of the search;
            // onParkingLocationsFound makes it active again if the spot is still present.
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetPresenter.setActive(false);
            }
            // Shows the spinner and freezes the map first, so the button call below sees a visible
            // spinner and hides the button.
            setProgressVisibilityAndMapMoving(true);
            displaySearchAreaButtonIfNotRefreshing(false);
            hasShownZoomLevelWarning = false;

            boolean zoomSufficient = (searchZoom >= MIN_ZOOM_LEVEL);
            if (zoomSufficient) {
                int radiusDefault = getContext().getResources().getInteger(R.integer.parking_default_search_radius);
                // The radius in meters for the zoom is rounded to whole km. For example, 2,600 m
                // becomes 3 km and 1,400 m becomes 1 km; anything under 500 m becomes 0.
                int radiusInKm = (int) Math.round(MapUtils.getSearchRadiusInMetersByZoomLevel(searchZoom, radiusDefault) / 1000d);
                // Only the start goes through ParkingUtils.getSafeStartTime; the end is the raw
                // start plus the duration, so the end is not adjusted.
                App.getMojioClient().parking().getParkingPops(
                        searchLocation.latitude,
                        searchLocation.longitude,
                        radiusInKm,
                        io.moj.java.sdk.utils.TimeUtils.convertMillisToTimestamp(ParkingUtils.getSafeStartTime(getContext(), startTimestampInMillis)),
                        io.moj.java.sdk.utils.TimeUtils.convertMillisToTimestamp(startTimestampInMillis + durationInMillis),
                        getContext().getResources().getInteger(R.integer.parking_default_max_availability_results)
                ).enqueue(new GetParkingPopsCallback(this));
            } else {
                // An empty result with fromServer false clears the markers. It shows no
                // zero-results snackbar and keeps the current selection and sheet.
                onParkingLocationsFound(Collections.<ParkingPop>emptyList(), false);
            }
        }
    }

    /**
     * A null vehicle is ignored and the loader is kept. A non-null one destroys the loader so it
     * is not delivered again; a preference change starts a new load.
     */
    private void onVehicleLoaded(Vehicle vehicle) {
        if (vehicle != null) {
            getLoaderManager().destroyLoader(LOADER_ID_VEHICLE);
            ParkingActivity parkingActivity = getParkingActivity();
            if (parkingActivity != null) {
                parkingActivity.setTitle(VehicleUtils.normalizeVehicleName(getContext(), vehicle));
            }
            mapPresenter.setVehicle(vehicle);
        }
    }

    /**
     * Hides the spinner, unfreezes the map and clears the moved-map flag. If the selected spot is
     * in the new list, it is re-selected with the fresh data and its sheet made active; if not,
     * the selection is cleared. An empty server result clears the selection and shows a snackbar.
     * In every case the markers are replaced by this list.
     */
    private void onParkingLocationsFound(List<ParkingPop> parkingSpots, boolean fromServer) {
        setProgressVisibilityAndMapMoving(false);
        mapPresenter.setHasUserMovedMap(false);

        if (parkingSpots.size() > 0) {
            String selectedParkingId = mapPresenter.getSelectedParkingId();
            ParkingPop selectedPop = findParkingPopById(selectedParkingId, parkingSpots);

            if (selectedPop == null) {
                mapPresenter.setSelectedParkingId(null);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            } else {
                onParkingSpotSelected(selectedPop);
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetPresenter.setActive(true);
                }
            }
        } else if (fromServer) {
            mapPresenter.setSelectedParkingId(null);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            ThemedSnackbar.DEFAULT.make(root, R.string.parking_search_zero_results, Snackbar.LENGTH_LONG).show();
        }

        mapPresenter.setParkingLocations(parkingSpots);
    }

    /**
     * The spinner is hidden before the button is shown, since the button only appears when the
     * spinner is gone. This order leaves a way to retry after an error response.
     */
    private void onParkingLocationsSearchFailure() {
        setProgressVisibilityAndMapMoving(false);
        displaySearchAreaButtonIfNotRefreshing(true);
        getDialogHelper().showModalError(getString(R.string.dialog_title_network_error), getString(R.string.parking_search_failure), true);
    }

    /**
     * Same recovery as a failed response; the dialog helper is told whether the cause was a socket
     * timeout.
     */
    private void onNetworkError(Throwable t) {
        setProgressVisibilityAndMapMoving(false);
        displaySearchAreaButtonIfNotRefreshing(true);
        getDialogHelper().showError(false, t instanceof SocketTimeoutException);
    }

    /**
     * The button is visible only when asked for and no search is in progress; otherwise it is
     * gone.
     */
    private void displaySearchAreaButtonIfNotRefreshing(boolean display) {
        searchAreaButton.setVisibility((display && progressBar.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
    }

    /**
     * Map gestures are locked while the spinner shows, so the center cannot change during a
     * search.
     */
    private void setProgressVisibilityAndMapMoving(boolean isVisible) {
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        mapPresenter.enableMapMoving(!isVisible);
    }

    /**
     * Linear match on location id; a null id or list gives null, and the first match wins when ids
     * repeat.
     */
    private ParkingPop findParkingPopById(String parkingId, List<ParkingPop> parkingSpots) {
        if (parkingId != null && parkingSpots != null) {
            for (ParkingPop pop : parkingSpots) {
                if (TextUtils.equals(parkingId, pop.getLocationId())) {
                    return pop;
                }
            }
        }
        return null;
    }

    /**
     * The first flag tells the card whether the time was picked by the user or follows the clock.
     */
    private void updateDateTimeCard() {
        timeCardPresenter.setTime(dateTimeChanged, true, startTimestampInMillis, durationInMillis);
    }

    /**
     * Holds the fragment weakly, so a slow geocode does not keep it in memory. An empty or missing
     * address leaves the text as it was.
     */
    static class LocationReverseGeocoderAsyncTask extends ReverseGeocoderAsyncTask {
        private WeakReference<ParkingMapFragment> parentRef;

        public LocationReverseGeocoderAsyncTask(Geocoder geocoder, LatLng latLng, ParkingMapFragment parent) {
            super(geocoder, latLng);
            parentRef = new WeakReference<>(parent);
        }

        @Override
        protected void onPostExecute(String address) {
            ParkingMapFragment parent = parentRef.get();
            if (parent != null && !TextUtils.isEmpty(address)) {
                parent.locationSearchTextView.setText(address);
            }
        }
    }

    /**
     * Holds the fragment weakly. If the fragment has been collected, the response or failure is
     * dropped with no retry.
     */
    private static class GetParkingPopsCallback implements Callback<DataResponse<ParkingPop>> {
        private WeakReference<ParkingMapFragment> parentRef;

        GetParkingPopsCallback(ParkingMapFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<DataResponse<ParkingPop>> call, Response<DataResponse<ParkingPop>> response) {
            ParkingMapFragment parent = parentRef.get();
            // Responses that arrive while the fragment is not resumed are dropped, and the search
            // runs again on resume. An unsuccessful response and a missing body are both treated
            // as a search failure.
            if (parent != null && !parent.isResumed()) {
                parent.searchResponseDropped = true;
            } else if (parent != null) {
                if (response.isSuccessful() && response.body() != null) {
                    parent.onParkingLocationsFound(response.body().getData(), true);
                } else {
                    parent.onParkingLocationsSearchFailure();
                }
            }
        }

        @Override
        public void onFailure(Call<DataResponse<ParkingPop>> call, Throwable t) {
            ParkingMapFragment parent = parentRef.get();
            // Unlike onResponse, a failure is shown even when the fragment is not resumed, and it
            // does not trigger a search on resume.
            if (parent != null) {
                parent.onNetworkError(t);
            }
        }
    }

}
