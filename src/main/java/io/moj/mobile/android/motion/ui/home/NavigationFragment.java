/*
 * Builds the navigation drawer: an account header showing the primary user's name and email, and a
 * list of menu entries that open settings, parking, support and info screens. The entry list comes
 * from NavigationItem, filtered by the menu mode in the arguments, by feature checks on
 * App.getFlavourManager() and by whether any Wi-Fi capable device is linked. Three loaders started
 * in onActivityCreated fill the header, the Wi-Fi device list and the roadside assistance flag,
 * and these fields are then read when an entry is tapped. After each tap the host is told through
 * OnNavigationListener.onNavigation.
 */
package io.moj.mobile.android.motion.ui.home;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.helper.StorageHelper;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.loader.VehicleMojioMapLoader;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.data.model.DecoratedVehicleMojioMap;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.data.model.VehicleMojioMap;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.WebViewActivity;
import io.moj.mobile.android.motion.ui.home.misc.InfoActivity;
import io.moj.mobile.android.motion.ui.parking.map.ParkingActivity;
import io.moj.mobile.android.motion.ui.settings.SettingsActivity;
import io.moj.mobile.android.motion.util.CustomerSupportUtils;
import io.moj.mobile.android.motion.util.PermissionUtils;
import io.moj.mobile.android.motion.util.UrlUtils;
import io.moj.mobile.android.motion.util.UserUtils;

import java.util.ArrayList;
import java.util.List;

public class NavigationFragment extends BaseFragment implements View.OnClickListener, NavigationAdapter.OnNavigationListener {
    public static final String TAG = NavigationFragment.class.getSimpleName();

    private static final String ARG_FULL_MENU = "ARG_FULL_MENU";

    /**
     * Loader IDs must differ within this fragment's LoaderManager, because initLoader reuses
     * whatever loader is already registered under an ID.
     */
    private final static int LOADER_ID_USER = 0;
    private final static int LOADER_ID_WIFI_MOJIOS = 1;
    private final static int LOADER_ID_CONNECTION_STATUS = 2;

    private static final int REQUEST_CODE_REQUEST_PERMISSIONS = 0;

    private StorageHelper storageHelper;
    private NavigationAdapter adapter;
    private OnNavigationListener listener;
    private TextView nameTextView;
    private TextView emailTextView;

    /**
     * Set only by onVehiclesMojiosUpdated; read by the NOTIFICATIONS case to skip the vehicle
     * chooser when exactly one vehicle exists.
     */
    private List<DecoratedVehicle> vehicles;

    /**
     * When false, only items whose isInFullMenu flag is true are kept; see initNavItems.
     */
    private boolean isFullMenu;
    /**
     * Devices with a Wi-Fi radio, each tagged with its vehicle ID; rebuilt by
     * wifiMojioLoaderCallbacks and read by the WIFI case.
     */
    private List<Mojio> wifiMojios;
    /**
     * Reset to false on every roadside assistance load, so a missing Storage entity counts as not
     * accepted.
     */
    private boolean allstateAccepted;

    private final LoaderManager.LoaderCallbacks<User> userLoaderCallbacks = new LoaderManager.LoaderCallbacks<User>() {
        @Override
        public Loader<User> onCreateLoader(int id, Bundle args) {
            final String userId = Preference.PRIMARY_USER.getValue(getContext());
            return new EntityLoader<>(getContext(), User.class, userId);
        }

        @Override
        public void onLoadFinished(Loader<User> loader, User data) {
            // A null user leaves the name and email as they were rather than blanking them.
            if (data != null) {
                nameTextView.setText(UserUtils.getName(data));
                emailTextView.setText(UserUtils.getDefaultEmail(data));
            }
        }

        @Override
        public void onLoaderReset(Loader<User> loader) {
        }
    };

    /**
     * Pairs each vehicle with its device and keeps those that report a Wi-Fi radio; the result
     * decides whether the WIFI entry appears.
     */
    private final LoaderManager.LoaderCallbacks<VehicleMojioMap> wifiMojioLoaderCallbacks = new LoaderManager.LoaderCallbacks<VehicleMojioMap>() {

        @Override
        public Loader<VehicleMojioMap> onCreateLoader(int id, Bundle args) {
            return new VehicleMojioMapLoader(getContext());
        }

        @Override
        public void onLoadFinished(Loader<VehicleMojioMap> loader, VehicleMojioMap data) {
            // A null map or vehicle list leaves this empty, so the Wi-Fi entry is hidden.
            final List<Mojio> connectedWifiMojios = new ArrayList<>();
            final List<Vehicle> vehicles = data == null ? null : data.getVehicles();

            if (vehicles != null) {
                for (Vehicle vehicle : vehicles) {
                    if (vehicle == null || vehicle.getId() == null) {
                        continue;
                    }
                    Mojio mojio = data.getMojioWithVehicleId(vehicle.getId());
                    if (mojio == null || mojio.getWifiRadio() == null) {
                        continue;
                    }
                    // Tags the device with its vehicle so the WIFI case can pass both IDs to
                    // SettingsActivity.
                    mojio.setVehicleId(vehicle.getId());
                    connectedWifiMojios.add(mojio);
                }
            }
            wifiMojios = connectedWifiMojios;
            // Rebuilds the whole list. This relies on the adapter from onCreateView, which is why
            // the loaders are started only in onActivityCreated.
            initNavItems(!connectedWifiMojios.isEmpty());
        }

        @Override
        public void onLoaderReset(Loader<VehicleMojioMap> loader) {
        }
    };

