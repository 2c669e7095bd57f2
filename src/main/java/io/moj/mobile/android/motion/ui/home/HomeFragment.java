/*
 * Drives the home dashboard: it builds one presenter per card, feeds them the selected vehicle
 * pushed in by the hosting HomeActivity, and routes each card tap to another activity. Data
 * reaches the cards on two paths that meet in the same handlers. Loaders read cached entities:
 * current trip, last trip, Mojio, polyline, a storage setting and SOS contacts. Retrofit calls,
 * wrapped in persisting callbacks, fetch fresh values from the server. Two DataSyncStateMachine
 * instances combine the database and server reports, and their isDataFullySynced results gate the
 * last-trip and roadside cards. onSelectedVehicleUpdated compares the old and new vehicle to
 * decide which loaders and requests to restart, while onResume and onPause pair up the location,
 * Google API client and GCM registrations.
 */
package io.moj.mobile.android.motion.ui.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.JsonSyntaxException;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.Resource;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.java.sdk.model.values.Polyline;
import io.moj.java.sdk.model.values.VinDetails;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.DualKeyPreference;
import io.moj.mobile.android.motion.data.Order;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.PolylineDataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.SosContactsDataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.SoundGeofenceStorageUpdateDataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.SoundVehicleStorageUpdateDataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.StorageUpdateDataPersistingCallback;
import io.moj.mobile.android.motion.data.helper.StorageHelper;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.data.model.ModelStateError;
import io.moj.mobile.android.motion.data.model.SosContact;
import io.moj.mobile.android.motion.data.model.SosErrorResponse;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.data.model.TripPolyline;
import io.moj.mobile.android.motion.data.model.VehicleState;
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper;
import io.moj.mobile.android.motion.receiver.GcmRegistrationBroadcastReceiver;
import io.moj.mobile.android.motion.service.gcm.GcmRegistrationService;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.car_status.CarStatusActivity;
import io.moj.mobile.android.motion.ui.car_status.detail.CarStatusDetailActivity;
import io.moj.mobile.android.motion.ui.home.presenter.CarOverviewCardPresenter;
import io.moj.mobile.android.motion.ui.home.presenter.LastTripCardPresenter;
import io.moj.mobile.android.motion.ui.home.presenter.MapCardPresenter;
import io.moj.mobile.android.motion.ui.home.presenter.RoadsideAssistanceCardPresenter;
import io.moj.mobile.android.motion.ui.home.presenter.SosCardPresenter;
import io.moj.mobile.android.motion.ui.home.presenter.StatusCardPresenter;
import io.moj.mobile.android.motion.ui.home.presenter.TripHistoryCardPresenter;
import io.moj.mobile.android.motion.ui.home.presenter.WifiCardPresenter;
import io.moj.mobile.android.motion.ui.map.MapActivity;
import io.moj.mobile.android.motion.ui.settings.SettingsActivity;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.DataSyncStateMachine;
import io.moj.mobile.android.motion.ui.shared.DrivingStatusCardPresenter;
import io.moj.mobile.android.motion.ui.shared.LastUpdateViewPresenter;
import io.moj.mobile.android.motion.ui.shared.MapConfiguration;
import io.moj.mobile.android.motion.ui.shared.MapPresenter;
import io.moj.mobile.android.motion.ui.shared.TermsActivity;
import io.moj.mobile.android.motion.ui.shared.ThemedSnackbar;
import io.moj.mobile.android.motion.ui.splash.whats_new.WhatsNew;
import io.moj.mobile.android.motion.ui.splash.whats_new.WhatsNewActivity;
import io.moj.mobile.android.motion.ui.trip.TripListActivity;
import io.moj.mobile.android.motion.ui.trip.detail.TripDetailActivity;
import io.moj.mobile.android.motion.util.DeviceUtils;
import io.moj.mobile.android.motion.util.PermissionUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;
import io.moj.mobile.android.motion.util.UnexpectedServerErrorException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the listener interface of each card presenter, plus the refresh, Google API
 * connection and GCM registration callbacks, so every card event lands in one of the methods
 * below; the plain View.OnClickListener only forwards to onMapClicked.
 */
