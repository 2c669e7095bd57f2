/*
 * Shows a map card that follows the vehicle. All map work goes to a MapPresenter configured in the
 * constructor, which also receives lifecycle, permission and data updates passed straight through.
 * Card visibility is set in two places: invalidate, run after setVehicle or setVehicles, which
 * needs a stored vehicle with a location, and onMapDataValidityChange, called back by the map
 * presenter. Whichever of the two runs last decides. Taps are caught by a separate click
 * container.
 */
package io.moj.mobile.android.motion.ui.home.presenter;

import android.location.Location;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.Polyline;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.ui.shared.InfoWindowConfiguration;
import io.moj.mobile.android.motion.ui.shared.MapConfiguration;
import io.moj.mobile.android.motion.ui.shared.MapPresenter;

import java.util.List;

public class MapCardPresenter implements MapPresenter.MapPresenterListener {
    private MapPresenter mapPresenter;
    private View containerForClicks;
    private CardView cardView;

    /**
     * The plain Vehicle unwrapped from the last DecoratedVehicle passed to setVehicle; invalidate
     * reads it to decide visibility.
     */
    private Vehicle vehicle;

    public MapCardPresenter(FragmentManager fragmentManager, CardView cardView) {
        this.cardView = cardView;
        View containerMap = cardView.findViewById(R.id.container_map);
        containerForClicks = cardView.findViewById(R.id.container_for_click);
        // Locked map that shows the user and the vehicle in fleet style, leaves out trip events
        // and uses the VEHICLE auto camera mode; setShowUser later rebuilds this from an edited
        // copy.
        MapConfiguration mapConfiguration = new MapConfiguration.Builder()
                .locked(true)
                .showingUser(true)
                .showingVehicle(true)
                .fleetStyle(true)
                .showingTripEvents(false)
                .cameraMode(MapConfiguration.AutoCameraMode.VEHICLE)
                .build();
        mapPresenter = new MapPresenter(fragmentManager, containerMap, mapConfiguration);
        // Registering this presenter as the listener is what lets onMapDataValidityChange toggle
        // the card.
        mapPresenter.setMapPresenterListener(this);
    }

    /**
     * This callback, like the other empty ones below, is received but does nothing to the card.
     */
    @Override
    public void onUserLocated(boolean located) {

    }

    @Override
    public void onMapMoved() {

    }

    @Override
    public void onMarkerClicked(LatLng position, float anchor, InfoWindowConfiguration.TargetMarker markerType) {

    }

    @Override
    public void onMapDataValidityChange(boolean hasValidData) {
        if (hasValidData) {
            cardView.setVisibility(View.VISIBLE);
        } else {
            cardView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onInactiveVehicleSelected(String vehicleId) {

    }

    @Override
    public void onInfoWindowClicked(LatLng position, InfoWindowConfiguration.TargetMarker markerType) {

    }

    public void onLocationPermissionUpdated() {
        mapPresenter.onLocationPermissionUpdated();
    }

    public void onResume() {
        mapPresenter.onResume();
    }

    public void onPause() {
        mapPresenter.onPause();
    }

    public void setVehicle(DecoratedVehicle vehicle) {
        // A null DecoratedVehicle clears the stored vehicle, so invalidate then hides the card.
        this.vehicle = vehicle == null ? null : vehicle.getVehicle();
        mapPresenter.setVehicle(vehicle);
        invalidate();
    }

    public void setVehicles(List<DecoratedVehicle> vehicles) {
        mapPresenter.setVehicles(vehicles);
        // The stored vehicle is not changed here, so invalidate rechecks the one from the last
        // setVehicle call.
        invalidate();
    }

    public void setUserLocation(Location userLocation) {
        mapPresenter.setUserLocation(userLocation);
    }

    public void setTrip(Trip trip) {
        mapPresenter.setTrip(trip, true);
    }

    public void setPolyline(Polyline polyline) {
        mapPresenter.setPolyline(polyline, true);
    }

    public void setCameraMode(MapConfiguration.AutoCameraMode cameraMode, boolean animateCamera) {
        mapPresenter.setCameraMode(cameraMode, animateCamera);
    }

    public void setShowUser(boolean showUser) {
        // The configuration is rebuilt from an edited copy of the current one, so only showingUser
        // changes and the other settings carry over.
        mapPresenter.setMapConfiguration(mapPresenter.getConfig().edit().showingUser(showUser).build());
    }

    private void invalidate() {
        //refresh whether the cardview is shown or not
        if (vehicle == null || vehicle.getLocation() == null) {
            cardView.setVisibility(View.GONE);
        } else {
            cardView.setVisibility(View.VISIBLE);
        }
    }

    public void setOnClickedListener(View.OnClickListener clickListener) {
        // The listener goes on the click container, not on the card or the map view.
        containerForClicks.setOnClickListener(clickListener);
    }

    public MapConfiguration getMapConfig() {
        return mapPresenter.getConfig();
    }

    public LatLng getUserLocation() {
        return mapPresenter.getUserLocation();
    }
}
