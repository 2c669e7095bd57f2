/*
 * Hosts a TouchableMapFragment in the given container and relays the map's camera move and idle
 * events to an OnCameraChangeListener. The map starts locked, with gestures off, until
 * setLocked(false) is called. setGeofence clears any drawn circle and, once the map is ready, fits
 * the camera to the geofence's circle bounds. The first camera fit is instant; later ones animate
 * with gestures disabled. The map is requested on each onResume, and onMapReady registers the
 * camera listeners.
 */
package io.moj.mobile.android.motion.ui.settings.geofence;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import io.moj.java.sdk.math.UnitConverter;
import io.moj.java.sdk.model.Geofence;
import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.java.sdk.model.values.Distance;
import io.moj.mobile.android.motion.ui.BaseMapPresenter;
import io.moj.mobile.android.motion.ui.shared.MapInfoWindowAdapter;
import io.moj.mobile.android.motion.ui.shared.TouchableMapFragment;
import io.moj.mobile.android.motion.util.LocationUtils;
import io.moj.mobile.android.motion.util.MapUtils;
import io.moj.mobile.android.motion.util.SanityUtils;

import java.util.HashMap;
import java.util.Map;

public class SettingsGeofenceMapPresenter extends BaseMapPresenter implements
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveListener {
    private static final String TAG = SettingsGeofenceMapPresenter.class.getSimpleName();

    // state
    private boolean didCameraMove = false;
    /**
     * True from construction, so gestures stay off until the edit presenter unlocks the map.
     */
    private boolean isLocked = true;

    private TouchableMapFragment mapFragment;

    private OnCameraChangeListener cameraChangeListener;

    /**
     * Lazily created cache of converters to meters, keyed by the radius's unit.
     */
    private Map<DistanceUnit, UnitConverter> geofenceConverters;

    private Geofence geofence;
    private Circle geofenceCircle;

    SettingsGeofenceMapPresenter(FragmentManager fragmentManager, View mapContainer) {
        super(mapContainer);

        this.mapFragment = TouchableMapFragment.newInstance();

        // add the map
        fragmentManager.beginTransaction()
                .replace(mapContainer.getId(), mapFragment)
                .commit();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        // camera listeners
        map.setOnCameraMoveListener(this);
        map.setOnCameraIdleListener(this);

        map.setInfoWindowAdapter(new MapInfoWindowAdapter(getContext()));

        // initialize map options
        MapUtils.initializeMapLayout(mapFragment.getView(), this);
    }

    @Override
    protected void updateUiSettings() {
        if (!isMapReady()) {
            return;
        }

        map.setIndoorEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);

        // gestures only while unlocked
        map.getUiSettings().setAllGesturesEnabled(!isLocked);
        map.getUiSettings().setZoomGesturesEnabled(!isLocked);
        map.getUiSettings().setRotateGesturesEnabled(!isLocked);
    }

    @Override
    public void onCameraMove() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraMove(map, map.getCameraPosition());
        }
    }

    @Override
    public void onCameraIdle() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraMoveEnded(map, map.getCameraPosition());
        }
    }

    public void onResume() {
        // Each resume requests the map again, and onMapReady then registers the listeners again.
        mapFragment.getMapAsync(this);
    }

    public void onPause() {
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
        // Reapplies gesture settings right away, or does nothing if the map is not ready yet.
        updateUiSettings();
    }

    // "public" setters

    public void setGeofence(Geofence geofence) {
        this.geofence = geofence;
        // Camera work inside invalidate happens only when the map is ready.
        invalidate();
    }

    GoogleMap getGoogleMap() {
        return map;
    }

    TouchableMapFragment getMapFragment() {
        return mapFragment;
    }

    /**
     * Reads the live camera target, so the map must already be ready.
     */
    public LatLng getCenter() {
        return map.getCameraPosition().target;
    }

    // "private" helpers

    @Override
    protected void invalidate() {
        drawGeofence();
        updateCamera();
    }

    private void drawGeofence() {
        // Removes any circle currently on the map and forgets it.
        if (geofenceCircle != null) {
            geofenceCircle.remove();
            geofenceCircle = null;
        }
    }

    private void updateCamera() {
        if (isMapReady()) {
            updateCameraToGeofence();
        }
    }

    private void updateCamera(CameraUpdate cameraUpdate) {
        if (cameraUpdate == null) {
            return;
        }

        // After the first instant move, each later update animates and turns gestures off while it
        // runs, with this object passed as the animation callback.
        if (didCameraMove) {
            // disable user interaction when the camera is moved
            map.getUiSettings().setAllGesturesEnabled(false);

            // animate camera
            map.animateCamera(cameraUpdate, this);
        } else {
            // update camera instantly
            map.moveCamera(cameraUpdate);
            didCameraMove = true;
        }
    }

    private void updateCameraToGeofence() {
        LatLngBounds geofenceBounds = this.getGeofenceLatLngBounds();
        if (geofenceBounds != null) {
            // A padding of 0 fits the circle's bounds edge to edge in the map view.
            final int padding = 0;
            updateCamera(CameraUpdateFactory.newLatLngBounds(geofenceBounds, padding));
        }
    }

    private LatLngBounds getGeofenceLatLngBounds() {

        LatLng center = LocationUtils.toLatLng(geofence);
        LatLngBounds boundsForCircle = null;
        // Stays null when the center, region or radius is missing, and the camera is then left
        // where it is.
        if (center != null && geofence.getRegion() != null &&
                !SanityUtils.isNull(geofence.getRegion().getRadius())) {

            // convert to meters
            Distance radius = geofence.getRegion().getRadius();
            DistanceUnit geofenceUnit = SanityUtils.getUnit(radius);
            UnitConverter converter = getGeofenceConverter(geofenceUnit);
            float meters = converter.convert(SanityUtils.getValue(radius));

            boundsForCircle = MapUtils.getBoundsForCircle(center, meters);
        }

        return boundsForCircle;
    }

    private UnitConverter getGeofenceConverter(DistanceUnit geofenceUnit) {
        if (this.geofenceConverters == null) {
            this.geofenceConverters = new HashMap<>();
        }

        // Each unit's converter to meters is built once and reused.
        UnitConverter converter = geofenceConverters.get(geofenceUnit);
        if (converter == null) {
            converter = geofenceUnit.convertTo(DistanceUnit.METERS);
            geofenceConverters.put(geofenceUnit, converter);
        }

        return converter;
    }

    void setCameraChangeListener(OnCameraChangeListener cameraChangeListener) {
        this.cameraChangeListener = cameraChangeListener;
    }


    // listeners

    public static interface OnCameraChangeListener {
        public void onCameraMove(GoogleMap googleMap, CameraPosition position);

        public void onCameraMoveEnded(GoogleMap googleMap, CameraPosition position);
    }

}