public class HomeFragment extends BaseFragment implements LastTripCardPresenter.OnTripDetailsClickedListener,
        MapPresenter.OnMapClickListener,
        StatusCardPresenter.OnCarStatusClickedListener,
        WifiCardPresenter.OnClickListener,
        GoogleApiClientHelper.OnGoogleApiClientConnectedListener,
        GcmRegistrationBroadcastReceiver.Listener,
        TripHistoryCardPresenter.OnClickListener,
        CarOverviewCardPresenter.OnClickListener,
        RoadsideAssistanceCardPresenter.OnClickListener,
        SosCardPresenter.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {

    public static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Loader ids must be unique within this fragment's LoaderManager; initLoader and restartLoader
     * use them to find or replace the loader bound to each callbacks object declared near the end
     * of the class.
     */
    private static final int LOADER_ID_LAST_TRIP = 1;
    private static final int LOADER_ID_CURRENT_TRIP = 2;
    private static final int LOADER_ID_MOJIO = 3;
    private static final int LOADER_ID_POLYLINE = 4;
    private static final int LOADER_ID_ALLSTATE_SETTING = 5;
    private static final int LOADER_ID_SOS_CONTACTS = 6;
    /**
     * The permission code is matched only in onRequestPermissionsResult and the other three only
     * in onActivityResult; REQUEST_CODE_SETTINGS_SOS and REQUEST_CODE_SEND_SOS come back from the
     * dialogs built with target(this, ...), and REQUEST_CODE_ALLSTATE_TOS from the terms activity.
     */
    private static final int REQUEST_CODE_REQUEST_PERMISSIONS = 0;
    private static final int REQUEST_CODE_ALLSTATE_TOS = 1;
    private static final int REQUEST_CODE_SETTINGS_SOS = 2;
    private static final int REQUEST_CODE_SEND_SOS = 3;
    /**
     * Both SOS dialogs are shown under this one fragment tag; they are told apart only by the
     * request code they report back with.
     */
    private static final String TAG_DIALOG_SOS = "TAG_DIALOG_SOS";
    /**
     * Static, so a single receiver is shared by every instance of this fragment; onResume
     * registers the current instance as its listener and onPause unregisters it.
     */
    private static final GcmRegistrationBroadcastReceiver GCM_REGISTRATION_BROADCAST_RECEIVER = new GcmRegistrationBroadcastReceiver();

    private MapCardPresenter mapPresenter;
    private StatusCardPresenter statusCardPresenter;
    private WifiCardPresenter wifiCardPresenter;
    private CarOverviewCardPresenter carOverviewCardPresenter;
    private LastTripCardPresenter lastTripPresenter;
    private LastUpdateViewPresenter lastUpdatePresenter;
    private DrivingStatusCardPresenter drivingStatusCardPresenter;
    private TripHistoryCardPresenter tripHistoryCardPresenter;
    private RoadsideAssistanceCardPresenter roadsideAssistanceCardPresenter;
    private SosCardPresenter sosCardPresenter;
    /**
     * Combines the database result from lastTripLoaderCallbacks with the server result from
     * TripsCallback; its isDataFullySynced value is passed to the last-trip card as the
     * finished-loading flag, and it is reset whenever the vehicle or its current trip changes.
     */
    private DataSyncStateMachine lastTripStateMachine;
    /**
     * Same pattern for the roadside-assistance setting: the storage loader reports via
     * loadedFromDatabase and GetRoadsideAssistanceStorageCallback via loadedFromServer, and
     * onRoadsideAssistanceStateLoaded only changes the card once this reports fully synced.
     */
    private DataSyncStateMachine allStateSyncState;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Assigned only in onSelectedVehicleUpdated and null until the activity first pushes a
     * vehicle; the loader factories read it when a loader is created, so restarting a loader is
     * how a vehicle change reaches it.
     */
    private Vehicle selectedVehicle;
    /**
     * True only once onResume has got past the what's-new redirect; onPause checks it so it undoes
     * only the registrations that onResume actually made.
     */
    private boolean screenResumed;
    /**
     * Instance id as stored at resume time; onGcmRegistrationSuccess compares it with the value
     * stored after registration to detect a changed token.
     */
    private String gcmTokenId;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView, so the sync state survives the view being
        // torn down and re-created while this fragment instance lives.
        lastTripStateMachine = new DataSyncStateMachine();
        allStateSyncState = new DataSyncStateMachine();
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each presenter binds to a card inside this freshly inflated layout, so every presenter
        // field is replaced whenever the view is re-created.
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        UnitConversionManager unitManager = App.getUnitConversionManager();
        wifiCardPresenter = new WifiCardPresenter(root.findViewById(R.id.card_wifi));
        statusCardPresenter = new StatusCardPresenter(root.findViewById(R.id.card_car_status));
        mapPresenter = new MapCardPresenter(getChildFragmentManager(), (CardView) root.findViewById(R.id.card_map));
        drivingStatusCardPresenter = new DrivingStatusCardPresenter(root.findViewById(R.id.card_driving_status));
        carOverviewCardPresenter = new CarOverviewCardPresenter(root.findViewById(R.id.card_car_overview));
        lastTripPresenter = new LastTripCardPresenter(root.findViewById(R.id.card_last_trip), unitManager);
        lastUpdatePresenter = new LastUpdateViewPresenter((TextView) root.findViewById(R.id.txt_updated));
        tripHistoryCardPresenter = new TripHistoryCardPresenter(root.findViewById(R.id.card_trip_history));
        sosCardPresenter = new SosCardPresenter(root.findViewById(R.id.card_sos));
        roadsideAssistanceCardPresenter = new RoadsideAssistanceCardPresenter(root.findViewById(R.id.view_card_roadside_assistance));

        // This fragment receives the callbacks of every card; the listeners are set only after all
        // presenters exist.
        wifiCardPresenter.setOnClickListener(this);
        mapPresenter.setOnClickedListener(this);
        lastTripPresenter.setOnTripDetailsClickedListener(this);
        statusCardPresenter.setOnCarStatusClickedListener(this);
        tripHistoryCardPresenter.setOnClickListener(this);
        carOverviewCardPresenter.setOnClickListener(this);
        sosCardPresenter.setOnClickListener(this);
        roadsideAssistanceCardPresenter.setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
        SwipeRefreshLayoutUtils.setColorScheme(refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        return root;
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped at once rather than when data arrives; the actual refresh is
        // delegated to the host activity's update-service subscription.
        refreshLayout.setRefreshing(false);
        getHomeActivity().subscribeToUpdateService();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialized here, once the activity exists. The loader reads the cached setting while
        // the request below fetches the server copy; each feeds allStateSyncState before calling
        // onRoadsideAssistanceStateLoaded, so the card is decided only when both have reported.
        if (App.getFlavourManager().supportsRoadsideAssistance()) {
            // Initialize the Allstate service setting loader.
            getLoaderManager().initLoader(LOADER_ID_ALLSTATE_SETTING, null, allstateSettingLoaderCallback);

            // Load the Allstate Roadside Assistance service setting from MojioStorage.
            final String userId = Preference.PRIMARY_USER.getValue(getContext());
            // The inner GetRoadsideAssistanceStorageCallback receives the raw string value under
            // the same key the loader reads.
            App.getMojioClient().storage().getStorageValue(Resource.USER.getPath(), userId, "Motion.TMUS.AllState.1")
                    .enqueue(new StorageUpdateDataPersistingCallback("Motion.TMUS.AllState.1", new GetRoadsideAssistanceStorageCallback(this)));
        }

        // SOS contacts are loaded only when the flavour enables SOS and the user has not hidden
        // the card; the card preference defaults to shown.
        if (App.getFlavourManager().isSOSEnabled()) {
            if (Preference.SHOW_SOS_CARD.getBooleanValue(getActivity(), true)) {
                // Initialize the SOS contacts loader.
                getLoaderManager().initLoader(LOADER_ID_SOS_CONTACTS, null, contactsLoaderCallbacks);

                // Load SOS contacts from the server and update the local storage/cache.
                App.getMojioClient().services().getSosContacts()
                        .enqueue(new SosContactsDataPersistingCallback().withDelete(SosContact.class));
            }
        }

        // Refresh the sound vehicle and geofence storage values on open
        final String userId = Preference.PRIMARY_USER.getValue(getContext());
        // The sound vehicle and geofence values are requested on every activity creation with a
        // null inner callback, so this fragment itself never reacts to their results.
        App.getMojioClient().storage().getStorageValue(Resource.USER.getPath(), userId, "Motion.Sound.Vehicles")
                .enqueue(new SoundVehicleStorageUpdateDataPersistingCallback(App.getContext(), "Motion.Sound.Vehicles", null));
        // fire and forget for geofences
        App.getMojioClient().storage().getStorageValue(Resource.USER.getPath(), userId, "Motion.Sound.Geofences")
                .enqueue(new SoundGeofenceStorageUpdateDataPersistingCallback(App.getContext(), "Motion.Sound.Geofences", null));
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the stored what's-new version differs from the running app version and there is
        // content to show, the what's-new screen opens and the rest of resume is skipped;
        // screenResumed then stays false, so the matching onPause does nothing.
        final boolean appVersionChanged = !TextUtils.equals(Preference.WHATS_NEW_VERSION.getValue(getContext()), DeviceUtils.getAppVersion(getContext()));
        final WhatsNew whatsNew = WhatsNew.get(getContext());

        if (whatsNew != null && appVersionChanged) {
            startActivity(WhatsNewActivity.newIntent(getContext(), whatsNew));
            return;
        }

        screenResumed = true;
        mapPresenter.onResume();

        // Both fine and coarse location must be held; the &= loop makes a single missing
        // permission trigger a request, whose answer arrives in onRequestPermissionsResult.
        final String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        boolean hasPermissions = true;
        for (String permission : permissions) {
            hasPermissions &= PermissionUtils.hasPermission(getContext(), permission);
        }
        if (hasPermissions) {
            onLocationPermissionUpdated();
        } else {
            App.getPermissionManager().request(this, REQUEST_CODE_REQUEST_PERMISSIONS, permissions);
        }

        // The listener is added before checking the connection, so a connect started here reports
        // through onGoogleApiClientConnected; if the client is already connected or still
        // connecting, the last known location is applied right away.
        App.getGoogleApiClientHelper().addOnConnectedListener(this);
        GoogleApiClient googleApiClient = App.getGoogleApiClientHelper().getGoogleApiClient();
        if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        } else {
            updateUserLocation();
        }

        // Restores the cached trip count for the selected vehicle, or 0 when none is selected yet;
        // onTripCountUpdated also restarts the last-trip loader and updates both trip cards.
        int tripCount = 0;
        if (selectedVehicle != null) {
            tripCount = DualKeyPreference.TRIP_COUNT.getIntValue(getContext(), selectedVehicle.getId(), 0);
        }
        onTripCountUpdated(tripCount);

        // Captured before the registration service starts, so onGcmRegistrationSuccess can tell
        // whether registration stored a different id.
        gcmTokenId = Preference.GCM_INSTANCE_ID.getValue(getContext());
        GCM_REGISTRATION_BROADCAST_RECEIVER.register(this, getContext());
        getContext().startService(GcmRegistrationService.newIntent(getContext()));

        // The cached polyline is reread only while the vehicle has a trip in progress; the loader
        // destroys itself after its first result, so each resume is a one-shot read.
        if (selectedVehicle != null && selectedVehicle.getCurrentTrip() != null) {
            getLoaderManager().restartLoader(LOADER_ID_POLYLINE, null, polylineLoaderCallbacks);
        }

        // Re-reads the show-card preference on each resume so a change made elsewhere takes effect
        // here; restartLoader forces a fresh contacts read rather than reusing the previous
        // result.
        if (App.getFlavourManager().isSOSEnabled()) {
            if (Preference.SHOW_SOS_CARD.getBooleanValue(getActivity(), true)) {
                sosCardPresenter.setEnabled(true);
                getLoaderManager().restartLoader(LOADER_ID_SOS_CONTACTS, null, contactsLoaderCallbacks);
            } else {
                sosCardPresenter.setEnabled(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Guarded by screenResumed, so a pause following an early return from onResume does not
        // unregister things that were never registered.
        if (screenResumed) {
            screenResumed = false;

            GCM_REGISTRATION_BROADCAST_RECEIVER.unregister(getContext());
            mapPresenter.onPause();

            App.getGoogleApiClientHelper().removeOnConnectedListener(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result decides which analytics event is logged; the map presenter
        // is told about the permission change whether it was granted or not.
        switch (requestCode) {
            case REQUEST_CODE_REQUEST_PERMISSIONS:
                Event event;

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    event = Event.PERMISSION_LOCATION_TAP_YES;
                } else {
                    event = Event.PERMISSION_LOCATION_TAP_NO;
                }
                trackEvent(event);

                onLocationPermissionUpdated();

                // After the permission answer the selected vehicle's trips are fetched again,
                // newest end time first with the total count; the persisting wrapper carries a
                // delete selection on this VehicleId, and TripsCallback turns the response into a
                // new trip count.
                Vehicle vehicle = selectedVehicle;
                if (vehicle != null) {
                    final String vehicleId = vehicle.getId();
                    Query query = new Query().includeCount(true).orderBy(Order.descending("EndTimestamp"));
                    Request<ListResponse<Trip>> request = new Request<>(
                            App.getMojioClient().rest().getVehicleTrips(vehicleId, query),
                            DataPersistingCallback.wrap(new TripsCallback(this))
                                    .withDelete(Selection.equals("VehicleId", vehicleId), Trip.class));
                    getRequestHelper().enqueue(request);
                }
                break;

            default:
                // Any other request code is logged and handed to the base fragment.
                Log.d(TAG, "Got unexpected permission result: " + requestCode);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The roadside card is hidden whatever the result. RESULT_OK stores the setting as true
        // and shows a confirmation dialog, RESULT_CANCELED stores false, and any other result code
        // stores nothing.
        switch (requestCode) {
            case REQUEST_CODE_ALLSTATE_TOS:
                roadsideAssistanceCardPresenter.setVisibility(View.GONE);
                final StorageHelper storageHelper = new StorageHelper(getContext(), App.getMojioClient(), App.getGson());
                if (resultCode == Activity.RESULT_OK) {
                    trackEvent(Event.SETTINGS_ROADSIDE_ASSISTANCE_TAP_TOS_ACCEPTED);
                    storageHelper.updateAllstateSetting(true);
                    final AlertDialogFragment dialog = new AlertDialogFragment.Builder(getContext())
                            .title(R.string.tos_allstate_roadside_assistance_accepted_title)
                            .message(R.string.tos_allstate_roadside_assistance_accepted_message)
                            .positiveButton(R.string.close).build();
                    getDialogHelper().show(dialog);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    trackEvent(Event.SETTINGS_ROADSIDE_ASSISTANCE_TAP_TOS_DECLINED);
                    storageHelper.updateAllstateSetting(false);
                }
                break;

            // A RESULT_OK reported by the add-contacts dialog opens the SOS section of settings;
            // any other result does nothing.
            case REQUEST_CODE_SETTINGS_SOS:
                if (resultCode == Activity.RESULT_OK) {
                    startActivity(SettingsActivity.newSosIntent(getActivity()));
                }
                break;

            case REQUEST_CODE_SEND_SOS:
                if (resultCode == Activity.RESULT_OK) {
                    // Progress is shown before sending. SendSosCallback dismisses it on success
                    // and hands other outcomes to onSendSosRequestFailure or showError. With no
                    // selected vehicle an empty id is sent.
                    getDialogHelper().showProgress(R.string.sending);
                    App.getMojioClient().services().sendSos(selectedVehicle != null ? selectedVehicle.getId() : "")
                            .enqueue(new SendSosCallback(this));
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public Screen getScreen() {
        return Screen.HOME;
    }

    /**
     * Asks the base fragment to check connectivity each time this screen resumes.
     */
    @Override
    protected boolean checkInternetOnResume() {
        return true;
    }

    /* LastTrip CardPresenter overrides */

    @Override
    public void onTripDetailsClicked(Trip trip) {
        // The tap is tracked even when no vehicle is selected, but navigation needs the vehicle
        // id, so nothing opens without one.
        trackEvent(Event.HOME_TAP_TRIP_DETAILS);
        if (selectedVehicle != null) {
            startActivity(TripDetailActivity.newIntent(getContext(), trip.getId(), selectedVehicle.getId(), null));
        }
    }

    /* Map CardPresenter overrides */

    @Override
    public void onMapClicked() {
        trackEvent(Event.HOME_TAP_MAP);

        // Every value is null when no vehicle is selected, which yields VEHICLE mode below.
        String vehicleId = selectedVehicle == null ? null : selectedVehicle.getId();
        String currentTripId = selectedVehicle == null ? null : selectedVehicle.getCurrentTrip();
        boolean hasCurrentTrip = currentTripId != null;
        VehicleState vehicleState = selectedVehicle == null ? null : VehicleState.fromVehicle(getContext(), selectedVehicle);

        // The full-screen map follows the route only when a trip is in progress and the vehicle is
        // not OFFLINE. Example: a current trip with state DRIVING_BUT_OFFLINE still gives ROUTE,
        // because only OFFLINE is excluded; the same trip with state OFFLINE gives VEHICLE.
        MapConfiguration.AutoCameraMode mode = MapConfiguration.AutoCameraMode.VEHICLE;
        if (hasCurrentTrip && vehicleState != VehicleState.OFFLINE) {
            mode = MapConfiguration.AutoCameraMode.ROUTE;
        }
        // The card's map configuration is edited into one that is unlocked, shows the user and
        // uses the chosen camera mode, so the map activity opens interactive.
        MapConfiguration mapConfig = mapPresenter.getMapConfig().edit()
                .locked(false)
                .showingUser(true)
                .cameraMode(mode)
                .build();

        // Passes the user location last set on the card and whether the host manages several
        // vehicles; the vehicle and trip ids may be null here.
        final Intent intent = MapActivity.newIntent(
                getContext(), vehicleId, null, currentTripId, mapConfig,
                mapPresenter.getUserLocation(), true, getHomeActivity().isMultiVehicle());
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Any view registered with this fragment as its plain click listener opens the map.
        onMapClicked();
    }

    /* Car Status CardPresenter overrides */
    @Override
    public void onFuelClicked() {
        // Each status tile opens its own detail screen for the selected vehicle; the tap is
        // tracked even when there is no vehicle to open.
        trackEvent(Event.HOME_TAP_FUEL);
        if (selectedVehicle != null) {
            startActivity(CarStatusDetailActivity.newFuelDetailIntent(getContext(), selectedVehicle.getId()));
        }
    }

    @Override
    public void onBatteryClicked() {
        trackEvent(Event.HOME_TAP_BATTERY);
        if (selectedVehicle != null) {
            startActivity(CarStatusDetailActivity.newBatteryDetailIntent(getContext(), selectedVehicle.getId()));
        }
    }

    @Override
    public void onIssuesClicked() {
        trackEvent(Event.HOME_TAP_DTC);
        if (selectedVehicle != null) {
            startActivity(CarStatusDetailActivity.newDtcListIntent(getContext(), selectedVehicle.getId()));
        }
    }

    /* Wifi CardPresenter overrides */

    @Override
    public void onWifiClicked(Mojio mojio, String vehicleId) {
        // The presenter must pass a non-null Mojio here, since its id is read directly; the Mojio
        // itself comes from mojioLoaderCallback.
        trackEvent(Event.HOME_TAP_WIFI);
        final Intent intent = SettingsActivity.newWifiIntent(getActivity(), mojio.getId(), vehicleId);
        startActivity(intent);
    }

    /* Trip History Card Presenter overrides */

    @Override
    public void onTripHistoryClicked() {
        // The trip list and car overview screens receive the whole Vehicle rather than just its
        // id.
        trackEvent(Event.HOME_TAP_ALL_TRIPS);
        if (selectedVehicle != null) {
            final Intent intent = TripListActivity.newIntent(getContext(), selectedVehicle);
            startActivity(intent);
        }
    }

    @Override
    public void onCarOverviewClicked() {
        trackEvent(Event.HOME_TAP_CAR_OVERVIEW);
        if (selectedVehicle != null) {
            final Intent intent = CarStatusActivity.newIntent(getContext(), selectedVehicle);
            startActivity(intent);
        }
    }

    /* Roadside Assistance Card Presenter overrides */

    @Override
    public void onRoadsideAssistanceCardClicked(boolean tosClicked) {
        // tosClicked true means the learn-more action, which opens the terms screen for a result
        // handled in onActivityResult; false means close, which stores the setting as false and
        // hides the card at once.
        trackEvent(tosClicked ? Event.HOME_TAP_ROADSIDE_ASSISTANCE_LEARN_MORE : Event.HOME_TAP_ROADSIDE_ASSISTANCE_CLOSE);

        if (tosClicked) {
            startActivityForResult(TermsActivity.newIntentForAllstate(getActivity()), REQUEST_CODE_ALLSTATE_TOS);
        } else {
            new StorageHelper(getContext(), App.getMojioClient(), App.getGson()).updateAllstateSetting(false);
            roadsideAssistanceCardPresenter.setVisibility(View.GONE);
        }
    }

    /* SOS Card Presenter overrides */

    @Override
    public void onAddContactsClicked() {
        trackEvent(Event.HOME_TAP_SOS);

        // The dialog targets this fragment with REQUEST_CODE_SETTINGS_SOS, so its button result
        // comes back through onActivityResult.
        new AlertDialogFragment.Builder(getContext())
                .title(R.string.sos_emergency_title)
                .message(R.string.sos_emergency_message)
                .positiveButton(R.string.sos_dialog_go_to_settings)
                .negativeButton(R.string.sos_dialog_later)
                .target(this, REQUEST_CODE_SETTINGS_SOS)
                .show(getFragmentManager(), TAG_DIALOG_SOS);
    }

    @Override
    public void onSendSosClicked() {
        trackEvent(Event.HOME_TAP_SEND_SOS);

        // Sending happens only after confirmation: the dialog's result returns to onActivityResult
        // under REQUEST_CODE_SEND_SOS.
        new AlertDialogFragment.Builder(getContext())
                .title(R.string.sos_send)
                .message(R.string.sos_send_sos_message)
                .positiveButton(R.string.sos_dialog_send_now)
                .negativeButton(R.string.sos_dialog_later)
                .target(this, REQUEST_CODE_SEND_SOS)
                .show(getFragmentManager(), TAG_DIALOG_SOS);
    }

    @Override
    public void onRetryRequest() {
        // After the base retry, the host activity retries its own request; getHomeActivity returns
        // null once the fragment is detached, hence the check.
        super.onRetryRequest();

        HomeActivity activity = getHomeActivity();
        if (activity != null) {
            activity.retryRequest();
        }
    }

    @Override
    public void onGoogleApiClientConnected(GoogleApiClient googleApiClient) {
        // Reached when the connect started in onResume completes; the listener is removed again in
        // onPause.
        updateUserLocation();
    }

    @Override
    public void onGcmRegistrationSuccess() {
        // Observers are set up again only when an id existed at resume and registration stored a
        // different one; a null id at resume never triggers it.
        if (gcmTokenId != null && !TextUtils.equals(gcmTokenId, Preference.GCM_INSTANCE_ID.getValue(getContext()))) {
            App.getObserverManager().setupObservers();
        }
    }

    @Override
    public void onGcmRegistrationFailure() {
    }

    /**
     * Entry point for vehicle data from the host activity. The previous vehicle's id and current
     * trip are captured before selectedVehicle is overwritten, because every change check below
     * depends on them.
     */
    public void onSelectedVehicleUpdated(@NonNull DecoratedVehicle decoratedVehicle) {
        final Context context = getContext();
        final Vehicle vehicle = decoratedVehicle.getVehicle();

        Vehicle oldVehicle = selectedVehicle;
        Log.v(TAG, "onSelectedVehicleUpdated(" + vehicle.getId() + ")");
        String oldVehicleId = oldVehicle == null ? null : oldVehicle.getId();
        String oldTripId = oldVehicle == null ? null : oldVehicle.getCurrentTrip();
        selectedVehicle = vehicle;

        // vehicleChanged is true on the first call and whenever the id differs.
        // vehicleStateChanged is also forced true whenever the new state is OFFLINE or
        // DRIVING_BUT_OFFLINE. Example: an old OFFLINE vehicle updated to an OFFLINE vehicle still
        // counts as changed, so offline vehicles refresh on every update.
        final boolean vehicleChanged = oldVehicleId == null || !oldVehicleId.equals(vehicle.getId());
        final boolean vehicleStateChanged = oldVehicle == null
                || VehicleState.fromVehicle(context, oldVehicle) != VehicleState.fromVehicle(context, vehicle)
                || VehicleState.fromVehicle(context, vehicle) == VehicleState.DRIVING_BUT_OFFLINE
                || VehicleState.fromVehicle(context, vehicle) == VehicleState.OFFLINE;

        if (vehicleChanged) {
            // Clears the last-trip card before the presenters receive the new vehicle, so the
            // previous vehicle's trip is not shown while the new one loads.
            lastTripPresenter.setTrip(null, false, tripHistoryCardPresenter.isTripHistoryVisible());
        }

        statusCardPresenter.setData(selectedVehicle);
        mapPresenter.setVehicle(decoratedVehicle);
        lastTripPresenter.setVehicle(selectedVehicle, tripHistoryCardPresenter.isTripHistoryVisible());
        lastUpdatePresenter.setVehicle(selectedVehicle);
        drivingStatusCardPresenter.setVehicle(selectedVehicle);
        carOverviewCardPresenter.setVehicle(selectedVehicle);

        // Reads the cached count for the new vehicle, defaulting to 0; onTripCountUpdated writes
        // it back and restarts the last-trip loader.
        int tripCount = 0;
        if (selectedVehicle != null) {
            tripCount = DualKeyPreference.TRIP_COUNT.getIntValue(getContext(), vehicle.getId(), 0);
        }
        onTripCountUpdated(tripCount);

        // Restart the current trip loader when the vehicle or its current trip has changed.
        String newTripId = selectedVehicle.getCurrentTrip();
        // TextUtils.equals treats two nulls as equal, so going from no trip to no trip is not a
        // change. The state machine is reset before the restart so the new trip's database and
        // server results are tracked from a clean state.
        boolean tripChanged = !TextUtils.equals(newTripId, oldTripId);
        if (vehicleChanged || tripChanged) {
            Log.i(TAG, "Trip changed from " + oldTripId + " to " + newTripId + ", restarting loader...");

            lastTripStateMachine.reset();
            getLoaderManager().restartLoader(LOADER_ID_CURRENT_TRIP, null, tripLoaderCallbacks);
        }

        // Get the full trip polyline from the server.
        if (newTripId != null) {
            // Requested on every update while a trip exists, not only when it changes;
            // GetPolylineCallback keeps the trip id so onPolylineLoaded can reject a result for a
            // trip that is no longer current.
            App.getMojioClient().rest().getTripPolyline(selectedVehicle.getId(), newTripId)
                    .enqueue(new PolylineDataPersistingCallback(newTripId, new GetPolylineCallback(this, newTripId)));
        }

        // Refresh the vehicle data when it has changed, its trip or state has changed, or it was flagged as dirty.
        final boolean vehicleDirty = DualKeyPreference.DIRTY_VEHICLE.getBooleanValue(getContext(), vehicle.getId(), false);
        // Any one of four conditions triggers the reload. Example: same vehicle, same trip, the
        // same online state and the dirty flag false gives no reload; the dirty flag alone
        // triggers exactly one reload, because it is cleared right below.
        final boolean requestDone = vehicleChanged || tripChanged || vehicleDirty || vehicleStateChanged;
        if (selectedVehicle != null && requestDone) {
            DualKeyPreference.DIRTY_VEHICLE.setValue(getContext(), vehicle.getId(), false); // set not dirty before list response
            // Restarting these loaders makes their factories read the new selectedVehicle;
            // initLoader would keep the old vehicle's loader.
            getLoaderManager().restartLoader(LOADER_ID_LAST_TRIP, null, lastTripLoaderCallbacks);

            // Restart mojio loader when the selected vehicle changes to make sure we have an up to
            // date mojio.
            getLoaderManager().restartLoader(LOADER_ID_MOJIO, null, mojioLoaderCallback);

            // VIN details only feed analytics through GetVinDetailsCallback; both requests are
            // handed to the request helper in a single enqueue call.
            final Request<VinDetails> getVinDetailsRequest = new Request<>(App.getMojioClient().rest().getVehicleVinDetails(vehicle.getId()), DataPersistingCallback.wrap(new GetVinDetailsCallback(this)));
            final String vehicleId = vehicle.getId();
            Query tripQuery = new Query()
                    .includeCount(true)
                    .orderBy(Order.descending("EndTimestamp"));
            // Same trips query as after the permission answer: newest end time first with the
            // total count, and a delete selection on this vehicle's trips.
            final Request<ListResponse<Trip>> getTripsRequest = new Request<>(
                    App.getMojioClient().rest().getVehicleTrips(vehicleId, tripQuery),
                    DataPersistingCallback.wrap(new TripsCallback(this)).withDelete(
                            Selection.equals("VehicleId", vehicleId), Trip.class));
            getRequestHelper().enqueue(getVinDetailsRequest, getTripsRequest);
        }
    }

    /**
     * Gives the map every vehicle except the selected one. When no vehicle is selected yet, or the
     * list is null, the map receives an empty list.
     */
    public void setVehicles(List<DecoratedVehicle> vehicles) {
        List<DecoratedVehicle> otherVehicles = new ArrayList<>();

        if (vehicles != null) {
            for (DecoratedVehicle vehicle : vehicles) {
                if (selectedVehicle != null && !TextUtils.equals(selectedVehicle.getId(), vehicle.getVehicle().getId())) {
                    otherVehicles.add(vehicle);
                }
            }
        }
        mapPresenter.setVehicles(otherVehicles);
    }

    /**
     * Stores the count per vehicle only when both the count and the vehicle are known, but always
     * restarts the last-trip loader and refreshes both trip cards; a null count still reaches the
     * trip-history presenter.
     */
    public void onTripCountUpdated(Integer tripCount) {
        if (tripCount != null && selectedVehicle != null) {
            DualKeyPreference.TRIP_COUNT.setValue(getContext(), selectedVehicle.getId(), tripCount.intValue());
        }
        getLoaderManager().restartLoader(LOADER_ID_LAST_TRIP, null, lastTripLoaderCallbacks);
        tripHistoryCardPresenter.setTripCount(tripCount);
        lastTripPresenter.updateCardVisibility(tripHistoryCardPresenter.isTripHistoryVisible());
    }

    /**
     * Casts without a check, so the fragment must be hosted by HomeActivity; getActivity returns
     * null while the fragment is detached.
     */
    private HomeActivity getHomeActivity() {
        return (HomeActivity) getActivity();
    }

    /**
     * A non-null trip that SanityUtils.isTrue does not report as completed switches the camera to
     * ROUTE unless the vehicle is OFFLINE. A null trip or a completed one keeps VEHICLE; the map
     * and driving-status card receive the trip either way.
     */
    private void onTripLoaded(Trip trip) {
        MapConfiguration.AutoCameraMode mode = MapConfiguration.AutoCameraMode.VEHICLE;
        if (trip != null && !SanityUtils.isTrue(trip.getCompleted())) {
            Context context = getContext();
            VehicleState vehicleState = selectedVehicle == null || context == null ? null : VehicleState.fromVehicle(context, selectedVehicle);
            if (vehicleState == VehicleState.OFFLINE) {
                mode = MapConfiguration.AutoCameraMode.VEHICLE;
            } else {
                mode = MapConfiguration.AutoCameraMode.ROUTE;
            }
        }
        mapPresenter.setTrip(trip);
        mapPresenter.setCameraMode(mode, false);
        drivingStatusCardPresenter.setTrip(trip);
    }

    /**
     * Called from both the polyline loader and the network callback. Example: a polyline fetched
     * for trip A that arrives after the vehicle moved to trip B passes null to the map instead of
     * A's route.
     */
    private void onPolylineLoaded(Polyline polyline, String tripId) {
        // Make sure the loaded polyline data is for the currently selected trip
        mapPresenter.setPolyline(selectedVehicle == null || !TextUtils.equals(selectedVehicle.getCurrentTrip(), tripId)
                ? null : polyline);
    }

    /**
     * finishedLoading comes from lastTripStateMachine.isDataFullySynced(), so the card learns when
     * both sources have reported.
     */
    private void onLastTripUpdated(Trip trip, boolean finishedLoading) {
        lastTripPresenter.setTrip(trip, finishedLoading, tripHistoryCardPresenter.isTripHistoryVisible());
    }

    private void onLocationPermissionUpdated() {
        mapPresenter.onLocationPermissionUpdated();
    }

    /**
     * Does nothing when no last location is known, leaving the map's previous user location in
     * place.
     */
    private void updateUserLocation() {
        Location userLocation = App.getGoogleApiClientHelper().getLastUserLocation();
        if (userLocation != null) {
            mapPresenter.setUserLocation(userLocation);
        }
    }

    /**
     * Called by both the storage loader and the server callback, each after recording its own
     * result in allStateSyncState; until the machine reports full sync the card's visibility is
     * left untouched.
     */
    private void onRoadsideAssistanceStateLoaded(boolean success) {
        // Once the setting is fully synced, show the card only when no setting has been stored.
        if (allStateSyncState.isDataFullySynced()) {
            if (!success) {
                roadsideAssistanceCardPresenter.setVisibility(View.VISIBLE);
            } else {
                roadsideAssistanceCardPresenter.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only 400 and 404 responses are parsed for a readable reason; any other code goes straight to
     * showError with that code.
     */
    private void onSendSosRequestFailure(Response<Void> response) {
        if (response.code() != HttpURLConnection.HTTP_BAD_REQUEST && response.code() != HttpURLConnection.HTTP_NOT_FOUND) {
            // Treat all other responses not relating to a bad request as a generic unexpected error.
            getDialogHelper().showError(true, response.code());
        } else {
            // Treat as a bad request - attempt to parse the server's response.
            try {
                // An IOException while reading the error body falls to the outer catch and shows
                // the generic error.
                final String json = response.errorBody().string();
                String error;

                try {
                    // First try to parse the payload as a MessageResponse.
                    final MessageResponse messageResponse = App.getGson().fromJson(json, MessageResponse.class);
                    if (messageResponse != null && messageResponse.getMessage() != null) {
                        error = messageResponse.getMessage();
                    } else {
                        // Throwing here forces the fallback parse when the JSON was valid but
                        // carried no message field.
                        throw new JsonSyntaxException("Could not parse response into a MessageResponse object");
                    }
                } catch (JsonSyntaxException ignore) {
                    // Fall back to parsing the payload as a SosErrorResponse.
                    final SosErrorResponse sosErrorResponse = App.getGson().fromJson(json, SosErrorResponse.class);
                    // A JsonSyntaxException from this second parse is not caught by the inner
                    // catch block, so it reaches the outer one and shows the generic error.
                    error = sosErrorResponse == null ? null : sosErrorResponse.getError();
                }

                // Attempt to resolve the error to a known error using the ModelStateError enum.
                final ModelStateError modelStateError = error == null ? null : ModelStateError.fromError(error);
                // Only errors that ModelStateError resolves get a specific message; a null error
                // string skips the lookup entirely.
                if (modelStateError == null) {
                    // Could not resolve the error - treat as a generic unexpected error.
                    getDialogHelper().showError(true, response.code());
                } else {
                    // The progress shown while sending is dismissed before the detailed dialog
                    // appears.
                    getDialogHelper().dismissProgress();

                    // Show a detailed error message dialog to the user.
                    final AlertDialogFragment f = new AlertDialogFragment.Builder(getContext())
                            .title(R.string.dialog_title_network_error)
                            .message(getString(modelStateError.getResId()))
                            .positiveButton(R.string.ok).build();
                    f.show(getFragmentManager(), AlertDialogFragment.class.getSimpleName());
                }
            } catch (IOException | JsonSyntaxException e) {
                // Could not parse the response - treat as a generic unexpected error.
                getDialogHelper().showError(true, response.code());
            }
        }
    }

    /**
     * Loads the vehicle's current trip by id. The id is read when the loader is created, which is
     * why onSelectedVehicleUpdated restarts it when the trip changes; a null id is passed on as
     * is.
     */
    private final LoaderManager.LoaderCallbacks<Trip> tripLoaderCallbacks = new LoaderManager.LoaderCallbacks<Trip>() {

        @Override
        public Loader<Trip> onCreateLoader(int id, Bundle args) {
            return new EntityLoader<>(getContext(), Trip.class, selectedVehicle == null ? null : selectedVehicle.getCurrentTrip());
        }

        @Override
        public void onLoadFinished(Loader<Trip> loader, Trip trip) {
            onTripLoaded(trip);
        }

        @Override
        public void onLoaderReset(Loader<Trip> loader) {
        }
    };

    /**
     * Loads the most recent trip for the selected vehicle, using an empty id when none is
     * selected.
     */
    private final LoaderManager.LoaderCallbacks<Trip> lastTripLoaderCallbacks = new LoaderManager.LoaderCallbacks<Trip>() {

        @Override
        public Loader<Trip> onCreateLoader(int id, Bundle args) {
            return new LastTripLoader(getContext(), selectedVehicle == null ? "" : selectedVehicle.getId());
        }

        @Override
        public void onLoadFinished(Loader<Trip> loader, Trip trip) {
            // Drops a trip belonging to another vehicle, which a loader created before the
            // selection changed can still deliver. A null trip is accepted and reports that the
            // database holds nothing.
            if (trip == null || trip.getVehicleId().equals(selectedVehicle == null ? null : selectedVehicle.getId())) {
                lastTripStateMachine.loadedFromDatabase(trip != null);
                boolean isDataFullySynced = lastTripStateMachine.isDataFullySynced();
                onLastTripUpdated(trip, isDataFullySynced);
            }
        }

        @Override
        public void onLoaderReset(Loader<Trip> loader) {
        }
    };

    /**
     * Looks up the Mojio attached to the selected vehicle, using an empty id when there is none;
     * the wifi card receives whatever comes back, including null.
     */
    private final LoaderManager.LoaderCallbacks<Mojio> mojioLoaderCallback = new LoaderManager.LoaderCallbacks<Mojio>() {

        @Override
        public Loader<Mojio> onCreateLoader(int id, Bundle args) {
            String mojioId = selectedVehicle == null ? null : selectedVehicle.getMojioId();
            return new EntityLoader<>(getContext(), Mojio.class, mojioId == null ? "" : mojioId);
        }

        @Override
        public void onLoadFinished(Loader<Mojio> loader, Mojio mojio) {
            wifiCardPresenter.setMojio(mojio, selectedVehicle == null ? null : selectedVehicle.getId());
        }

        @Override
        public void onLoaderReset(Loader<Mojio> loader) {

        }
    };

    /**
     * The tripId field is captured at creation time, so the result is matched against the trip it
     * was loaded for rather than the current one.
     */
    private LoaderManager.LoaderCallbacks<TripPolyline> polylineLoaderCallbacks = new LoaderManager.LoaderCallbacks<TripPolyline>() {
        private String tripId;

        @Override
        public Loader<TripPolyline> onCreateLoader(int id, Bundle args) {
            tripId = selectedVehicle == null ? null : selectedVehicle.getCurrentTrip();
            return new EntityLoader<>(getContext(), TripPolyline.class, tripId == null ? "" : tripId);
        }

        @Override
        public void onLoadFinished(Loader<TripPolyline> loader, TripPolyline polyline) {
            // Destroying the loader after its first result makes each restart in onResume a
            // one-shot read of the cache.
            getLoaderManager().destroyLoader(LOADER_ID_POLYLINE);
            onPolylineLoaded(polyline, tripId);
        }

        @Override
        public void onLoaderReset(Loader<TripPolyline> loader) {

        }
    };

    /**
     * Reads the cached storage entity under the same key the server request uses; a null entity
     * counts as no stored setting.
     */
    private final LoaderManager.LoaderCallbacks<Storage> allstateSettingLoaderCallback = new LoaderManager.LoaderCallbacks<Storage>() {
        @Override
        public Loader<Storage> onCreateLoader(int id, Bundle args) {
            return new EntityLoader<>(getContext(), Storage.class, "Motion.TMUS.AllState.1");
        }

        @Override
        public void onLoadFinished(Loader<Storage> loader, Storage storage) {
            allStateSyncState.loadedFromDatabase(storage != null);
            onRoadsideAssistanceStateLoaded(storage != null);
        }

        @Override
        public void onLoaderReset(Loader<Storage> loader) {

        }
    };

    /**
     * A non-null list enables sending when it has at least one contact; a null result leaves the
     * card as it was.
     */
    private final LoaderManager.LoaderCallbacks<List<SosContact>> contactsLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<SosContact>>() {

        @Override
        public Loader<List<SosContact>> onCreateLoader(int id, Bundle args) {
            return new ListLoader<>(getContext(), SosContact.class);
        }

        @Override
        public void onLoadFinished(Loader<List<SosContact>> loader, List<SosContact> data) {
            if (data != null) {
                sosCardPresenter.setSendSos(!data.isEmpty());
            }
        }

        @Override
        public void onLoaderReset(Loader<List<SosContact>> loader) {

        }
    };

    /**
     * Holds the fragment through a WeakReference so a slow request does not keep a destroyed
     * fragment alive; a collected parent drops the result. Only successful responses reach
     * onPolylineLoaded, HTTP errors are ignored, and transport failures show an error.
     */
    private static class GetPolylineCallback implements Callback<Polyline> {
        private WeakReference<HomeFragment> parentRef;
        private String tripId;

        GetPolylineCallback(HomeFragment parent, String tripId) {
            this.parentRef = new WeakReference<>(parent);
            this.tripId = tripId;
        }

        @Override
        public void onResponse(Call<Polyline> call, Response<Polyline> response) {
            if (response.isSuccessful()) {
                HomeFragment parent = parentRef.get();
                if (parent != null) {
                    parent.onPolylineLoaded(response.body(), tripId);
                }
            }
        }

        @Override
        public void onFailure(Call<Polyline> call, Throwable t) {
            HomeFragment parent = parentRef.get();
            if (parent != null) {
                Log.e(TAG, "Error getting polyline", t);
                parent.getDialogHelper().showError();
            }
        }
    }

    /**
     * Success dismisses the progress and shows a short snackbar; an HTTP error goes to
     * onSendSosRequestFailure; a transport failure calls showError with a flag telling whether it
     * was a socket timeout.
     */
    private static class SendSosCallback implements Callback<Void> {
        private WeakReference<HomeFragment> parentRef;

        SendSosCallback(HomeFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            HomeFragment parent = parentRef.get();
            if (parent != null) {
                if (response.isSuccessful()) {
                    parent.getDialogHelper().dismissProgress();
                    final String message = parent.getString(R.string.sos_sent);
                    ThemedSnackbar.DEFAULT.make(parent.getView(), message, Snackbar.LENGTH_SHORT).show();
                } else {
                    parent.onSendSosRequestFailure(response);
                }
            }
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            HomeFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Counts recalls and service bulletins for analytics only, treating a null body or a null list
     * as 0; failures are ignored.
     */
    private static class GetVinDetailsCallback implements Callback<VinDetails> {
        private WeakReference<HomeFragment> parentRef;

        GetVinDetailsCallback(HomeFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<VinDetails> call, Response<VinDetails> response) {
            HomeFragment parent = parentRef.get();
            if (parent != null && response.isSuccessful()) {
                VinDetails vinDetails = response.body();
                int recallCount = vinDetails != null && vinDetails.getRecalls() != null ? vinDetails.getRecalls().size() : 0;
                int bulletinCount = vinDetails != null && vinDetails.getServiceBulletins() != null ? vinDetails.getServiceBulletins().size() : 0;
                Event.identifyActiveVehicleRecallsAndBulletins(parent.getContext(), recallCount, bulletinCount);
            }
        }

        @Override
        public void onFailure(Call<VinDetails> call, Throwable t) {
        }
    }

    /**
     * A 404 is treated like a successful empty value, since both mean no setting is stored, which
     * shows the card once synced; a non-empty body hides it. Other codes and transport failures
     * are not reported to allStateSyncState.
     */
    private static class GetRoadsideAssistanceStorageCallback implements Callback<String> {
        private WeakReference<HomeFragment> parentRef;

        GetRoadsideAssistanceStorageCallback(HomeFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            HomeFragment parent = parentRef.get();
            if (parent != null && (response.isSuccessful() || response.code() == 404)) {
                String value = response.isSuccessful() ? response.body() : null;
                parent.allStateSyncState.loadedFromServer(!TextUtils.isEmpty(value));
                parent.onRoadsideAssistanceStateLoaded(!TextUtils.isEmpty(value));
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
        }
    }

    /**
     * Results are applied only while the fragment is resumed, because updating the trip count
     * restarts a loader and writes preferences through the fragment's context.
     */
    private static class TripsCallback implements Callback<ListResponse<Trip>> {
        private WeakReference<HomeFragment> parentRef;

        TripsCallback(HomeFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<ListResponse<Trip>> call, Response<ListResponse<Trip>> response) {
            if (response != null && response.isSuccessful()) {
                HomeFragment parent = parentRef.get();
                if (parent != null && parent.isResumed()) {
                    Integer totalTrips = response.body().getTotalCount(); // may include live trip in progress
                    if (totalTrips != null && response.body().getData() != null) {
                        List<Trip> tripList = response.body().getData();
                        if (tripList.size() > 0) {
                            Event.identifyActiveVehicleTrips(parent.getContext(), tripList.get(0), totalTrips);
                        }
                        // subtract out in-progress trips from totalTrips
                        int inProgressTripCount = 0;
                        for (Trip trip : tripList) {
                            if (trip.getCompleted() != null && !trip.getCompleted()) {
                                inProgressTripCount++;
                            }
                        }
                        // Example: a total count of 12 with two trips on this page whose completed
                        // flag is false gives 10. Only trips in the returned page are inspected,
                        // and a null completed flag is not counted as in progress.
                        totalTrips -= inProgressTripCount;
                    }
                    // A null count is still passed on; it skips the cached-count write but still
                    // updates the cards and restarts the last-trip loader.
                    parent.onTripCountUpdated(totalTrips);
                    // a positive count means there is at least one completed trip
                    parent.lastTripStateMachine.loadedFromServer(totalTrips != null && totalTrips > 0);
                }
            } else {
                // A null or unsuccessful response is wrapped in an exception and routed through
                // onFailure.
                onFailure(call, UnexpectedServerErrorException.fromResponse(response));
            }
        }

        @Override
        public void onFailure(Call<ListResponse<Trip>> call, Throwable t) {
            // Only logs; the trip count and the sync state keep their previous values.
            HomeFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                Log.e(TAG, "Error getting trips", t);
            }
        }
    }
}
