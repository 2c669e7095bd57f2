/*
 * Shows one vehicle marker on a non-interactive Google map. In GEOFENCE mode it also draws the
 * geofence circle and frames the camera around both. The constructor puts a map fragment into the
 * container, and onResume asks that fragment for the map. Each setter then calls invalidate, which
 * places the marker, redraws the circle and moves the camera, in that order. Every drawing step
 * checks isMapReady, so setters called before the map arrives only store state for a later
 * invalidate. Geofence radii are converted to meters through converters cached per distance unit.
 */
package io.moj.mobile.android.motion.ui.notification.detail;

import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.moj.java.sdk.math.UnitConverter;
import io.moj.java.sdk.model.Geofence;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.java.sdk.model.values.Distance;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.ui.BaseMapPresenter;
import io.moj.mobile.android.motion.ui.shared.TouchableMapFragment;
import io.moj.mobile.android.motion.util.LocationUtils;
import io.moj.mobile.android.motion.util.MapUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A map presenter meant to display a vehicle and a geofence.
 */

public class BasicNotificationMapPresenter extends BaseMapPresenter implements GoogleMap.CancelableCallback {
    private static final String TAG = BasicNotificationMapPresenter.class.getSimpleName();

    /**
     * Fixed at construction. VEHICLE_LOCATION centers on the car alone; GEOFENCE also draws the
     * geofence and fits it and the car into view.
     */
    public enum MapMode {
        VEHICLE_LOCATION, GEOFENCE
    }

    private TouchableMapFragment mapFragment;

    private DecoratedVehicle vehicle;
    private LatLng vehicleLocation;

    private MapMode mapMode;
    private Geofence geofence;
    /**
     * Created lazily by getGeofenceConverter and filled with one converter per unit on first use,
     * so repeated redraws reuse them.
     */
    private Map<DistanceUnit,UnitConverter> geofenceConverters;

    /**
     * Kept so later redraws move and re-icon the existing marker instead of adding a second one.
     */
    private Marker vehicleMarker;
    /**
     * Held so drawGeofence can remove the previous circle before it adds a new one.
     */
    private Circle geofenceCircle;

    BasicNotificationMapPresenter(FragmentManager fragmentManager, View mapContainer, MapMode mapMode) {
        super(mapContainer);
        this.mapMode = mapMode;

        mapFragment = TouchableMapFragment.newInstance();
        // Only the fragment is placed into the container's id here; the map itself is requested in
        // onResume.
        fragmentManager.beginTransaction().replace(mapContainer.getId(), mapFragment).commit();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        MapUtils.initializeMapLayout(mapFragment.getView(), this);
    }

    @Override
    protected void updateUiSettings() {
        // Turns off the toolbar, indoor view and all gestures, so the map is a fixed preview that
        // changes only through this presenter's camera moves.
        if (isMapReady()) {
            map.setIndoorEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(false);
            map.getUiSettings().setIndoorLevelPickerEnabled(false);
            map.getUiSettings().setZoomGesturesEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(false);
        }
    }

    public void onResume() {
        // Requested on every resume; the map API answers through onMapReady on this presenter.
        mapFragment.getMapAsync(this);
    }

    public void onPause() {}

    public void setVehicle(Vehicle vehicle) {
        setVehicle(new DecoratedVehicle(vehicle), true);
    }

    /**
     * The location is derived once here. A null wrapper or null inner vehicle gives a null
     * location, which makes the marker and camera steps skip. Passing false for update stores the
     * vehicle without redrawing.
     */
    public void setVehicle(DecoratedVehicle vehicle, boolean update) {
        this.vehicle = vehicle;
        this.vehicleLocation = vehicle != null && vehicle.getVehicle() != null ?
                LocationUtils.toLatLng(vehicle.getVehicle().getLocation()) : null;

        if (update) {
            invalidate();
        }
    }

    public void setVehicle(DecoratedVehicle vehicle) {
        setVehicle(vehicle, true);
    }

    public void setGeofence(Geofence geofence) {
        this.geofence = geofence;

        invalidate();
    }

    public LatLng getCenter() {
        // Reads the camera target straight from the map, so the map must already be ready.
        return map.getCameraPosition().target;
    }

    @Override
    protected void invalidate() {
        // Each step checks readiness and missing data itself, so invalidate can be called at any
        // point in the lifecycle.
        positionVehicleMarker();
        drawGeofence();
        updateCamera();
    }

    private void positionVehicleMarker() {
        // Does nothing until both the map and a location exist. The icon is rebuilt on every call
        // from the current vehicle.
        if (isMapReady() && vehicleLocation != null) {
            BitmapDescriptor carIcon = buildActiveCarBitmapDescriptor(vehicle);

            if (vehicleMarker == null) {
                vehicleMarker = map.addMarker(new MarkerOptions()
                        .position(vehicleLocation)
                        .icon(carIcon));
                // Z-index 7 keeps the marker below the geofence circle, which is drawn at 10.
                vehicleMarker.setZIndex(7.f);
            } else {
                vehicleMarker.setPosition(vehicleLocation);
                vehicleMarker.setIcon(carIcon);
            }
        }
    }



