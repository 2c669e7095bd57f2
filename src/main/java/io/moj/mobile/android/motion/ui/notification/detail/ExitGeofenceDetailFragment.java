/*
 * Shows the detail card for a vehicle leaving a geofence, with the geofence passed to the map. The
 * factory methods put the vehicle id, event position, address, label text, geofence centre and
 * radius, and time into the fragment arguments. onCreate reads them back into fields once.
 * onCreateView formats the time, fills the card with the label as title and an empty body, hands
 * the geofence to the map presenter, and starts a background reverse-geocode of the event
 * location.
 */
package io.moj.mobile.android.motion.ui.notification.detail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.java.sdk.model.Geofence;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.util.GeofenceUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

import org.joda.time.DateTime;

public class ExitGeofenceDetailFragment extends BasicMapNotificationDetailFragment {

    private static final String BUNDLE_KEY_GEOFENCE_LAT = "BUNDLE_KEY_GEOFENCE_LAT";
    private static final String BUNDLE_KEY_GEOFENCE_LNG = "BUNDLE_KEY_GEOFENCE_LNG";
    private static final String BUNDLE_KEY_GEOFENCE_RADIUS = "BUNDLE_KEY_GEOFENCE_RADIUS";

    private Geofence geofence;
    private String nameMapText;

//region Factory Methods
    public static Bundle newArguments(String vehicleId, float lat, float lng, String address,
                                      String nameMapText, float geofenceLat, float geofenceLng, float geofenceRadius,
                                      long timestamp) {
        // Starts from the base bundle built for the vehicle id. The event values go under literal
        // keys, next to this class's own geofence keys.
        Bundle bundle = BasicMapNotificationDetailFragment.newArguments(vehicleId);
        bundle.putFloat("BUNDLE_KEY_LAT", lat);
        bundle.putFloat("BUNDLE_KEY_LNG", lng);
        bundle.putString("BUNDLE_KEY_ADDRESS", address);
        bundle.putString("BUNDLE_KEY_NAME_MAP_TEXT", nameMapText);
        bundle.putFloat(BUNDLE_KEY_GEOFENCE_LAT, geofenceLat);
        bundle.putFloat(BUNDLE_KEY_GEOFENCE_LNG, geofenceLng);
        bundle.putFloat(BUNDLE_KEY_GEOFENCE_RADIUS, geofenceRadius);
        bundle.putLong("BUNDLE_KEY_TIMESTAMP", timestamp);
        return bundle;
    }

    public static ExitGeofenceDetailFragment newInstance(String vehicleId, float lat, float lng,
                                                         String address, String nameMapText,
                                                         float geofenceLat, float geofenceLng,
                                                         float geofenceRadius, long timestamp) {
        ExitGeofenceDetailFragment frag = new ExitGeofenceDetailFragment();
        Bundle data = newArguments(vehicleId, lat, lng, address, nameMapText, geofenceLat, geofenceLng,
                geofenceRadius, timestamp);
        frag.setArguments(data);
        return frag;
    }
//endregion

//region Arguments
    @Override
    protected BasicNotificationMapPresenter.MapMode getMapMode() {
        return BasicNotificationMapPresenter.MapMode.GEOFENCE;
    }

    /**
     * Returns null unless all four keys are present, including the label-text key, which is
     * checked but not used to build the geofence. For example, lat 49.28, lng -123.12 and radius
     * 200 give GeofenceUtils.fromLocation(49.28f, -123.12f, 200f).
     */
    public static Geofence getGeofenceFromBundle(Bundle bundle) {
        Geofence geofence = null;
        if (bundle != null && bundle.containsKey("BUNDLE_KEY_NAME_MAP_TEXT")
                && bundle.containsKey(BUNDLE_KEY_GEOFENCE_LAT)
                && bundle.containsKey(BUNDLE_KEY_GEOFENCE_LNG)
                && bundle.containsKey(BUNDLE_KEY_GEOFENCE_RADIUS)) {
            // The 0f defaults are never used, because each key was already checked with
            // containsKey above.
            float radius = bundle.getFloat(BUNDLE_KEY_GEOFENCE_RADIUS, 0f);
            float lat = bundle.getFloat(BUNDLE_KEY_GEOFENCE_LAT, 0f);
            float lng = bundle.getFloat(BUNDLE_KEY_GEOFENCE_LNG, 0f);
            geofence = GeofenceUtils.fromLocation(lat, lng, radius);
        }

        return geofence;
    }
//endregion

//region Fragment Lifecycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Values come from the arguments bundle, so a recreated fragment gets the same values back
        // in onCreate.
        location = getLocationFromBundle(getArguments());
        address = getAddressFromBundle(getArguments());
        timestamp = getTimestampFromBundle(getArguments());
        // This is null when the bundle lacks any of the checked keys, and that null is passed to
        // the map presenter unchanged.
        geofence = getGeofenceFromBundle(getArguments());
        nameMapText = getNameMapFromBundle(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Zero means no time was supplied, so the current time is used instead. The field keeps
        // that instant, so a later onCreateView on the same instance shows the same time rather
        // than a newer one.
        timestamp = timestamp == 0 ? DateTime.now().getMillis() : timestamp;
        String date = TimeUtils.formatServerTimestampLong(getContext(), timestamp);
        setDateString(date);
        setCardTitle(nameMapText);
        setCardBody(null);
        mapPresenter.setGeofence(geofence);
        // A new lookup starts each time the view is built, and this fragment is passed as the
        // receiver of its result.
        LocationReverseGeocoderAsyncTask addressTask = new LocationReverseGeocoderAsyncTask(getGeocoder(), location, this);
        addressTask.execute();

        return view;
    }

//endregion

//region TitledChildFragment Methods
    @Override
    public String getTitle() {
        return getString(R.string.detail_notifications_screen_title);
    }
//endregion

//region ScreenChildFragment Methods
    @Override
    public Screen getScreen() {
        return Screen.NOTIFICATION_EXITED_GEOFENCE;
    }
//endregion
}
