/*
 * Detail screen for a battery alert. Static factories pack the vehicle id, severity, timestamp and
 * a notification flag into arguments, and onCreate unpacks them. onCreateView fills the shared
 * card with severity-specific text and a formatted date. Once the activity is created, two loaders
 * fetch the primary user and the vehicle, but only the vehicle result is kept. The action button
 * combines that vehicle with the user's last location to open a map search for a mechanic.
 */
package io.moj.mobile.android.motion.ui.notification.detail;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.enums.RiskSeverity;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.util.MapUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

import org.joda.time.DateTime;

/**
 * The fragment that encompasses the battery alert detail page
 */

public class BatteryDetailFragment extends BasicNotificationDetailFragment implements View.OnClickListener {
    private static final int LOADER_ID_USER = 0;
    private static final int LOADER_ID_VEHICLE = 1;
    private static final String BUNDLE_KEY_BATTERY_SEVERITY = "BUNDLE_KEY_BATTERY_SEVERITY";
    private static final String BUNDLE_KEY_IS_NOTIFICATION = "BUNDLE_KEY_IS_NOTIFICATION";

    private RiskSeverity severity;
    private boolean isNotification;
    private Vehicle vehicle;

    /**
     * Severity is stored as its ordinal, so it must not be null, and reading it back depends on
     * the enum order staying the same.
     */
    public static Bundle newArguments(String vehicleId, RiskSeverity severity, long timestamp, boolean isNotification) {
        Bundle bundle = new Bundle();

        bundle.putString(BUNDLE_KEY_VEHICLE_ID, vehicleId);
        bundle.putLong(BUNDLE_KEY_TIMESTAMP, timestamp);
        bundle.putInt(BUNDLE_KEY_BATTERY_SEVERITY, severity.ordinal());
        bundle.putBoolean(BUNDLE_KEY_IS_NOTIFICATION, isNotification);

        return bundle;
    }

    /**
     * The boxed timestamp is unboxed when passed to newArguments, so a null value throws
     * NullPointerException.
     */
    public static BatteryDetailFragment newInstance(String vehicleId, RiskSeverity severity, Long timestamp, boolean isNotification) {
        BatteryDetailFragment frag = new BatteryDetailFragment();

        Bundle data = newArguments(vehicleId, severity, timestamp, isNotification);

        frag.setArguments(data);

        return frag;
    }

    /**
     * A missing key yields -1 and an out-of-range ordinal is rejected; both return null instead of
     * throwing.
     */
    public static RiskSeverity getSeverityFromBundle(Bundle bundle) {
        if (bundle != null) {
            int ordinal = bundle.getInt(BUNDLE_KEY_BATTERY_SEVERITY, -1);
            RiskSeverity[] values = RiskSeverity.values();

            if (ordinal >= 0 && ordinal < values.length) return values[ordinal];
        }

        return null;
    }

    public static boolean getIsNotificationFromBundle(Bundle bundle) {
        return bundle != null && bundle.getBoolean(BUNDLE_KEY_IS_NOTIFICATION, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pull the vehicle Id and severity from the args. If it exists.
        this.vehicleId = getVehicleIdFromBundle(getArguments());
        this.severity = getSeverityFromBundle(getArguments());
        this.timestamp = getTimestampFromBundle(getArguments());
        this.isNotification = getIsNotificationFromBundle(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        String cardTitle;
        // HIGH severity selects the low-battery title and body. Every other value, including null,
        // selects the high-battery strings.
        if (severity != null && severity == RiskSeverity.HIGH) {
            cardTitle = getString(R.string.detail_low_battery_title);
        } else {
            cardTitle = getString(R.string.detail_high_battery_title);
        }

        String cardBody;
        if (severity != null && severity == RiskSeverity.HIGH) {
            cardBody = getString(R.string.detail_low_battery_body);
        } else {
            cardBody = getString(R.string.detail_high_battery_body);
        }

        // A zero timestamp is replaced with the current time before formatting.
        timestamp = timestamp == 0 ? DateTime.now().getMillis() : timestamp;
        String date = TimeUtils.formatServerTimestampLong(getContext(), timestamp);

        setDateString(date);
        setCardTitle(cardTitle);
        setCardBody(cardBody);
        setButtonText(getString(R.string.detail_find_mechanic));

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Distinct ids keep the two loaders apart in one loader manager. initLoader reuses an
        // existing loader with the same id instead of starting over.
        getLoaderManager().initLoader(LOADER_ID_USER, null, userLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
    }

    @Override
    public String getTitle() {
        return getString(R.string.detail_notifications_screen_title);
    }

    private final LoaderManager.LoaderCallbacks<User> userLoaderCallbacks = new LoaderManager.LoaderCallbacks<User>() {
        @Override
        public Loader<User> onCreateLoader(int id, Bundle args) {
            // The user id comes from the stored primary-user preference. The loaded user is not
            // used by this fragment.
            String userId = Preference.PRIMARY_USER.getValue(getContext());
            return new EntityLoader<>(getContext(), User.class, userId);
        }

        @Override
        public void onLoadFinished(Loader<User> loader, User user) {
        }

        @Override
        public void onLoaderReset(Loader<User> loader) {
        }
    };

    private final LoaderManager.LoaderCallbacks<Vehicle> vehicleLoaderCallbacks = new LoaderManager.LoaderCallbacks<Vehicle>() {
        @Override
        public Loader<Vehicle> onCreateLoader(int id, Bundle args) {
            Context context = getContext();
            // A null vehicle id becomes an empty string before it reaches the loader.
            String vehicleId = BatteryDetailFragment.this.vehicleId == null ? "" : BatteryDetailFragment.this.vehicleId;

            return new EntityLoader<>(context, Vehicle.class, vehicleId);
        }

        @Override
        public void onLoadFinished(Loader<Vehicle> loader, Vehicle data) {
            // Cached for onClick; it stays null until the load finishes.
            vehicle = data;
        }

        @Override
        public void onLoaderReset(Loader<Vehicle> loader) {

        }
    };

    @Override
    public void onClick(View v) {
        // Only the action button is handled; clicks on other ids do nothing.
        switch (v.getId()) {
            case R.id.btn_action:
                trackEvent(Event.NOTIFICATION_TAP_BATTERY_MECHANIC);
                // The event is tracked before the intent starts. The map query combines the last
                // known user location with the loaded vehicle.
                Location location = App.getGoogleApiClientHelper().getLastUserLocation();
                Intent mapIntent = MapUtils.newGoogleMapsIntent(location, vehicle, getString(R.string.detail_map_query_mechanic));

                startActivity(mapIntent);
                break;
        }
    }

    @Override
    public Screen getScreen() {
        return Screen.NOTIFICATION_BATTERY;
    }
}
