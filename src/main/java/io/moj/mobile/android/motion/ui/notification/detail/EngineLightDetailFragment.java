/*
 * Shows a check-engine-light notification as a basic detail card with the event date, fixed title
 * and body text, and an action button that opens a maps search for a mechanic. onCreate reads the
 * vehicle id and timestamp from the arguments into fields inherited from the base fragment.
 * onCreateView fills the card once the base view is built, and onActivityCreated starts a loader
 * whose Vehicle result is kept for the button's map intent.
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

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.util.MapUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

import org.joda.time.DateTime;

public class EngineLightDetailFragment extends BasicNotificationDetailFragment
        implements View.OnClickListener {

    private static final int LOADER_ID_VEHICLE = 0;

    private Vehicle vehicle;

    public EngineLightDetailFragment() {
        super();
    }

    /**
     * Keys are string literals rather than shared constants, so they must stay in step with what
     * the inherited bundle getters read.
     */
    public static Bundle newArguments(String vehicleId, long timestamp) {
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_KEY_VEHICLE_ID", vehicleId);
        bundle.putLong("BUNDLE_KEY_TIMESTAMP", timestamp);
        return bundle;
    }

    public static EngineLightDetailFragment newInstance(String vehicleId, long timestamp) {
        EngineLightDetailFragment frag = new EngineLightDetailFragment();
        Bundle data = newArguments(vehicleId, timestamp);
        frag.setArguments(data);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timestamp = getTimestampFromBundle(getArguments());
        // A timestamp of 0 is replaced with the current time, so the card shows when it was opened
        // instead of the epoch.
        timestamp = timestamp == 0L ? DateTime.now().getMillis() : timestamp;
        vehicleId = getVehicleIdFromBundle(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The base class builds the view first; the date and card text are set on it afterwards.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        String date = TimeUtils.formatServerTimestampLong(getContext(), timestamp);
        setDateString(date);

        setCardTitle(getString(R.string.detail_engine_light_title));
        setCardBody(getString(R.string.detail_engine_light_body));

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the base layout's action button is handled; vehicle may still be null if the
            // loader has not delivered yet.
            case R.id.btn_action: {
                Event event = Event.NOTIFICATION_TAP_MIL_MECHANIC;
                trackEvent(event);

                Location location = App.getGoogleApiClientHelper().getLastUserLocation();
                Intent mapIntent = MapUtils.newGoogleMapsIntent(location, vehicle,
                        getString(R.string.detail_map_query_mechanic));
                startActivity(mapIntent);
                break;
            }
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.detail_notifications_screen_title);
    }

    @Override
    public Screen getScreen() {
        return Screen.NOTIFICATION_MIL;
    }

    private final LoaderManager.LoaderCallbacks<Vehicle> vehicleLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Vehicle>() {
                @Override
                public Loader<Vehicle> onCreateLoader(int id, Bundle args) {
                    Context context = getContext();
                    // A missing vehicle id becomes an empty string for the loader.
                    String id2 = vehicleId == null ? "" : vehicleId;
                    return new EntityLoader<>(context, Vehicle.class, id2);
                }

                @Override
                public void onLoadFinished(Loader<Vehicle> loader, Vehicle data) {
                    // Only stored; it is read when the action button is tapped.
                    vehicle = data;
                }

                @Override
                public void onLoaderReset(Loader<Vehicle> loader) {

                }
            };
}
