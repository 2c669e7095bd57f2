/*
 * Shows a notification that the vehicle entered a geofence, as a map detail card titled with the
 * name text and with the geofence drawn on the map. All data travels in the arguments: the base
 * bundle with the vehicle id, then the event position, address, name text, geofence centre and
 * radius, and timestamp. onCreate reads them into fields. onCreateView, once the base view exists,
 * sets the date and card text, hands the geofence to the map presenter and starts reverse
 * geocoding of the event location.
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

public class EnterGeofenceDetailFragment extends BasicMapNotificationDetailFragment {

    private static final String BUNDLE_KEY_GEOFENCE_LAT = "BUNDLE_KEY_GEOFENCE_LAT";
    private static final String BUNDLE_KEY_GEOFENCE_LNG = "BUNDLE_KEY_GEOFENCE_LNG";
    private static final String BUNDLE_KEY_GEOFENCE_RADIUS = "BUNDLE_KEY_GEOFENCE_RADIUS";

    private Geofence geofence;
    private String nameMapText;

    public EnterGeofenceDetailFragment() {
        super();
    }

    public static Bundle newArguments(String vehicleId, float lat, float lng, String address,
            String nameMapText, float geofenceLat, float geofenceLng, float geofenceRadius,
            long timestamp) {
        // Starts from the base bundle and adds the event fields; the keys not declared here are
        // literals that must match what the base getters read.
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

    public static EnterGeofenceDetailFragment newInstance(String vehicleId, float lat, float lng,
            String address, String nameMapText, float geofenceLat, float geofenceLng,
            float geofenceRadius, long timestamp) {
        EnterGeofenceDetailFragment frag = new EnterGeofenceDetailFragment();
        Bundle data = newArguments(vehicleId, lat, lng, address, nameMapText, geofenceLat,
                geofenceLng, geofenceRadius, timestamp);
        frag.setArguments(data);
        return frag;
    }

    public static Geofence getGeofenceFromBundle(Bundle bundle) {
        Geofence geofence;
        // A geofence is rebuilt only when centre latitude, longitude and radius are all present;
        // any missing key yields null, which is then handed to the map presenter unchanged.
        if (bundle != null && bundle.containsKey(BUNDLE_KEY_GEOFENCE_LAT) &&
                bundle.containsKey(BUNDLE_KEY_GEOFENCE_LNG) &&
                bundle.containsKey(BUNDLE_KEY_GEOFENCE_RADIUS)) {
            float radius = bundle.getFloat(BUNDLE_KEY_GEOFENCE_RADIUS, 0F);
            float lat = bundle.getFloat(BUNDLE_KEY_GEOFENCE_LAT, 0F);
            float lng = bundle.getFloat(BUNDLE_KEY_GEOFENCE_LNG, 0F);
            geofence = GeofenceUtils.fromLocation(lat, lng, radius);
        } else {
            geofence = null;
        }

        return geofence;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        location = getLocationFromBundle(getArguments());
        address = getAddressFromBundle(getArguments());
        timestamp = getTimestampFromBundle(getArguments());
        geofence = getGeofenceFromBundle(getArguments());
        nameMapText = getNameMapFromBundle(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A timestamp of 0 is replaced with the current time before formatting.
        timestamp = timestamp == 0L ? DateTime.now().getMillis() : timestamp;
        String date = TimeUtils.formatServerTimestampLong(getContext(), timestamp);
        setDateString(date);

        setCardTitle(nameMapText);
        // The body is cleared so the card carries only the name text.
        setCardBody(null);
        mapPresenter.setGeofence(geofence);

        // Reverse geocoding of the event location runs as an AsyncTask with this fragment passed
        // in, so the view is returned without waiting for it.
        new LocationReverseGeocoderAsyncTask(getGeocoder(), location, this).execute();

        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.detail_notifications_screen_title);
    }

    @Override
    public Screen getScreen() {
        return Screen.NOTIFICATION_ENTERED_GEOFENCE;
    }

    @Override
    protected BasicNotificationMapPresenter.MapMode getMapMode() {
        return BasicNotificationMapPresenter.MapMode.GEOFENCE;
    }
}
