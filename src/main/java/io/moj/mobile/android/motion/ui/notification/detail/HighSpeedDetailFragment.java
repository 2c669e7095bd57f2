/*
 * Shows the detail card for a speed alert at a recorded position. The factory methods store the
 * vehicle id, position, address, a summary text and the time in the arguments, and onCreate reads
 * them back. onCreateView uses the summary as the card title and leaves the body empty. It also
 * uses the current time in place of a zero timestamp and starts a background reverse-geocode of
 * the position.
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

public class HighSpeedDetailFragment extends BasicMapNotificationDetailFragment {

    /**
     * This key is read back only through getSummaryTextFromBundle below.
     */
    private static final String BUNDLE_KEY_SUMMARY_TEXT = "BUNDLE_KEY_SUMMARY_TEXT";
    private String summaryText;

//region Factory Methods
    public static Bundle newArguments(String vehicleId, float lat, float lng, String address,
                                      String summaryText, long timestamp) {
        Bundle bundle = BasicMapNotificationDetailFragment.newArguments(vehicleId);
        bundle.putFloat("BUNDLE_KEY_LAT", lat);
        bundle.putFloat("BUNDLE_KEY_LNG", lng);
        bundle.putString("BUNDLE_KEY_ADDRESS", address);
        bundle.putString(BUNDLE_KEY_SUMMARY_TEXT, summaryText);
        bundle.putLong("BUNDLE_KEY_TIMESTAMP", timestamp);
        return bundle;
    }

    public static HighSpeedDetailFragment newInstance(String vehicleId, float lat, float lng, String address,
                                                      String summaryText, long timestamp) {
        HighSpeedDetailFragment frag = new HighSpeedDetailFragment();
        Bundle data = newArguments(vehicleId, lat, lng, address, summaryText, timestamp);
        frag.setArguments(data);
        return frag;
    }

//endregion

//region Arguments
    public static String getSummaryTextFromBundle(Bundle bundle) {
        // Returns null for a null bundle or a missing key; in that case the card title is set to
        // null.
        return bundle != null ? bundle.getString(BUNDLE_KEY_SUMMARY_TEXT) : null;
    }

//endregion

//region Fragment Lifecycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        location = getLocationFromBundle(getArguments());
        address = getAddressFromBundle(getArguments());
        summaryText = getSummaryTextFromBundle(getArguments());
        timestamp = getTimestampFromBundle(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // This is the same zero-to-now substitution as in the geofence variant. The stored field
        // keeps the chosen instant for later views of this instance.
        timestamp = timestamp == 0 ? DateTime.now().getMillis() : timestamp;
        String date = TimeUtils.formatServerTimestampLong(getContext(), timestamp);
        setDateString(date);
        setCardTitle(summaryText);
        setCardBody(null);
        // The lookup restarts with every new view, and its result goes back to this fragment.
        LocationReverseGeocoderAsyncTask addressTask = new LocationReverseGeocoderAsyncTask(getGeocoder(), location, this);
        addressTask.execute();

        return view;
    }
//endregion

//region TitledChildFragment Methods
    @Override
    public String getTitle() {
        // This goes through getContext(), so the fragment must be attached when it is called.
        return getContext().getString(R.string.detail_notifications_screen_title);
    }
//endregion

//region ScreenChildFragment Methods
    @Override
    public Screen getScreen() {
        // Tags this as the speed-limit screen for analytics.
        return Screen.NOTIFICATION_SPEED_LIMIT;
    }
//endregion
}
