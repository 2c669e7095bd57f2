/*
 * Shows the accident-detected notification as a card over a map. newInstance packs the vehicle id,
 * coordinates and time into the arguments. onCreate reads them back into the inherited location
 * and timestamp fields. onCreateView fills the date, title and body, then starts reverse geocoding
 * of the point so the address row can be filled in later.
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

public class AccidentDetectedDetailFragment extends BasicMapNotificationDetailFragment {

    public static AccidentDetectedDetailFragment newInstance(String vehicleId, float lat, float lng, long timestamp) {
        AccidentDetectedDetailFragment frag = new AccidentDetectedDetailFragment();

        Bundle data = newArguments(vehicleId, lat, lng, timestamp);
        frag.setArguments(data);

        return frag;
    }

    /**
     * Extends the base bundle, which holds the vehicle id, with lat, lng and timestamp under the
     * base class keys, so getLocationFromBundle and getTimestampFromBundle can read them back.
     */
    public static Bundle newArguments(String vehicleId, float lat, float lng, long timestamp) {
        Bundle bundle = newArguments(vehicleId);
        bundle.putFloat(BUNDLE_KEY_LAT, lat);
        bundle.putFloat(BUNDLE_KEY_LNG, lng);
        bundle.putLong(BUNDLE_KEY_TIMESTAMP, timestamp);
        return bundle;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.location = getLocationFromBundle(getArguments());
        this.timestamp = getTimestampFromBundle(getArguments());
        // A timestamp of 0 comes back when the arguments are null or the key is absent. It is
        // replaced with the current time, so the card shows the moment it was opened rather than
        // the epoch.
        this.timestamp = this.timestamp == 0 ? DateTime.now().getMillis() : this.timestamp;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        String date = TimeUtils.formatServerTimestampLong(getContext(), this.timestamp);

        setDateString(date);
        setCardTitle(getString(R.string.detail_accident_detected_title));
        setCardBody(getString(R.string.detail_accident_detected_body));

        // Runs after super.onCreateView has bound the address views that setMapAddress writes to.
        // The task keeps only a weak reference, so its result is dropped if the fragment has
        // already been collected.
        new LocationReverseGeocoderAsyncTask(getGeocoder(), this.location, this).execute();

        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.detail_notifications_screen_title);
    }

    @Override
    public Screen getScreen() {
        return Screen.NOTIFICATION_ACCIDENT;
    }

}
