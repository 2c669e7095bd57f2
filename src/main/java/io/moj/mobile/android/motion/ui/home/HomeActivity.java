/*
 * Hosts the main screen and picks which content it shows from loaded vehicle, device and storage
 * data. Four loaders start in onCreate: the vehicle/device map and the connection-status storage
 * entries both feed onVehiclesMojiosUpdated, which waits until both have arrived. It then chooses
 * the add-car, selector or normal mode and tells the attached fragments. A separate chain fills
 * the notification badge: the stored badge timestamp triggers a server count query, which falls
 * back to a local count loader when that query fails. onResume and onPause pair up service
 * binding, preference listening and dialog handling, while drawer, toolbar and vehicle-selector
 * events are routed back through this activity.
 */
package io.moj.mobile.android.motion.ui.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.Resource;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.response.DataResponse;
import io.moj.java.sdk.model.values.StorageEntry;
import io.moj.java.sdk.model.stream.ActivityObject;
import io.moj.java.sdk.utils.TimeUtils;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.StorageUpdateDataPersistingCallback;
import io.moj.mobile.android.motion.data.helper.StorageHelper;
import io.moj.mobile.android.motion.data.loader.CountLoader;
import io.moj.mobile.android.motion.data.loader.DecoratedVehicleMojioMapLoader;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.data.model.DecoratedVehicleMojioMap;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.data.model.UnconnectedVehicle;
import io.moj.mobile.android.motion.data.model.VehiclesStorage;
import io.moj.mobile.android.motion.service.connection.ConnectionService;
import io.moj.mobile.android.motion.service.connection.ConnectionServiceBinder;
import io.moj.mobile.android.motion.service.connection.state.BaseConnectionState;
import io.moj.mobile.android.motion.service.connection.state.ConnectionState;
import io.moj.mobile.android.motion.service.shared.NetworkErrorListener;
import io.moj.mobile.android.motion.ui.AuthenticatedActivity;
import io.moj.mobile.android.motion.ui.connection.ConnectionActivity;
import io.moj.mobile.android.motion.ui.notification.NotificationListActivity;
import io.moj.mobile.android.motion.ui.shared.DialogHelper;
import io.moj.mobile.android.motion.ui.shared.MultiVehicleSelector;
import io.moj.mobile.android.motion.util.ConnectingVehiclesUtils;
import io.moj.mobile.android.motion.util.DeviceUtils;
import io.moj.mobile.android.motion.util.IntentUtils;
import io.moj.mobile.android.motion.util.ShowOnMapUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;
import io.moj.mobile.android.motion.util.VehiclesStorageUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Activity used to control the primary content and navigation between the majority of the application's screens.
 */