    /**
     * Reads a stored setting entity by a fixed key and turns it into allstateAccepted through
     * StorageHelper; the value is only forwarded to the roadside assistance screen.
     */
    private final LoaderManager.LoaderCallbacks<Storage> roadsideAssistanceStatusLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Storage>() {

                @Override
                public Loader<Storage> onCreateLoader(int id, Bundle args) {
                    return new EntityLoader<Storage>(getContext(), Storage.class, "Motion.TMUS.AllState.1");
                }

                @Override
                public void onLoadFinished(Loader<Storage> loader, Storage storage) {
                    allstateAccepted = false;
                    if (storage != null) {
                        allstateAccepted = storageHelper.parseAllstateSetting(storage);
                    }
                }

                @Override
                public void onLoaderReset(Loader<Storage> loader) {
                    // Ignore
                }
            };

    public NavigationFragment() {
    }

    /**
     * Argument bundle read by onCreate, which expects getArguments() to be non-null, so create the
     * fragment through newInstance or set these arguments.
     */
    public static Bundle newArguments(boolean fullMenu) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_FULL_MENU, fullMenu);
        return bundle;
    }

    public static NavigationFragment newInstance(boolean fullMenu) {
        NavigationFragment fragment = new NavigationFragment();
        fragment.setArguments(newArguments(fullMenu));
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storageHelper = new StorageHelper(getContext(), App.getMojioClient(), App.getGson());
        // If the key is absent, the full menu is used.
        isFullMenu = getArguments().getBoolean(ARG_FULL_MENU, true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_navigation, container, false);

        final View accountContainer = root.findViewById(R.id.container_account);
        accountContainer.setOnClickListener(this);
        nameTextView = (TextView) accountContainer.findViewById(R.id.txt_title);
        emailTextView = (TextView) accountContainer.findViewById(R.id.txt_email);

        final RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);

        adapter = new NavigationAdapter();
        adapter.setOnNavigationListener(this);

        // First pass hides Wi-Fi until the Wi-Fi loader reports, so the list is usable before any
        // data arrives.
        initNavItems(false);

        recyclerView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All three loaders start after the view exists, because their callbacks write to the
        // header text views and the adapter.
        getLoaderManager().initLoader(LOADER_ID_USER, null, userLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_WIFI_MOJIOS, null, wifiMojioLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_CONNECTION_STATUS, null, roadsideAssistanceStatusLoaderCallbacks);
    }

    @Override
    public Screen getScreen() {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container_account:
                trackEvent(Event.SETTINGS_TAP_ACCOUNT);
                String userId = Preference.PRIMARY_USER.getValue(getContext());
                startActivity(SettingsActivity.newAccountIntent(getContext(), userId));
                break;
        }
    }

    /**
     * Called by the host whenever its vehicle data changes; passing null clears the stored
     * vehicles so NOTIFICATIONS opens the general screen.
     */
    public void onVehiclesMojiosUpdated(@Nullable DecoratedVehicleMojioMap vehicleMojioMap) {
        vehicles = vehicleMojioMap == null ? null : vehicleMojioMap.getVehicles();
    }

    @Override
    public void onNavigationItemSelected(NavigationItem item) {
        // Headers and dividers match no case, so tapping them only closes the menu through
        // onNavigation below.
        switch (item) {
            case CARS:
                trackEvent(Event.SETTINGS_TAP_CARS);
                startActivity(SettingsActivity.newIntentForCarList(getActivity()));
                break;
            case WIFI:
                trackEvent(Event.SETTINGS_TAP_WIFI);
                // With exactly one Wi-Fi device, its settings open directly using the IDs tagged
                // in the loader; with zero, two or more, the general Wi-Fi screen opens. For
                // example, two devices give the general screen.
                startActivity(wifiMojios != null && wifiMojios.size() == 1 ?
                        SettingsActivity.newWifiIntent(getActivity(), wifiMojios.get(0).getId(), wifiMojios.get(0).getVehicleId())
                        : SettingsActivity.newWifiIntent(getActivity()));
                break;
            case GEOFENCES:
                trackEvent(Event.SETTINGS_TAP_GEOFENCES);
                startActivity(SettingsActivity.newGeofencesIntent(getActivity()));
                break;
            case NOTIFICATIONS:
                trackEvent(Event.SETTINGS_TAP_NOTIFICATIONS);
                // The single-vehicle shortcut needs a non-null vehicle list of size 1 whose first
                // entry is non-null.
                startActivity(vehicles != null && vehicles.size() == 1 && vehicles.get(0) != null ?
                        SettingsActivity.newNotificationsIntent(getActivity(), vehicles.get(0).getVehicle().getId(), vehicles.get(0).getVehicle().getMojioId())
                        : SettingsActivity.newNotificationsIntent(getActivity()));
                break;
            case DISTRACTED_DRIVING:
                trackEvent(Event.SETTINGS_TAP_DISTRACTED_DRIVING);
                startActivity(SettingsActivity.newDistractedDrivingIntent(getActivity()));
                break;
            case ROADSIDE_ASSISTANCE:
                trackEvent(Event.SETTINGS_TAP_ROADSIDE_ASSISTANCE);
                startActivity(SettingsActivity.newRoadsideAssistanceIntent(getActivity(), allstateAccepted));
                break;
            case PARKING:
                trackEvent(Event.SETTINGS_TAP_PARKING);
                startActivity(ParkingActivity.newIntent(getContext()));
                break;
            case THIRD_PARTY_APPS:
                trackEvent(Event.SETTINGS_TAP_THIRD_PARTY_APPS);
                String url = getString(R.string.third_party_apps_url);
                // An empty URL resource turns this entry into a no-op, although the drawer is
                // still closed below.
                if (!TextUtils.isEmpty(url)) {
                    UrlUtils.launch(getContext(), url);
                }
                break;
            case HELP_AND_FEEDBACK:
                trackEvent(Event.SETTINGS_TAP_HELP);
                // Without the required permission, CALL_PHONE is requested and the flow continues
                // in onRequestPermissionsResult.
                if (CustomerSupportUtils.canProceedToContactSupport(getContext())) {
                    CustomerSupportUtils.contactSupport(this, Screen.NAVIGATION_DRAWER);
                } else {
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CODE_REQUEST_PERMISSIONS);
                }
                break;
            case ADDITIONAL_INFO:
                startActivity(InfoActivity.newIntent(getContext()));
                break;
            case DATA_PRIVACY:
                startActivity(WebViewActivity.newIntent(getContext(), getString(R.string.data_privacy_url), getString(R.string.nav_data_privacy), null));
                break;
            case ABOUT:
                trackEvent(Event.SETTINGS_TAP_ABOUT);
                startActivity(SettingsActivity.newAboutIntent(getActivity()));
                break;
            case FAQ:
                UrlUtils.launch(getContext(), R.string.faq_url);
                break;
        }
        // Runs for every item, including cases that start nothing.
        onNavigation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_REQUEST_PERMISSIONS:
                // Checks the current permission state rather than grantResults; if the permission
                // was denied, nothing happens.
                if (PermissionUtils.hasPermission(getContext(), Manifest.permission.CALL_PHONE)) {
                    CustomerSupportUtils.contactSupport(this, Screen.NAVIGATION_DRAWER);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Walks NavigationItem.values() in declaration order, so enum order is menu order. Each item
     * is dropped by the first failing check. For example, with isFullMenu false only
     * THIRD_PARTY_APPS through FAQ can remain. The services header is dropped only when both
     * parking and roadside assistance are unsupported, and it is still kept when just one of them
     * is missing.
     */
    private void initNavItems(boolean hasWifiMojio) {
        List<NavigationItem> navigationItems = new ArrayList<>();
        for (NavigationItem navItem : NavigationItem.values()) {
            if (!navItem.isInFullMenu() && !isFullMenu) {
                continue;
            } else if (navItem == NavigationItem.ROADSIDE_ASSISTANCE && !App.getFlavourManager().supportsRoadsideAssistance()) {
                continue;
            } else if (navItem == NavigationItem.WIFI && !hasWifiMojio) {
                continue;
            } else if (navItem == NavigationItem.PARKING && !App.getFlavourManager().supportsParking()) {
                continue;
            } else if (navItem == NavigationItem.HEADER_SERVICES
                    && !App.getFlavourManager().supportsParking()
                    && !App.getFlavourManager().supportsRoadsideAssistance()) {
                continue;
            } else if (navItem == NavigationItem.THIRD_PARTY_APPS && !App.getFlavourManager().supportsThirdPartyApps()) {
                continue;
            } else if (navItem == NavigationItem.HELP_AND_FEEDBACK && !App.getFlavourManager().isHelpAndFeedbackEnabled()) {
                continue;
            } else if (navItem == NavigationItem.ADDITIONAL_INFO && !App.getFlavourManager().isAdditionalInfoEnabled()) {
                continue;
            } else if (navItem == NavigationItem.DATA_PRIVACY && !App.getFlavourManager().showDataPrivacy()) {
                continue;
            } else if (navItem == NavigationItem.FAQ && !getContext().getResources().getBoolean(R.bool.nav_faq_enabled)) {
                continue;
            }
            navigationItems.add(navItem);
        }
        adapter.setNavigationItems(navigationItems);
    }


    /**
     * Forwards to the host listener when one is set; with no listener set, taps still start their
     * screens.
     */
    public void onNavigation() {
        if (listener != null) {
            listener.onNavigation();
        }
    }

    public void setOnNavigationListener(OnNavigationListener listener) {
        this.listener = listener;
    }

    interface OnNavigationListener {

        void onNavigation();
    }
}
