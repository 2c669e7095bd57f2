/*
 * Shows a tow alert notification on a map detail card. The factory stores the vehicle id,
 * coordinates, address and timestamp in the arguments, and onCreate reads back the location and
 * timestamp. onCreateView then reads the address, fills in a fixed title and body, and starts
 * reverse geocoding of the location with this fragment as the target.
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

public class TowAlertDetailFragment extends BasicMapNotificationDetailFragment {

    /**
     * Extends the base map arguments; the literal keys must stay the same as those read by
     * getLocationFromBundle, getAddressFromBundle and getTimestampFromBundle.
     */
    public static Bundle newArguments(String vehicleId, float lat, float lng, String address, long timestamp) {
        final Bundle bundle = BasicMapNotificationDetailFragment.newArguments(vehicleId);
        bundle.putFloat("BUNDLE_KEY_LAT", lat);
        bundle.putFloat("BUNDLE_KEY_LNG", lng);
        bundle.putString("BUNDLE_KEY_ADDRESS", address);
        bundle.putLong("BUNDLE_KEY_TIMESTAMP", timestamp);
        return bundle;
    }

    public static TowAlertDetailFragment newInstance(String vehicleId, float lat, float lng, String address, long timestamp) {
        final TowAlertDetailFragment frag = new TowAlertDetailFragment();
        final Bundle data = newArguments(vehicleId, lat, lng, address, timestamp);
        frag.setArguments(data);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        location = getLocationFromBundle(getArguments());
        timestamp = getTimestampFromBundle(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // The address is read here, but the geocoding task below runs whether or not one was
        // passed.
        address = getAddressFromBundle(getArguments());

        // A zero timestamp falls back to the current time before formatting; for example 0 becomes
        // now, while any other value is shown as given.
        timestamp = timestamp == 0 ? DateTime.now().getMillis() : timestamp;
        final String date = TimeUtils.formatServerTimestampLong(getContext(), timestamp);
        setDateString(date);

        setCardTitle(getString(R.string.detail_tow_alert_title));
        setCardBody(getString(R.string.detail_tow_alert_body));
        new LocationReverseGeocoderAsyncTask(getGeocoder(), location, this).execute();
        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.detail_notifications_screen_title);
    }

    @Override
    public Screen getScreen() {
        return Screen.NOTIFICATION_TOW;
    }
}