public class HomeActivity extends AuthenticatedActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, NavigationFragment.OnNavigationListener,
        View.OnClickListener, DialogHelper.Listener, DrawerLayout.DrawerListener,
        MultiVehicleSelector.OnVehicleSelectedListener, NetworkErrorListener {
    /**
     * Used both as the log tag and as the key under which the connection-service listener is added
     * and later removed.
     */
    private static final String TAG = HomeActivity.class.getSimpleName();
    private static final String EXTRA_VEHICLE_ID = "EXTRA_VEHICLE_ID";
    private static final String EXTRA_FIRST_LOGIN = "EXTRA_FIRST_LOGIN";
    private static final String EXTRA_MODE = "EXTRA_MODE";
    /**
     * Bundle key carrying the badge timestamp from onGetBadgeCountFailure into the unseen-count
     * loader's onCreateLoader.
     */
    private static final String LOADER_ARG_SEEN_TIMESTAMP = "LOADER_ARG_SEEN_TIMESTAMP";
    /**
     * The five loader ids must stay distinct, because restartLoader and initLoader with the same
     * id would replace another loader's callbacks.
     */
    private static final int LOADER_ID_VEHICLES_MOJIOS = 0;
    private static final int LOADER_ID_UNSEEN_NOTIFICATION_COUNT = 1;
    private static final int LOADER_ID_NOTIFICATION_BADGE_TIMESTAMP = 2;
    private static final int LOADER_ID_CONNECTION_STATUS = 3;
    private static final int LOADER_ID_ACTIVITY_STREAMS = 4;
    private TextView countBadgeTextView;
    private View countBadgeContainer;
    /**
     * Remembers the last count so onCreateOptionsMenu can show it again after the menu views are
     * rebuilt.
     */
    private int badgeCount = 0;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private View fakeDropDownContainer;
    private TextView titleTextView;
    private View titleDropDownIcon;

    private DialogHelper dialogHelper;
    private ConnectionServiceBinder serviceBinder;
    private String currentUserId;
    private StorageHelper storageHelper;

    /**
     * Stays null until the first vehicle/device load finishes; onVehiclesMojiosUpdated does
     * nothing until both this and connectingMojios are set.
     */
    private DecoratedVehicleMojioMap vehicleMojioMap;
    /**
     * Maps a device id to its "connection-" storage entry and is rebuilt on every
     * connection-status load.
     */
    private Map<String, Storage> connectingMojios;
    /**
     * Starts empty rather than null so getVehicleCount can add its size before any load has
     * finished.
     */
    private List<UnconnectedVehicle> unconnectedVehicleList = new ArrayList<>();

    private static final int MODE_TBD = 0;
    private static final int MODE_NORMAL = 1;
    private static final int MODE_ADD_CAR = 2;
    private static final int MODE_SELECTOR = 3;
    /**
     * Starts at MODE_TBD so the first setMode call to any other mode adds that mode's fragments.
     */
    private int mode = MODE_TBD;

    private LoaderManager.LoaderCallbacks<DecoratedVehicleMojioMap> vehiclesMojiosLoaderCallbacks = new LoaderManager.LoaderCallbacks<DecoratedVehicleMojioMap>() {
        @Override
        public Loader<DecoratedVehicleMojioMap> onCreateLoader(int id, Bundle args) {
            return new DecoratedVehicleMojioMapLoader(HomeActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<DecoratedVehicleMojioMap> loader, DecoratedVehicleMojioMap data) {
            // Storing the map first is required because onVehiclesMojiosUpdated and
            // refreshVehicleStorageData both read the field rather than taking it as a parameter.
            vehicleMojioMap = data;
            onVehiclesMojiosUpdated();
            refreshVehicleStorageData();
        }

        @Override
        public void onLoaderReset(Loader<DecoratedVehicleMojioMap> loader) {
            // no action necessary
        }
    };

    private LoaderManager.LoaderCallbacks<Integer> unseenNotificationCountLoaderCallbacks = new LoaderManager.LoaderCallbacks<Integer>() {
        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle args) {
            // args is null when this loader is started without a bundle, so the timestamp stays
            // null in that case.
            String timestamp = null;
            if (args != null) {
                timestamp = args.getString(LOADER_ARG_SEEN_TIMESTAMP);
            }
            // Counts locally stored activity objects whose Published value is greater than the
            // timestamp, and passes an empty string when no timestamp was given.
            return new CountLoader<>(HomeActivity.this, ActivityObject.class).withSelection(Selection.greaterThan("Published"), timestamp == null ? "" : timestamp);
        }

        @Override
        public void onLoadFinished(Loader<Integer> loader, Integer data) {
            // A null count is treated as zero, which hides the badge.
            setBadgeCount(data == null ? 0 : data);
        }

        @Override
        public void onLoaderReset(Loader<Integer> loader) {
            // no action necessary
        }
    };

    private LoaderManager.LoaderCallbacks<Storage> badgeTimestampLoaderCallbacks = new LoaderManager.LoaderCallbacks<Storage>() {
        @Override
        public Loader<Storage> onCreateLoader(int id, Bundle args) {
            // Reads the single Storage entity stored under the badge-timestamp key.
            return new EntityLoader<>(getBaseContext(), Storage.class, "MOTION_COUNT_BADGE_TIMESTAMP");
        }

        @Override
        public void onLoadFinished(Loader<Storage> loader, Storage data) {
            // The timestamp stays null when the entry is missing or has no value, and
            // onTimestampRetrieved then counts from the epoch.
            String timestamp = null;
            if (data != null && data.getValue() != null) {
                timestamp = data.getValue();
            }
            onTimestampRetrieved(timestamp);
        }

        @Override
        public void onLoaderReset(Loader<Storage> loader) {
            // no action necessary
        }
    };

    private final LoaderManager.LoaderCallbacks<List<Storage>> connectionStatusLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Storage>>() {
        @Override
        public Loader<List<Storage>> onCreateLoader(int id, Bundle args) {
            return new ListLoader<>(getBaseContext(), Storage.class);
        }

        @Override
        public void onLoadFinished(Loader<List<Storage>> loader, List<Storage> data) {
            // A null result leaves the previous connectingMojios in place, which keeps
            // onVehiclesMojiosUpdated blocked if no list has ever arrived.
            if (data != null) {
                // A fresh map is built each time so entries removed from storage drop out. If two
                // keys parse to the same device id, the later entry overwrites the earlier one.
                connectingMojios = new HashMap<>();
                for (Storage s : data) {
                    // Only entries whose key starts with "connection-" describe a connection in
                    // progress; every other storage key is ignored.
                    if (s.getKey().startsWith("connection-")) {
                        String mojioId = storageHelper.parseConnectionMojioId(s);
                        connectingMojios.put(mojioId, s);
                    }
                }
                // This also covers a connection-status load that lands after the vehicle load,
                // since either loader finishing can unblock the screen logic.
                onVehiclesMojiosUpdated();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Storage>> loader) {
            // no-op
        }
    };

    /**
     * The loader that retrieves all the activity stream events.
     */
    private final LoaderManager.LoaderCallbacks<List<ActivityObject>> activityStreamLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<ActivityObject>>() {
        @Override
        public Loader<List<ActivityObject>> onCreateLoader(int id, Bundle args) {
            return new ListLoader<>(getBaseContext(), ActivityObject.class);
        }

        @Override
        public void onLoadFinished(Loader<List<ActivityObject>> loader, List<ActivityObject> data) {
            // Any change in the stored activity stream restarts the timestamp loader, which runs
            // the whole badge count chain again.
            getSupportLoaderManager().restartLoader(LOADER_ID_NOTIFICATION_BADGE_TIMESTAMP, null, badgeTimestampLoaderCallbacks);
        }

        @Override
        public void onLoaderReset(Loader<List<ActivityObject>> loader) {
            // no-op
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected()");
            // The binder is kept so onServiceDisconnected can remove the same listener by its TAG
            // key.
            serviceBinder = (ConnectionServiceBinder) service;
            // The listener holds the activity only through a weak reference, so the bound service
            // does not keep a destroyed activity alive.
            serviceBinder.addListener(TAG, new ConnectionServiceListener(HomeActivity.this));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected()");
            serviceBinder.removeListener(TAG);
        }
    };

    /**
     * Each factory clears the back stack and records the start mode. MODE_TBD makes onCreate's
     * setMode a no-op, so no content is added until the loaders decide.
     */
    public static Intent newUnknownStateIntent(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent = IntentUtils.addClearBackstackFlags(intent);
        intent.putExtra(EXTRA_MODE, MODE_TBD);
        return intent;
    }

    /**
     * The vehicle id given here is written to the selected-vehicle preference in onCreate before
     * any loader runs.
     */
    public static Intent newNormalStateIntent(Context context, String vehicleId) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent = IntentUtils.addClearBackstackFlags(intent);
        intent.putExtra(EXTRA_VEHICLE_ID, vehicleId);
        intent.putExtra(EXTRA_MODE, MODE_NORMAL);
        return intent;
    }

    /**
     * isFirstLogin is read back by setMode when it builds the no-car fragment.
     */
    public static Intent newEmptyStateIntent(Context context, boolean isFirstLogin) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(EXTRA_FIRST_LOGIN, isFirstLogin);
        intent.putExtra(EXTRA_MODE, MODE_ADD_CAR);
        return IntentUtils.addClearBackstackFlags(intent);
    }

    public static Intent newSelectorStateIntent(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(EXTRA_MODE, MODE_SELECTOR);
        return IntentUtils.addClearBackstackFlags(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        setupActionBar();
        // A null title is set first, and onVehiclesMojiosUpdated replaces it once a vehicle or
        // mode is chosen.
        setScreenTitle(null, false);
        setupNavDrawer();

        String vehicleId = getIntent().getStringExtra(EXTRA_VEHICLE_ID);
        // The preference is overwritten only when the intent carries an id, so otherwise the
        // previously selected vehicle stays in effect.
        if (vehicleId != null) {
            Preference.SELECTED_VEHICLE.setValue(this, vehicleId);
        }

        dialogHelper = new DialogHelper(this, findViewById(R.id.coordinator), getSupportFragmentManager());
        storageHelper = new StorageHelper(this, App.getMojioClient(), App.getGson());

        // The mode from the intent is applied only on first creation, so a restored activity does
        // not add the mode's fragments a second time. When the extra is absent the mode defaults
        // to MODE_NORMAL.
        if (savedInstanceState == null) {
            Log.d(TAG, "onCreate(). mode: " + getIntent().getIntExtra(EXTRA_MODE, MODE_NORMAL));
            setMode(getIntent().getIntExtra(EXTRA_MODE, MODE_NORMAL));
        }

        // initLoader reuses existing loaders after a configuration change. The activity-stream
        // loader, once finished, restarts the timestamp loader that is also started here.
        getSupportLoaderManager().initLoader(LOADER_ID_VEHICLES_MOJIOS, null, vehiclesMojiosLoaderCallbacks);
        getSupportLoaderManager().initLoader(LOADER_ID_NOTIFICATION_BADGE_TIMESTAMP, null, badgeTimestampLoaderCallbacks);
        getSupportLoaderManager().initLoader(LOADER_ID_CONNECTION_STATUS, null, connectionStatusLoaderCallbacks);
        getSupportLoaderManager().initLoader(LOADER_ID_ACTIVITY_STREAMS, null, activityStreamLoaderCallbacks);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the drawer indicator match whether the drawer was left open
        // or closed.
        drawerToggle.syncState();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
        drawerToggle.syncState();
    }

    /**
     * Both vehicle and device listeners share the same polling period resource. retryRequest calls
     * this again to resubscribe.
     */
    void subscribeToUpdateService() {
        App.getUpdateServiceManager().attachVehicleListener(this,
                getResources().getInteger(R.integer.home_vehicle_polling_period_ms), true);
        App.getUpdateServiceManager().attachMojioListener(this,
                getResources().getInteger(R.integer.home_vehicle_polling_period_ms), true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Binding here and unbinding in onPause means connection updates reach the activity only
        // while it is in the foreground.
        ConnectionService.bind(this, serviceConnection);

        dialogHelper.onResume();
        if (!DeviceUtils.hasInternetConnection(this)) {
            // The error dialog is shown as soon as the activity resumes without connectivity.
            dialogHelper.showError(false, 2);
        }

        // This is registered again on each resume because onPause unregisters it.
        Preference.getPrefs(this)
                .registerOnSharedPreferenceChangeListener(this);

        // Restored fragments are re-pointed at this activity instance so their callbacks land on
        // the live activity.
        NavigationFragment navFragment =
                (NavigationFragment) getFragmentByTag(NavigationFragment.TAG);
        if (navFragment != null) {
            navFragment.setOnNavigationListener(this);
        }

        MultiVehicleSelector vehicleSelector =
                (MultiVehicleSelector) getFragmentByTag(MultiVehicleSelector.TAG);
        if (vehicleSelector != null) {
            vehicleSelector.setOnVehicleSelectedListener(this);
        }

        // Restarting rather than initialising forces a fresh vehicle/device load on every resume.
        getSupportLoaderManager()
                .restartLoader(LOADER_ID_VEHICLES_MOJIOS, null, vehiclesMojiosLoaderCallbacks);

        // The user id is captured here so onUserRetrieved can tell whether the server reports a
        // different user.
        currentUserId = Preference.PRIMARY_USER.getValue(this);
        // Fetches all of the user's storage and hands the response to a persisting callback set to
        // delete Storage entities; the badge-timestamp and connection-status loaders read Storage
        // entities.
        StorageHelper.getAllUserStorageCall(currentUserId).enqueue(new DataPersistingCallback<DataResponse<StorageEntry>>()
                .withDelete(Storage.class));

        subscribeToUpdateService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each call here undoes its counterpart in onResume.
        ConnectionService.unbind(this, serviceConnection);
        dialogHelper.onPause();
        Preference.getPrefs(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_home, menu);

        // The notifications item uses a custom action view, so clicks are routed to onClick
        // through the view rather than onOptionsItemSelected.
        View view = menu.findItem(R.id.menu_notifications).getActionView();
        view.setOnClickListener(this);
        countBadgeContainer = view.findViewById(R.id.container_count_badge);
        countBadgeTextView = (TextView) view.findViewById(R.id.txt_count_badge);

        // Reapplies the count that may have arrived before the badge views existed.
        setBadgeCount(badgeCount);

        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // fromKey returns null for keys it does not recognise, and those changes are ignored.
        Preference pref = Preference.fromKey(key);
        if (pref != null) {
            switch (pref) {
                case SELECTED_VEHICLE:
                    // Basically just re-run the logic for determining which vehicle to show
                    getSupportLoaderManager()
                            .restartLoader(LOADER_ID_VEHICLES_MOJIOS, null, vehiclesMojiosLoaderCallbacks);
                    break;
                default:
                    // no-op
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home button tap to open or close the drawer before normal
        // menu handling runs.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open, back closes the drawer instead of leaving the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onNavigation() {
        drawerLayout.closeDrawers();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_title:
            case R.id.img_drop_down:
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(MultiVehicleSelector.TAG);
                // A new selector is shown only if none is attached or the attached one is not
                // resumed, which stops taps from stacking several pickers.
                if (fragment == null || !fragment.isResumed()) {
                    MultiVehicleSelector picker = MultiVehicleSelector.newInstance();
                    picker.setOnVehicleSelectedListener(this);
                    picker.show(getSupportFragmentManager(), MultiVehicleSelector.TAG);
                }
                break;
            case R.id.btn_notifications:
                trackEvent(Event.HOME_TAP_NOTIFICATIONS);
                startActivity(NotificationListActivity.newIntent(this));
                break;
            default:
                // no-op
        }
    }

    @Override
    public void onCancelRequest() {
        // no-op
    }

    @Override
    public void onRetryRequest() {
        // no-op
    }

    @Override
    public void onVehicleSelected(String vehicleId) {
        // no-op
    }

    @Override
    public void onUnconnectedVehicleSelected(UnconnectedVehicle vehicle) {
        // An entry without a device id or status cannot be routed to any connection screen, so it
        // is ignored.
        if (vehicle == null || vehicle.getMojioId() == null || vehicle.getStatus() == null) {
            // Just a safety check, should never really occur.
            return;
        }

        // This is all dependent on the status
        String mojioId = vehicle.getMojioId();
        // isMojioAlreadyClaimed is passed on as the set-as-primary-user flag.
        boolean setAsPrimaryUser = vehicle.isMojioAlreadyClaimed();
        // Onboarding is true when no loaded vehicle has a location, which is what
        // connectedVehicleExists checks.
        boolean isOnboarding = !connectedVehicleExists();
        switch (vehicle.getStatus()) {
            case CONNECTING:
                startActivity(ConnectionActivity.newIntentForConnectionStarted(this, mojioId, isOnboarding, false, setAsPrimaryUser));
                break;
            case FAILED_TO_FIND_GPS:
            case FAILED_TO_FIND_DEVICE:
                // Both failure statuses open the failure screen; the last argument is true only
                // for FAILED_TO_FIND_DEVICE and false for FAILED_TO_FIND_GPS.
                startActivity(ConnectionActivity.newIntentForConnectionFailure(this, mojioId, isOnboarding, setAsPrimaryUser,
                        vehicle.getStatus() == UnconnectedVehicle.UnconnectedStatus.FAILED_TO_FIND_DEVICE));
                break;
            default:
                // no-op
        }
    }

    /**
     * Resubscribe to Mojio updates
     */
    public void retryRequest() {
        subscribeToUpdateService();
    }

    public boolean isMultiVehicle() {
        // For example, one loaded vehicle and one unconnected vehicle give a count of 2, which
        // makes this true.
        return getVehicleCount() > 1;
    }

    /**
     * Adds the loaded vehicles, or zero when the map or its list is null, to the unconnected
     * vehicles. For example, 2 loaded plus 1 unconnected gives 3.
     */
    public int getVehicleCount() {
        int total = 0;
        total += (vehicleMojioMap != null && vehicleMojioMap.getVehicles() != null) ?
                vehicleMojioMap.getVehicles().size() : 0;
        total += unconnectedVehicleList.size();
        return total;
    }

    private void setMode(int mode) {
        // Calling this with the current mode does nothing, so each mode's content and navigation
        // fragments are added only when the mode actually changes.
        if (this.mode != mode) {
            Log.d(TAG, "mode: " + mode);
            this.mode = mode;
            switch (mode) {
                case MODE_NORMAL:
                    // Normal mode leaves the toolbar to loadNormalHomeScreen, which sets it up
                    // after this call for the chosen vehicle.
                    addFragment(R.id.container_content, HomeFragment.newInstance(), false, false);
                    addFragment(R.id.container_nav, NavigationFragment.newInstance(true), false, false);
                    break;
                case MODE_ADD_CAR:
                    updateActionBar(false);
                    setScreenTitle(getString(R.string.toolbar_title_home), false);
                    // The no-car fragment receives the first-login flag from the launching intent,
                    // which is false if the extra is absent.
                    addFragment(R.id.container_content, HomeNoCarFragment
                            .newInstance(getIntent().getBooleanExtra(EXTRA_FIRST_LOGIN, false)), false, false);
                    addFragment(R.id.container_nav, NavigationFragment.newInstance(false), false, false);
                    break;
                case MODE_SELECTOR:
                    updateActionBar(false);
                    setScreenTitle(getString(R.string.toolbar_title_home), false);
                    addFragment(R.id.container_content, VehicleSelectorFragment.newInstance(), false, false);
                    addFragment(R.id.container_nav, NavigationFragment.newInstance(false), false, false);
                    break;
                default:
                    // no-op
            }
        }
    }

    @Override
    public void onUpdateError(Integer responseCode) {
        // A known response code is shown through the coded error path, while a null code falls
        // back to the generic error.
        if (responseCode != null) {
            dialogHelper.showError(false, responseCode);
        } else {
            dialogHelper.showError(null);
        }
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // These toolbar views make up the custom title with its dropdown, and updateActionBar
        // toggles them.
        fakeDropDownContainer = toolbar.findViewById(R.id.container_fake_toolbar);
        titleTextView = (TextView) toolbar.findViewById(R.id.txt_title);
        titleDropDownIcon = toolbar.findViewById(R.id.img_drop_down);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // Starts in single-vehicle form until loaded data shows more than one vehicle.
        updateActionBar(false);
    }

    private void updateActionBar(boolean isMultiVehicle) {
        // In multi-vehicle form the custom title and dropdown are shown and clickable, and the
        // default title is hidden. In single-vehicle form the reverse applies and the click
        // listeners are removed.
        fakeDropDownContainer.setVisibility(isMultiVehicle ? View.VISIBLE : View.GONE);

        titleTextView.setVisibility(isMultiVehicle ? View.VISIBLE : View.GONE);
        titleDropDownIcon.setVisibility(isMultiVehicle ? View.VISIBLE : View.GONE);

        titleTextView.setOnClickListener(isMultiVehicle ? this : null);
        titleDropDownIcon.setOnClickListener(isMultiVehicle ? this : null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(!isMultiVehicle);
        }
    }

    /**
     * The flag must match the last updateActionBar call; otherwise the text goes to the view that
     * is currently hidden.
     */
    private void setScreenTitle(String title, boolean isMultiVehicle) {
        if (isMultiVehicle) {
            titleTextView.setText(title);
        } else {
            setTitle(title);
        }
    }

    private void setupNavDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.layout_drawer);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.nav_content_description_drawer_open, R.string.nav_content_description_drawer_close);
        // The activity itself listens to the drawer, so drawer events also reach analytics and the
        // user sync.
        drawerLayout.addDrawerListener(this);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Passing a fixed offset of 0 keeps the toggle indicator in its closed form instead of
        // animating while the drawer slides.
        drawerToggle.onDrawerSlide(drawerView, 0);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Each drawer opening also refreshes the user from the server.
        trackEvent(Event.HOME_TAP_NAV_OPEN);
        syncUserData();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // no-op
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // no-op
    }

    private void onVehiclesMojiosUpdated() {
        // Both loaders call this, and whichever finishes first returns here until the other one's
        // data has arrived.
        if (vehicleMojioMap == null || connectingMojios == null) {
            // Need the connecting mojios first so that we can figure out what status our vehicles are in.
            return;
        }

        unconnectedVehicleList = ConnectingVehiclesUtils
                .getUnconnectedVehicles(this, vehicleMojioMap, connectingMojios, storageHelper);

        // With no loaded or unconnected vehicles the screen switches to add-car mode, and the
        // fragment updates further down are skipped.
        if (getVehicleCount() == 0) {
            setMode(MODE_ADD_CAR);
            return;
        }

        // Look up the currently selected vehicle
        String firstVehicleId = Preference.SELECTED_VEHICLE.getValue(this);
        // A stored id that matches no loaded vehicle is dropped so the fallback search runs
        // instead.
        if (firstVehicleId != null &&
                vehicleMojioMap != null && vehicleMojioMap.getVehicle(firstVehicleId) == null) {
            // This is an invalid vehicle id, so null it out.
            firstVehicleId = null;
        }
        DecoratedVehicle vehicleToShow = null;
        List<DecoratedVehicle> vehicles = vehicleMojioMap.getVehicles();
        for (DecoratedVehicle vehicle : vehicles) {
            Vehicle v = vehicle.getVehicle();
            // The selected vehicle is used only if it also has a location; a selected vehicle
            // without one falls through to findNextBestVehicle.
            if (v.getId().equals(firstVehicleId) && VehicleUtils.hasLocation(v)) {
                // This vehicle should be shown, all set
                vehicleToShow = vehicle;
                break;
            }
        }
        if (vehicleToShow == null) {
            // The selected vehicle is missing or has no location, so fall back to the
            // located vehicle with the most recent contact time.
            vehicleToShow = findNextBestVehicle(vehicles);
        }

        // This happens when vehicles exist but none has a location, or none with a location has a
        // non-null contact time above zero.
        if (vehicleToShow == null) {
            // No vehicles to be shown, get the user to make a decision.
            setMode(MODE_SELECTOR);
        } else {
            // Load the vehicle
            loadNormalHomeScreen(vehicleToShow);

            // Identify the active vehicle and mojio for analytics
            if (vehicleToShow.getVehicle() != null) {
                // Reports the shown vehicle and its device along with the vehicle and device
                // counts.
                Event.identifyActiveVehicleAndMojio(this, vehicleToShow.getVehicle(),
                        vehicleMojioMap.getMojioWithVehicleId(vehicleToShow.getVehicle().getId()), vehicles.size(), vehicleMojioMap.getMojios().size());
            }
        }

        // Every attached fragment is refreshed even after a mode change. A fragment added in this
        // pass may not be found by tag yet.
        HomeFragment homeFragment = (HomeFragment) getFragmentByTag(HomeFragment.TAG);
        if (homeFragment != null) {
            homeFragment.setVehicles(vehicles);
        }
        NavigationFragment navFragment = (NavigationFragment) getFragmentByTag(NavigationFragment.TAG);
        if (navFragment != null) {
            navFragment.onVehiclesMojiosUpdated(vehicleMojioMap);
        }
        VehicleSelectorFragment vehicleSelectorFragment = (VehicleSelectorFragment) getFragmentByTag(VehicleSelectorFragment.TAG);
        if (vehicleSelectorFragment != null) {
            vehicleSelectorFragment.onVehiclesMojiosUpdated(vehicleMojioMap, unconnectedVehicleList);
        }
    }

    private void loadNormalHomeScreen(DecoratedVehicle vehicleToShow) {
        // Setting the mode first makes sure the home fragment exists before the toolbar and title
        // are updated.
        setMode(MODE_NORMAL);

        boolean isMultiVehicle = isMultiVehicle();
        updateActionBar(isMultiVehicle);

        if (vehicleToShow.getVehicle() != null) {
            // The chosen vehicle is written back as the selected one, so a fallback choice becomes
            // the stored selection.
            Preference.SELECTED_VEHICLE.setValue(this, vehicleToShow.getVehicle().getId());
            setScreenTitle(VehicleUtils.normalizeVehicleName(this, vehicleToShow.getVehicle()), isMultiVehicle);

            HomeFragment homeFragment = (HomeFragment) getFragmentByTag(HomeFragment.TAG);
            if (homeFragment != null) {
                homeFragment.onSelectedVehicleUpdated(vehicleToShow);
            }
        }
    }

    /**
     * Picks the located vehicle with the largest last contact time, treating a null time as 0, so
     * such a vehicle is never chosen. For example, A at 100 with a location, B at 200 without one
     * and C at 150 with one gives C, because B is skipped and 150 beats 100. On a tie the earlier
     * vehicle is kept.
     */
    private DecoratedVehicle findNextBestVehicle(List<DecoratedVehicle> vehicles) {
        DecoratedVehicle nextBestVehicle = null;
        for (DecoratedVehicle vehicle : vehicles) {
            Vehicle v = vehicle.getVehicle();
            // The best time is recomputed on each pass from the current pick, or is 0 when nothing
            // has been picked yet.
            long bestLastContactTime = nextBestVehicle != null && nextBestVehicle.getVehicle() != null
                    && nextBestVehicle.getVehicle().getLastContactTime() != null ?
                    nextBestVehicle.getVehicle().getLastContactTime() : 0;
            long thisLastContactTime = v != null && v.getLastContactTime() != null ?
                    v.getLastContactTime() : 0;
            if (thisLastContactTime > bestLastContactTime
                    && v != null && VehicleUtils.hasLocation(v)) {
                nextBestVehicle = vehicle;
            }
        }
        return nextBestVehicle;
    }

    private void refreshVehicleStorageData() {
        // This runs after every vehicle load, but it writes to the server only when the
        // show-on-map state needs initialising.
        if (vehicleMojioMap != null) {
            // Check if the show-on-map state needs to be initialized
            List<Vehicle> vehicles = new ArrayList<>();
            if (vehicleMojioMap.getVehicles() != null) {
                for (DecoratedVehicle decoratedVehicle : vehicleMojioMap.getVehicles()) {
                    if (decoratedVehicle != null && decoratedVehicle.getVehicle() != null) {
                        vehicles.add(decoratedVehicle.getVehicle());
                    }
                }
            }
            boolean requiresInitialization = ShowOnMapUtils.shouldInitializeShowOnMapState(this, vehicles, vehicleMojioMap.getVehiclesStorage());
            if (requiresInitialization) {
                String userId = Preference.PRIMARY_USER.getValue(this);
                List<String> defaultVehicleList =  ShowOnMapUtils.getDefaultVehicleListToShowOnMap(this, vehicles);
                // Merges the default show-on-map list into the existing vehicles storage.
                VehiclesStorage vehiclesStorage = VehiclesStorageUtils.updateShowOnMapState(vehicles, vehicleMojioMap.getVehiclesStorage(), defaultVehicleList);

                // The merged state is stored as JSON under the "Motion.Vehicles" key for the
                // primary user.
                String value = App.getGson().toJson(vehiclesStorage);
                App.getMojioClient().storage()
                        .updateStorage(Resource.USER.getPath(), userId, "Motion.Vehicles", value)
                        .enqueue(new StorageUpdateDataPersistingCallback("Motion.Vehicles"));
            }
        }
    }

    private void syncUserData() {
        Log.d(TAG, "Getting user from server...");
        App.getMojioClient()
                .rest()
                .getUser()
                .enqueue(DataPersistingCallback.wrap(new GetUserCallback(this)));
    }

    /**
     * If the timestamp is stored, we can load the new notifications since then. If there is no timestamp, we will load
     * all notifications since the epoch.
     *
     * @param timestamp the timestamp used to search for all new ActivityObjects behind this point.
     */
    private void onTimestampRetrieved(String timestamp) {
        if (timestamp == null) {
            // With no stored timestamp the query counts from time 0, so every notification counts
            // as unseen.
            timestamp = TimeUtils.convertMillisToTimestamp(0);
        }
        // includeCount asks the server for a total count, which the callback uses as the badge
        // number.
        Query params = new Query().since(timestamp).includeCount(true);
        App.getMojioClient()
                .rest()
                .getUserActivityStream(params)
                .enqueue(new GetNewNotificationCountCallback(this, timestamp));
    }

    private void onGetBadgeCountFailure(String timestamp) {
        // The local loader is restarted with the same timestamp, so the count comes from stored
        // activity objects when the server count is unavailable.
        Bundle args = new Bundle();
        args.putString(LOADER_ARG_SEEN_TIMESTAMP, timestamp);
        getSupportLoaderManager()
                .restartLoader(LOADER_ID_UNSEEN_NOTIFICATION_COUNT, args, unseenNotificationCountLoaderCallbacks);

    }

    /**
     * Updates the notification badge count, displaying the badge if the count is > 0 and hiding it otherwise.
     *
     * @param count the new count for the notification badge.
     */
    private void setBadgeCount(int count) {
        badgeCount = count;

        // Before the menu exists the badge views are null, so only the field is updated and
        // onCreateOptionsMenu applies it later.
        if (isOptionsMenuCreated()) {
            if (count > 0) {
                countBadgeContainer.setVisibility(View.VISIBLE);
                countBadgeTextView.setText(String.valueOf(count));
            } else {
                countBadgeContainer.setVisibility(View.GONE);
            }
        }
    }

    private void onNewDeviceConnected(String mojioId) {
        // Looks up the device linked to the currently selected vehicle.
        Mojio currentMojio = vehicleMojioMap.getMojioWithVehicleId(
                Preference.SELECTED_VEHICLE.getValue(this));

        String currentMojioId = currentMojio == null ? null : currentMojio.getId();
        // Check the mojio id, as we do not want to show the bottom sheet twice for the same device.
        if (currentMojioId != null && !currentMojioId.equals(mojioId)) {
            BottomSheetDialogFragment bottomSheetDialogFragment = new HomeBottomSheetDialogFragment();
            bottomSheetDialogFragment.show(getSupportFragmentManager(), HomeBottomSheetDialogFragment.TAG);
        }
    }

    private void onUserRetrieved(User user) {
        String latestUserId = user.getId();
        // The stored primary user changes only when the server reports a non-null id that differs
        // from the one read in onResume.
        if (latestUserId != null && !latestUserId.equals(currentUserId)) {
            Preference.PRIMARY_USER.setValue(this, latestUserId);
        }
    }

    /**
     * Returns true if at least one loaded vehicle has a location.
     */
    private boolean connectedVehicleExists() {
        // A null map or vehicle list counts as having no connected vehicle.
        if (vehicleMojioMap != null && vehicleMojioMap.getVehicles() != null) {
            for (DecoratedVehicle decoratedVehicle : vehicleMojioMap.getVehicles()) {
                if (decoratedVehicle != null && decoratedVehicle.getVehicle() != null) {
                    Vehicle vehicle = decoratedVehicle.getVehicle();
                    if (VehicleUtils.hasLocation(vehicle)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static class ConnectionServiceListener implements ConnectionServiceBinder.Listener {
        private WeakReference<HomeActivity> parentRef;

        ConnectionServiceListener(HomeActivity parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public boolean onUpdate(String mojioId, BaseConnectionState stateObj) {
            // The state is read before the parent check, so every update is logged even when the
            // activity is gone.
            ConnectionState state = stateObj.getKey();
            Log.d(TAG, "onUpdate(" + state + ")");
            HomeActivity parent = parentRef.get();
            // Updates are acted on only while the activity still exists and reports itself active,
            // and only the DONE state triggers any work.
            if (parent != null && parent.isActive()) {
                if (state == ConnectionState.DONE) {
                    parent.onNewDeviceConnected(mojioId);
                }
            }
            // This listener always returns false, whatever the state.
            return false;
        }
    }

    private static class GetNewNotificationCountCallback implements retrofit2.Callback<ListResponse<ActivityObject>> {
        private WeakReference<HomeActivity> parentRef;
        /**
         * Kept so that a failed or empty response can rerun the count locally from the same point.
         */
        private String timestamp;

        GetNewNotificationCountCallback(HomeActivity parent, String timestamp) {
            parentRef = new WeakReference<>(parent);
            this.timestamp = timestamp;
        }

        @Override
        public void onResponse(Call<ListResponse<ActivityObject>> call, Response<ListResponse<ActivityObject>> response) {
            HomeActivity parent = parentRef.get();
            // If the activity has been collected, the response is dropped.
            if (parent == null) {
                return;
            }
            // A missing response, an error status, an empty body or a missing total all fall back
            // to the local count.
            if (response == null || !response.isSuccessful() || response.body() == null || response.body().getTotalCount() == null) {
                parent.onGetBadgeCountFailure(timestamp);
                return;
            }
            parent.setBadgeCount(response.body().getTotalCount());
        }

        @Override
        public void onFailure(Call<ListResponse<ActivityObject>> call, Throwable t) {
            HomeActivity parent = parentRef.get();
            // Failures are handled only while the activity is active; besides the local fallback
            // count, the generic error is shown.
            if (parent != null && parent.isActive()) {
                Log.e(TAG, "Error getting badge timestamp from V1 storage", t);
                parent.onGetBadgeCountFailure(timestamp);
                parent.dialogHelper.showError();
            }
        }
    }

    private static class GetUserCallback implements retrofit2.Callback<User> {
        private WeakReference<HomeActivity> parentRef;

        GetUserCallback(HomeActivity parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<User> call, Response<User> response) {
            HomeActivity parent = parentRef.get();
            // Only successful responses update the stored user; failures are only logged.
            if (parent != null && response.isSuccessful()) {
                User user = response.body();
                parent.onUserRetrieved(user);
            }
        }

        @Override
        public void onFailure(Call<User> call, Throwable t) {
            Log.e(TAG, "Failed to sync User", t);
        }
    }

}
