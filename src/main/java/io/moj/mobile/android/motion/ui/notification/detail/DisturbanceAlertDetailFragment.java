/*
 * Detail screen for a disturbance alert on the shared map card. Its arguments hold the vehicle id,
 * coordinates and timestamp, and onCreate reads the location and time back. onCreateView sets a
 * formatted date and fixed title and body text, then starts reverse geocoding the location with
 * this fragment as the callback.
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

public class DisturbanceAlertDetailFragment extends BasicMapNotificationDetailFragment {
    /**
     * No address is stored, unlike the unplugged alert, so onCreate reads back only the location
     * and timestamp.
     */
    public static Bundle newArguments(String vehicleId, float lat, float lng, long timestamp) {
        Bundle bundle = BasicMapNotificationDetailFragment.newArguments(vehicleId);

        bundle.putFloat(BUNDLE_KEY_LAT, lat);
        bundle.putFloat(BUNDLE_KEY_LNG, lng);
        bundle.putLong(BUNDLE_KEY_TIMESTAMP, timestamp);

        return bundle;
    }

    public static DisturbanceAlertDetailFragment newInstance(String vehicleId, float lat, float lng, long timestamp) {
        DisturbanceAlertDetailFragment frag = new DisturbanceAlertDetailFragment();

        Bundle data = newArguments(vehicleId, lat, lng, timestamp);

        frag.setArguments(data);

        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.location = getLocationFromBundle(getArguments());
        this.timestamp = getTimestampFromBundle(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // A zero timestamp is shown as the current time.
        this.timestamp = timestamp == 0 ? DateTime.now().getMillis() : timestamp;

        String date = TimeUtils.formatServerTimestampLong(this.getContext(), this.timestamp);

        this.setDateString(date);
        this.setCardTitle(this.getString(R.string.detail_disturbance_alert_title));
        this.setCardBody(this.getString(R.string.detail_disturbance_alert_body));

        // The geocoding task runs asynchronously and receives this fragment as the target for its
        // result.
        new LocationReverseGeocoderAsyncTask(this.getGeocoder(), this.location, this).execute();

        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.detail_notifications_screen_title);
    }

    @Override
    public Screen getScreen() {
        return Screen.NOTIFICATION_DISTURBANCE;
    }
}
