/*
 * Shows the detail card for a harsh-driving event at a recorded position. The factory stores the
 * vehicle id, position and time in the arguments. onCreate restores them and uses the current time
 * in place of a zero timestamp. onCreateView fills the card from fixed string resources and starts
 * a background reverse-geocode of the position.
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

public class HarshEventDetailFragment extends BasicMapNotificationDetailFragment {

//region Factory Methods
    public static Bundle newArguments(String vehicleId, float lat, float lng, long timestamp) {
        // Unlike the geofence and speed variants, no address is stored here.
        Bundle bundle = BasicMapNotificationDetailFragment.newArguments(vehicleId);
        bundle.putFloat("BUNDLE_KEY_LAT", lat);
        bundle.putFloat("BUNDLE_KEY_LNG", lng);
        bundle.putLong("BUNDLE_KEY_TIMESTAMP", timestamp);
        return bundle;
    }

    public static HarshEventDetailFragment newInstance(String vehicleId, float lat, float lng, long timestamp) {
        HarshEventDetailFragment frag = new HarshEventDetailFragment();
        Bundle data = newArguments(vehicleId, lat, lng, timestamp);
        frag.setArguments(data);
        return frag;
    }

//endregion

//region Fragment Lifecycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        location = getLocationFromBundle(getArguments());
        timestamp = getTimestampFromBundle(getArguments());
        // Zero is taken to mean no time was supplied. Replacing it here, not in onCreateView,
        // means every view built for this instance shows the same instant. A recreated fragment
        // reads zero again and takes a new time.
        timestamp = timestamp == 0 ? DateTime.now().getMillis() : timestamp;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        String date = TimeUtils.formatServerTimestampLong(getContext(), timestamp);
        setDateString(date);
        setCardTitle(getString(R.string.detail_harsh_event_title));
        setCardBody(getString(R.string.detail_harsh_event_body));
        // A fresh lookup starts with each new view, and this fragment receives the result.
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
        return Screen.NOTIFICATION_HARSH_EVENT;
    }
//endregion
}
