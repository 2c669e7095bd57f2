/*
 * Shows a trip-start notification on a map detail card. The arguments carry the vehicle id,
 * coordinates, address and timestamp, and onCreate reads back the location, timestamp and address.
 * onCreateView sets the date and title, clears the body, and labels the map either with the passed
 * address or, when none was passed, with one found by reverse geocoding the location.
 */
package io.moj.mobile.android.motion.ui.notification.detail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.util.TimeUtils;

import org.joda.time.DateTime;

public class TripStartDetailFragment extends BasicMapNotificationDetailFragment {

    /**
     * Uses the same key layout as the tow alert arguments; the literal keys must match the getters
     * that onCreate uses to read them back.
     */
    public static Bundle newArguments(String vehicleId, float lat, float lng, String address, long timestamp) {
        final Bundle bundle = BasicMapNotificationDetailFragment.newArguments(vehicleId);
        bundle.putFloat("BUNDLE_KEY_LAT", lat);
        bundle.putFloat("BUNDLE_KEY_LNG", lng);
        bundle.putString("BUNDLE_KEY_ADDRESS", address);
        bundle.putLong("BUNDLE_KEY_TIMESTAMP", timestamp);
        return bundle;
    }

    public static TripStartDetailFragment newInstance(String vehicleId, float lat, float lng, String address, long timestamp) {
        final TripStartDetailFragment frag = new TripStartDetailFragment();
        final Bundle data = newArguments(vehicleId, lat, lng, address, timestamp);
        frag.setArguments(data);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        location = getLocationFromBundle(getArguments());
        timestamp = getTimestampFromBundle(getArguments());
        address = getAddressFromBundle(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        timestamp = timestamp == 0 ? DateTime.now().getMillis() : timestamp;
        final String date = TimeUtils.formatServerTimestampLong(getContext(), timestamp);
        setDateString(date);
        setCardTitle(getString(R.string.detail_trip_start_title));
        // The card has no body text; only the title, the date and the map are shown.
        setCardBody(null);
        // Reverse geocoding runs only when no address came in the arguments, which saves a lookup
        // when the notification already named the place.
        if(address == null) {
            new LocationReverseGeocoderAsyncTask(getGeocoder(), location, this).execute();
        } else {
            setMapAddress(address);
        }
        return view;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.detail_notifications_screen_title);
    }

    @Override
    public Screen getScreen() {
        return Screen.NOTIFICATION_TRIP_STARTED;
    }
}
