/*
 * Detail screen for a device-unplugged alert that shows the event location on the shared map card.
 * Its arguments carry the vehicle id, coordinates, address and timestamp. onCreateView formats the
 * date, sets the card text and starts reverse geocoding of the location, with this fragment as the
 * callback. Before the base class handles a map point, the vehicle's battery is cleared and saved;
 * onPause puts the saved battery back.
 */
package io.moj.mobile.android.motion.ui.notification.detail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import io.moj.java.sdk.model.values.Battery;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.util.TimeUtils;

import org.joda.time.DateTime;

public class DeviceUnpluggedDetailFragment extends BasicMapNotificationDetailFragment {
    /**
     * Holds the battery taken off the vehicle while this screen shows it offline. It stays null
     * until decorateOfflineState finds a battery.
     */
    private Battery restorableVehicleBatteryState;

    public static Bundle newArguments(String vehicleId, float lat, float lng, String address, long timestamp) {
        // The base arguments hold the vehicle id; this method adds the alert-specific fields to
        // the same bundle.
        Bundle bundle = BasicMapNotificationDetailFragment.newArguments(vehicleId);

        bundle.putFloat(BUNDLE_KEY_LAT, lat);
        bundle.putFloat(BUNDLE_KEY_LNG, lng);
        bundle.putString(BUNDLE_KEY_ADDRESS, address);
        bundle.putLong(BUNDLE_KEY_TIMESTAMP, timestamp);

        return bundle;
    }

    public static DeviceUnpluggedDetailFragment newInstance(String vehicleId, float lat, float lng, String address, long timestamp) {
        DeviceUnpluggedDetailFragment frag = new DeviceUnpluggedDetailFragment();

        Bundle data = newArguments(vehicleId, lat, lng, address, timestamp);

        frag.setArguments(data);

        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.location = getLocationFromBundle(getArguments());
        this.address = getAddressFromBundle(getArguments());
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
        this.setCardTitle(this.getString(R.string.detail_device_unplugged_title));
        this.setCardBody(this.getString(R.string.detail_device_unplugged_body));

        new LocationReverseGeocoderAsyncTask(this.getGeocoder(), this.location, this).execute();

        return view;
    }

    @Override
    protected void setMapPoint(LatLng point) {
        // set to null just the first time
        decorateOfflineState();
        // Called after decorateOfflineState, so the base class sees the vehicle with its battery
        // already cleared.
        super.setMapPoint(point);
    }

    @Override
    public void onPause()
    {
        // Restored before the base pause runs, so the vehicle object leaves this screen with its
        // battery back.
        restoreVehicleState();
        super.onPause();
    }

    @Override
    public String getTitle() {
        return getString(R.string.detail_notifications_screen_title);
    }

    @Override
    public Screen getScreen() {
        return Screen.NOTIFICATION_DEVICE_UNPLUGGED;
    }

    private void restoreVehicleState(){
        // Does nothing if no battery was ever saved.
        if (decoratedVehicle != null && decoratedVehicle.getVehicle() != null && restorableVehicleBatteryState != null) {
            decoratedVehicle.getVehicle().setBattery(restorableVehicleBatteryState);
        }
    }



    private void decorateOfflineState() {
        // On later calls the battery is already null, so this guard skips them and the first saved
        // battery is not overwritten with null.
        if (decoratedVehicle != null && decoratedVehicle.getVehicle() != null && decoratedVehicle.getVehicle().getBattery() != null) {
            restorableVehicleBatteryState = decoratedVehicle.getVehicle().getBattery();
            decoratedVehicle.getVehicle().setBattery(null);
        }
    }
}
