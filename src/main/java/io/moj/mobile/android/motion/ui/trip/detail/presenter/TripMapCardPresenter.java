/*
 * Shows a trip's route, trip events and stats on a card, and hides the card until it has enough
 * data to draw. The constructor builds a locked map that frames the route, and it registers the
 * card as the map presenter's listener. Callers feed in the vehicle and the trip, and each setter
 * forwards data to the map presenter and the stats legend. Card visibility has two writers: the
 * local completeness check in updateVisibility and the map's data-validity callback. Whichever
 * runs last decides what the user sees.
 */
package io.moj.mobile.android.motion.ui.trip.detail.presenter;

import android.location.Location;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.values.Polyline;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.ui.shared.InfoWindowConfiguration;
import io.moj.mobile.android.motion.ui.shared.MapConfiguration;
import io.moj.mobile.android.motion.ui.shared.MapPresenter;
import io.moj.mobile.android.motion.ui.shared.TripStatsLegendPresenter;

public class TripMapCardPresenter implements MapPresenter.MapPresenterListener {
    private static final float DEFAULT_ZOOM = 10;

    private CardView cardView;
    private MapPresenter mapPresenter;
    private TripStatsLegendPresenter legendBar;
    private Trip trip;
    private DecoratedVehicle vehicle;

    public TripMapCardPresenter(FragmentManager fragmentManager, CardView cardView) {
        this.cardView = cardView;
        View mapContainerView = cardView.findViewById(R.id.container_map);
        MapConfiguration.Builder configBuilder = new MapConfiguration.Builder()
                .locked(true)
                .showingUser(false)
                .showingVehicle(false)
                .showingTripEvents(true)
                .cameraMode(MapConfiguration.AutoCameraMode.ROUTE)
                .cameraAnimation(MapConfiguration.CameraAnimation.ALL);
        // When a last user position is known, the camera starts on it at zoom 10 until route
        // framing takes over; with no known position, the map keeps its own default camera.
        LatLng userLatLng = App.getGoogleApiClientHelper().getLastUserLatLng();
        if (userLatLng != null) {
            CameraPosition initialCamera = new CameraPosition.Builder().target(userLatLng).zoom(DEFAULT_ZOOM).build();
            configBuilder.withInitialCamera(initialCamera);
        }
        mapPresenter = new MapPresenter(fragmentManager, mapContainerView, configBuilder.build());
        // Registering here is what lets onMapDataValidityChange show or hide the card.
        mapPresenter.setMapPresenterListener(this);
        legendBar = new TripStatsLegendPresenter(cardView.findViewById(R.id.container_stats));
    }

    public MapConfiguration getMapConfig() {
        return mapPresenter.getConfig();
    }

    public void onResume() {
        mapPresenter.onResume();
    }

    public void onPause() {
        mapPresenter.onPause();
    }

    public void setVehicle(DecoratedVehicle vehicle) {
        this.vehicle = vehicle;
        // Visibility is updated even for a null vehicle, so clearing the vehicle hides the card,
        // but a null vehicle is never passed on to the map presenter.
        updateVisibility();
        if (vehicle != null) {
            mapPresenter.setVehicle(vehicle);
        }
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
        mapPresenter.setTrip(trip, true);
        // A Polyline wrapper is always passed, even for a null trip, in which case its inner value
        // is null; the map presenter never receives a null Polyline object itself.
        Polyline polyline = new Polyline();
        polyline.setPolyline(trip == null ? null : trip.getPolyline());
        mapPresenter.setPolyline(polyline, true);
        legendBar.fillStats(trip);
        updateVisibility();
    }

    public void setUserLocation(Location userLocation) {
        mapPresenter.setUserLocation(userLocation);
    }

    public void setMapClickListener(MapPresenter.OnMapClickListener mapClickListener) {
        mapPresenter.setMapClickListener(mapClickListener);
    }

    /**
     * The card and legend are shown only when there is a vehicle with inner vehicle data and a
     * trip with both start and end locations; any missing piece hides both.
     */
    private void updateVisibility() {
        if (vehicle != null && vehicle.getVehicle() != null && trip != null && trip.getStartLocation() != null && trip.getEndLocation() != null) {
            cardView.setVisibility(View.VISIBLE);
            legendBar.setVisibility(View.VISIBLE);
        } else {
            cardView.setVisibility(View.GONE);
            legendBar.setVisibility(View.GONE);
        }
    }

    /**
     * This sets only the card's visibility and leaves the legend's as it is, so it can override
     * what updateVisibility decided.
     */
    @Override
    public void onMapDataValidityChange(boolean validData) {
        cardView.setVisibility(validData ? View.VISIBLE : View.GONE);
    }

    /**
     * The card reacts only to data-validity changes; this and the remaining map callbacks are
     * intentionally empty.
     */
    @Override
    public void onUserLocated(boolean isUserLocationAvailable) {

    }

    @Override
    public void onMapMoved() {

    }

    @Override
    public void onMarkerClicked(LatLng position, float bearing, InfoWindowConfiguration.TargetMarker markerType) {

    }

    @Override
    public void onInactiveVehicleSelected(String vehicleId) {

    }

    @Override
    public void onInfoWindowClicked(LatLng position, InfoWindowConfiguration.TargetMarker markerType) {

    }
}
