/*
 * Binds a status card view to the current vehicle and trip, showing a driving-state line and an
 * address line, and offers an overflow menu that shares the vehicle's location through a map share
 * intent. The constructor looks up the child views and registers the overflow click. setVehicle,
 * setTrip and setVisibility each store their input and then call invalidate, which rebuilds the
 * whole card from the three stored values. The card stays hidden until a vehicle with a location
 * is set and visibility is VISIBLE, so the setters can be called in any order.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.data.model.VehicleState;
import io.moj.mobile.android.motion.util.LocationUtils;
import io.moj.mobile.android.motion.util.MapUtils;
import io.moj.mobile.android.motion.util.SanityUtils;

public class DrivingStatusCardPresenter implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    private View root;
    private View overflowImageView;
    private TextView drivingStatusTextView;
    private TextView addressTextView;
    private Vehicle vehicle;
    private Trip trip;
    /**
     * Starts true, so the card can appear as soon as a vehicle with a location is set, even if
     * setVisibility is never called.
     */
    private boolean isVisible = true;

    public DrivingStatusCardPresenter(View root) {
        this.root = root;
        overflowImageView = root.findViewById(R.id.img_overflow);
        drivingStatusTextView = (TextView) root.findViewById(R.id.txt_driving_status);
        addressTextView = (TextView) root.findViewById(R.id.txt_current_address);
        overflowImageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_overflow:
                // A new menu is built on each click. MenuPopupHelper wraps the menu's MenuBuilder
                // so that setForceShowIcon can show item icons, and the helper, not the PopupMenu,
                // displays it.
                PopupMenu menu = new PopupMenu(getContext(), overflowImageView);
                menu.inflate(R.menu.menu_share_location);
                menu.setOnMenuItemClickListener(this);
                MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), (MenuBuilder) menu.getMenu(), overflowImageView);
                menuHelper.setForceShowIcon(true);
                menuHelper.show();
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menu_share_location:
                // Both analytics events are tracked before the share activity starts. The overflow
                // icon can only be reached while the root is visible, and invalidate shows the
                // root only when a vehicle is set.
                Event.HOME_MAP_TAP_SHARE.track(getContext());
                Event.HOME_MAP_SHARE_SUCCESS.track(getContext());
                getContext().startActivity(MapUtils.newGoogleMapShareIntent(getContext(), vehicle));
                result = true;
                break;
        }
        return result;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
        invalidate();
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
        invalidate();
    }

    public void setVisibility(int visibility) {
        // Any value other than VISIBLE, including INVISIBLE, counts as hidden, and invalidate then
        // sets the root to GONE.
        this.isVisible = visibility == View.VISIBLE;
        invalidate();
    }

    /**
     * Refreshes the card from the current vehicle and trip.
     */
    private void invalidate() {
        if (vehicle != null && vehicle.getLocation() != null && isVisible) {
            root.setVisibility(View.VISIBLE);
            VehicleState state = VehicleState.fromVehicle(getContext(), vehicle);
            // The location is already non-null in this branch; SanityUtils.isNull decides whether
            // the share overflow is offered.
            overflowImageView.setVisibility(SanityUtils.isNull(vehicle.getLocation()) ? View.GONE : View.VISIBLE);

            // setting address
            String stateText;
            // The trip's start address is used only when the trip belongs to this vehicle (ids
            // equal) and the state is DRIVING or DRIVING_BUT_OFFLINE; in every other case the
            // vehicle's current location is shown.
            if (trip != null && trip.getVehicleId().equals(vehicle.getId()) &&
                    (state == VehicleState.DRIVING || state == VehicleState.DRIVING_BUT_OFFLINE)) {
                String address = LocationUtils.formatAddress(trip.getStartLocation());
                if (address == null) {
                    address = getContext().getString(R.string.home_map_unknown_car_location);
                }
                // The start address, or the unknown-location text when formatting returned null,
                // is inserted into the "from" format string.
                address = getContext().getString(R.string.home_map_car_location_from, address);
                addressTextView.setText(address);
                if (state == VehicleState.DRIVING_BUT_OFFLINE) {
                    // When the vehicle is driving but offline, the OFFLINE text and the
                    // locating-vehicle text are joined directly, with no separator added here.
                    stateText = getContext().getString(VehicleState.OFFLINE.getTextResId()) + getContext().getString(R.string.home_map_car_location_locating_vehicle);
                } else {
                    stateText = getContext().getString(state.getTextResId());
                }
            } else {
                String address = LocationUtils.formatAddress(vehicle.getLocation());
                if (address == null) {
                    address = getContext().getString(R.string.home_map_unknown_car_location);
                }
                String widgetText = getContext().getString(R.string.home_map_car_location, address);
                addressTextView.setText(widgetText);
                stateText = getContext().getString(state.getTextResId());
            }

            drivingStatusTextView.setText(stateText);

        } else {
            // Reached when there is no vehicle, no location, or visibility is off; the text views
            // keep their previous content.
            root.setVisibility(View.GONE);
        }
    }

    private Context getContext() {
        return root.getContext();
    }

}