    /**
     * Combines the vehicle model's online icon with the decoration color, resolved to a color int,
     * into a large bubble marker.
     */
    private BitmapDescriptor buildActiveCarBitmapDescriptor(DecoratedVehicle decoratedVehicle) {
        int onlineIconId = decoratedVehicle.getDecoration().getModel().getOnlineIconId();
        int bubbleColorId = ContextCompat.getColor(getContext(), decoratedVehicle.getDecoration().getColor().getColorId(getContext()));

        return MapUtils.buildLargeBubbleMarker(getContext(), onlineIconId, bubbleColorId, 0);
    }

    private void drawGeofence() {
        // Runs even before the map is ready, so each call starts with no circle and repeated
        // invalidates never stack circles.
        if (geofenceCircle != null) {
            geofenceCircle.remove();
            geofenceCircle = null;
        }

        if (isMapReady() && mapMode == MapMode.GEOFENCE) {
            LatLng center = LocationUtils.toLatLng(geofence);

            // A geofence with no center, region or radius draws nothing. For example, a 2 km
            // radius goes through the kilometers-to-meters converter and the circle gets 2000
            // meters.
            if (center != null && geofence.getRegion() != null && !SanityUtils.isNull(geofence.getRegion().getRadius())) {
                Distance radius = geofence.getRegion().getRadius();

                DistanceUnit geofenceUnit = SanityUtils.getUnit(radius);
                UnitConverter converter = getGeofenceConverter(geofenceUnit);
                float meters = converter.convert(SanityUtils.getValue(radius));

                geofenceCircle = map.addCircle(new CircleOptions()
                        .center(center)
                        .radius(meters)
                        .strokeColor(ContextCompat.getColor(getContext(), geofenceStrokeColor))
                        .strokeWidth(2.f)
                        .zIndex(10.f)
                        .fillColor(ContextCompat.getColor(getContext(), geofenceFillColor)));
            }
        }
    }

    private void updateCamera() {
        if (isMapReady()) {
            switch (mapMode) {
                case VEHICLE_LOCATION:
                    updateCameraToVehicle();
                    break;
                case GEOFENCE:
                    updateCameraToGeofenceAndVehicle();
                    break;
            }
        }
    }

    private void updateCameraToVehicle() {
        if (vehicleLocation != null) {
            // Uses a fixed zoom of 13 centered on the car. The camera stays put while the location
            // is unknown.
            updateCamera(CameraUpdateFactory.newLatLngZoom(vehicleLocation, 13.f));
        }
    }

    private void updateCameraToGeofenceAndVehicle() {
        LatLngBounds geofenceBounds = getGeofenceLatLngBounds();

        // Both the geofence and the car must be known, otherwise the camera does not move. The
        // bounds include the fence corners and the car, so both stay visible even when the car is
        // outside the fence.
        if (geofenceBounds != null && vehicleLocation != null) {
            LatLngBounds bounds = new LatLngBounds.Builder()
                    .include(geofenceBounds.northeast)
                    .include(geofenceBounds.southwest)
                    .include(vehicleLocation)
                    .build();

            // The padding keeps the fence edge and the car off the map border.
            updateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapMode == MapMode.GEOFENCE ? getPadding() : 0));
        }
    }

    private void updateCamera(CameraUpdate cameraUpdate) {
        if (cameraUpdate != null) map.moveCamera(cameraUpdate);
    }

    /**
     * Repeats drawGeofence's radius conversion but does not need the map. It returns null when the
     * geofence is incomplete.
     */
    private LatLngBounds getGeofenceLatLngBounds() {
        LatLngBounds bounds = null;
        LatLng center = LocationUtils.toLatLng(geofence);

        if (center != null && geofence.getRegion() != null && !SanityUtils.isNull(geofence.getRegion().getRadius())) {
            Distance radius = geofence.getRegion().getRadius();

            DistanceUnit geofenceUnit = SanityUtils.getUnit(radius);
            UnitConverter converter = getGeofenceConverter(geofenceUnit);
            float meters = converter.convert(SanityUtils.getValue(radius));

            bounds = MapUtils.getBoundsForCircle(center, meters);
        }

        return bounds;
    }

    private int getPadding() {
        return (int)ViewUtils.dpToPx(getContext().getResources(), 48);
    }

    /**
     * Builds the converter for a unit the first time that unit is seen; a later call with the same
     * unit returns the cached instance.
     */
    private UnitConverter getGeofenceConverter(DistanceUnit geofenceUnit) {
        if (geofenceConverters == null) {
            geofenceConverters = new HashMap<>();
        }

        UnitConverter converter = geofenceConverters.get(geofenceUnit);
        if (converter == null) {
            converter = geofenceUnit.convertTo(DistanceUnit.METERS);
            geofenceConverters.put(geofenceUnit, converter);
        }

        return converter;
    }
}
