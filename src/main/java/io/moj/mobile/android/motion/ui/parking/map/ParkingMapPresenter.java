/*
 * Drives a Google Map fragment for a parking screen: it draws a user marker, a search pin and
 * priced parking pins, moves the camera, and reports taps and camera stops through MapCallback.
 * The constructor reuses or creates the map fragment, and onResume asks for the map
 * asynchronously. No drawing or camera work happens until both onMapLoaded and the layout callback
 * have set their flags (see isMapReady). invalidate() redraws the search and user markers and the
 * camera, while positionParkingMarkers() adds pins only for locations not already in
 * parkingMarkers. A selection is shown by removing a pin and re-adding it with another color and
 * z-index, tracked through selectedParkingId and markerSelected.
 */
package io.moj.mobile.android.motion.ui.parking.map;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.parking.ParkingPop;
import io.moj.mobile.android.motion.helper.UserRotationHelper;
import io.moj.mobile.android.motion.ui.shared.TouchableMapFragment;
import io.moj.mobile.android.motion.util.LocationUtils;
import io.moj.mobile.android.motion.util.MapUtils;
import io.moj.mobile.android.motion.util.ParkingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class ParkingMapPresenter implements
        OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback,
        MapUtils.MapLayoutListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnMapClickListener,
        UserRotationHelper.OnUserRotationListener, View.OnTouchListener {

    /**
     * Pins with the higher z-index draw on top, so the selected pin (1) sits above the grey ones
     * (0).
     */
    private static final float Z_INDEX_INACTIVE = 0.0f;
    private static final float Z_INDEX_ACTIVE = 1.0f;
    private static final float DEFAULT_CAMERA_ZOOM = 14.0f;
    /**
     * Anchors are fractions of the icon size: pins are anchored near their bottom (85% down) so
     * the tip meets the coordinate, while the round user icon is centered.
     */
    private static final float ANCHOR_PIN_X = 0.5f;
    private static final float ANCHOR_PIN_Y = 0.85f;
    private static final float ANCHOR_CIRCLE_X = 0.5f;
    private static final float ANCHOR_CIRCLE_Y = 0.5f;
    private static final String TAG_MAP_FRAGMENT = "TAG_MAP_FRAGMENT";
    /**
     * Resource id resolved from the theme's colorPrimary; pinMarkerOnMap turns it into the
     * selected pin's color.
     */
    private int primaryMarkerColorResId;

    private GoogleMap map;
    /**
     * Both layout and load flags must be true before any marker or camera call runs; each drawing
     * method checks them through isMapReady.
     */
    private boolean isMapLoaded = false;
    private boolean isMapLayoutResolved = false;
    /**
     * Once any camera move is made, later moves only pan and keep the user's zoom instead of
     * resetting to DEFAULT_CAMERA_ZOOM.
     */
    private boolean hasCameraUpdated = false;
    /**
     * Set by a drag on the map fragment and reported, inverted, as movedAutomatically when the
     * camera stops; callers reset it through setHasUserMovedMap.
     */
    private boolean hasUserMovedMap = false;

    private final List<ParkingPop> parkingLocations = new ArrayList<>();
    /**
     * Keyed by the live Marker object; a ParkingPop counts as pinned when it appears as a value
     * here, so every marker.remove() must drop its entry too.
     */
    private final Map<Marker, ParkingPop> parkingMarkers = new HashMap<>();
    private Marker userMarker;
    private BitmapDescriptor personIconBitmapDescriptor;
    private Marker searchMarker;
    private BitmapDescriptor searchIconBitmapDescriptor;
    private LatLng userLocation;
    private LatLng vehicleLocation;
    private LatLng searchCenter;
    /**
     * Camera target followed during moves; it has first priority in updateCamera and is cleared by
     * setCenter so a new search center can take over.
     */
    private LatLng center;
    private String selectedParkingId;
    private View mapContainer;
    private TouchableMapFragment mapFragment;
    private UserRotationHelper userRotationHelper;
    /**
     * The highlighted pin; while selected its tag holds its ParkingPop.
     */
    private Marker markerSelected;
    private float userRotationInDegrees;

    private MapCallback callback;

    ParkingMapPresenter(FragmentManager fragmentManager, View mapContainer, LatLng userLocation) {
        this.mapContainer = mapContainer;
        this.userLocation = userLocation;
        TypedValue typedValue = new TypedValue();
        // The third argument resolves references, so resourceId points at the color resource
        // rather than an attribute.
        getContext().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        primaryMarkerColorResId = typedValue.resourceId;
        // An initial camera is only given to a new fragment when the user location is already
        // known.
        CameraPosition cameraPosition = userLocation == null ? null : new CameraPosition.Builder().target(userLocation).build();
        Fragment fragmentMap = fragmentManager.findFragmentByTag(TAG_MAP_FRAGMENT);
        // A fragment found by tag (for example after the activity is recreated) already has its
        // layout, so the layout wait is skipped.
        if (fragmentMap != null && fragmentMap instanceof TouchableMapFragment) {
            this.mapFragment = (TouchableMapFragment) fragmentMap;
            isMapLayoutResolved = true;
        } else {
            // Otherwise a new fragment is created and placed into the container view.
            this.mapFragment = cameraPosition == null ? TouchableMapFragment.newInstance() : TouchableMapFragment.newInstance(new GoogleMapOptions().camera(cameraPosition));
            fragmentManager.beginTransaction()
                    .replace(mapContainer.getId(), this.mapFragment, TAG_MAP_FRAGMENT)
                    .commit();
        }

        // The touch listener is what lets onTouch detect user drags.
        mapFragment.setOnTouchListener(this);
        userRotationHelper = new UserRotationHelper(getContext(), this);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        updateUiSettings();
        personIconBitmapDescriptor = MapUtils.buildDrawableMarker(getContext(), R.drawable.mk_user_icon, 0);

        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        int colorResId = typedValue.resourceId;
        searchIconBitmapDescriptor = MapUtils.buildSearchPinMarker(getContext(), ContextCompat.getColor(getContext(), colorResId));

        map.setOnMapLoadedCallback(this);
        map.setOnCameraMoveListener(this);
        map.setOnCameraIdleListener(this);
        map.setOnMarkerClickListener(this);
        map.setOnMapClickListener(this);

        // A first-time map waits for onMapLayout before drawing.
        if (!isMapLayoutResolved) {
            MapUtils.initializeMapLayout(mapFragment.getView(), this);
        } else {
            // A reused fragment may still show markers from before; clearing the map invalidates
            // userMarker and searchMarker, so they are dropped here to be re-added by invalidate().
            map.clear();
            searchMarker = null;
            parkingMarkers.clear();
            if (userMarker != null) {
                userMarker.remove();
                userMarker = null;
            }
            invalidate();
            positionParkingMarkers();
        }
    }

    @Override
    public void onMapLoaded() {
        // updateUiSettings and drawing did nothing in onMapReady unless the map was already ready,
        // so they are repeated once loading completes.
        isMapLoaded = true;
        updateUiSettings();
        invalidate();
        positionParkingMarkers();
    }

    @Override
    public void onMapLayout(View mapView) {
        // Second half of the readiness condition; drawing is retried here in case the map had
        // already loaded.
        isMapLayoutResolved = true;
        invalidate();
        positionParkingMarkers();
    }

    @Override
    public void onCameraMove() {
        // Following the target means later invalidate() calls find center close to the camera and
        // leave it where the user panned, instead of snapping back to the search center.
        center = map.getCameraPosition().target;
    }

    @Override
    public void onCameraIdle() {
        if (callback != null) {
            // movedAutomatically is true when no drag has been seen since hasUserMovedMap was last
            // reset.
            callback.onNewMapCenterPoint(map.getCameraPosition().target,
                    map.getCameraPosition().zoom,
                    !hasUserMovedMap);
        }
    }

    @Override
    public void onUserRotated(float rotationInDegrees) {
        // Redraws only when the heading actually changes, so repeated equal readings cost no
        // marker updates.
        if (userRotationInDegrees != rotationInDegrees) {
            this.userRotationInDegrees = rotationInDegrees;
            invalidate();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_MOVE counts as a user move, so plain taps don't set the flag; returning
        // false lets the map still handle the event.
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            hasUserMovedMap = true;
        }
        return false;
    }

    public void enableMapMoving(boolean enable) {
        // Calls made before the map is ready have no effect, and updateUiSettings re-enables all
        // gestures when the map loads.
        if (isMapReady()) {
            map.getUiSettings().setAllGesturesEnabled(enable);
        }
    }

    public void setUserLocation(LatLng userLocation) {
        // No redraw here; the new location appears on the next invalidate().
        this.userLocation = userLocation;
    }

    public void onResume() {
        // The fragment's lifecycle is forwarded by hand, and getMapAsync on each resume makes
        // onMapReady run again to rebuild the markers.
        mapFragment.onResume();
        mapFragment.getMapAsync(this);
        userRotationHelper.resume();
        invalidate();
    }

    public void onPause() {
        mapFragment.onPause();
        userRotationHelper.pause();
        // Entries are dropped so that, when the map is rebuilt on resume, positionParkingMarkers
        // re-adds every pin.
        parkingMarkers.clear();
    }

    public void setVehicle(Vehicle vehicle) {
        if (vehicle != null && vehicle.getLocation() != null) {
            this.vehicleLocation = LocationUtils.toLatLng(vehicle.getLocation());
        } else {
            this.vehicleLocation = null;
        }

        invalidate();
    }

    public void setCenter(LatLng center) {
        this.searchCenter = center;
        // Clearing center gives searchCenter priority in updateCamera.
        this.center = null;
        invalidate();
    }

    public void setParkingLocations(List<ParkingPop> parkingLocations) {
        // A null list is ignored and the current pins stay.
        if (parkingLocations != null) {
            // Pins whose ParkingPop is absent from the new list (by equals) are removed; kept ones
            // stay drawn. Example: old A, B and new B, C removes A, keeps B, and
            // positionParkingMarkers adds C.
            for (Iterator<Map.Entry<Marker, ParkingPop>> it = parkingMarkers.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Marker, ParkingPop> entry = it.next();
                if (entry != null && !parkingLocations.contains(entry.getValue())) {
                    entry.getKey().remove();
                    it.remove();
                }
            }

            this.parkingLocations.clear();
            this.parkingLocations.addAll(parkingLocations);
            positionParkingMarkers();
        }
    }

    void updateTimeParkingSpots(String startTime, String endTime) {
        // Changes the shared ParkingPop objects in place; pins already drawn are not rebuilt here.
        for (ParkingPop parkingPop : parkingLocations) {
            parkingPop.getAvailabilityDetails().setStartTime(startTime);
            parkingPop.getAvailabilityDetails().setEndTime(endTime);
        }
    }

    public void setSelectedParkingId(String selectedParkingId) {
        // Only stores the id; pins pick up the selection the next time pinMarkerOnMap draws them.
        this.selectedParkingId = selectedParkingId;
    }

    public void setHasUserMovedMap(boolean hasUserMovedMap) {
        this.hasUserMovedMap = hasUserMovedMap;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only parking pins react; returning true for every marker stops the map's default tap
        // handling, including for the user and search markers.
        if (callback != null && parkingMarkers.containsKey(marker)) {
            // Tapping the pin that is already selected toggles the selection off.
            if (marker.getTag() != null
                    && ((ParkingPop) marker.getTag()).getLocationId() != null && ((ParkingPop) marker.getTag()).getLocationId().equals(this.selectedParkingId)) {
                deselectMarker();
            } else {
                selectMarker(marker);
            }
        }
        return true;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Tapping empty map clears the selection, but only while a callback is attached.
        if (callback != null) {
            deselectMarker();
        }
    }

    public LatLng getUserLocation() {
        return userLocation;
    }

    public LatLng getVehicleLocation() {
        return vehicleLocation;
    }

    public String getSelectedParkingId() {
        return selectedParkingId;
    }

    public LatLng getMapCenter() {
        return map != null && map.getCameraPosition() != null ? map.getCameraPosition().target : null;
    }

    public void setCallback(MapCallback callback) {
        this.callback = callback;
    }

    /**
     * Get a context for this view, in order to determine any styling.
     *
     * @return The context of the map container view.
     */
    private Context getContext() {
        return mapContainer.getContext();
    }

    private void selectMarker(Marker marker) {

        if (markerSelected != null && markerSelected.getTag() != null) {

            // Marker ids are compared because the selected marker is a re-added object.
            if (marker.getId().equals(markerSelected.getId())) {
                // Do not execute any transaction if the same icon is clicked
                return;
            }

            deselectMarker();
        }

        ParkingPop parkingPop = parkingMarkers.get(marker);

        // callback is non-null here because onMarkerClick checks it before calling.
        callback.onParkingSpotSelected(parkingPop);

        markerSelected = marker;

        // The id is set before pinMarkerOnMap so the re-added pin gets the primary color and the
        // active z-index.
        setSelectedParkingId(parkingPop.getLocationId());
        markerSelected.setTag(parkingPop);

        // The grey marker is replaced by a highlighted one at z-index 1, and
        // pinMarkerOnMap repoints markerSelected to that new marker.
        parkingMarkers.remove(marker);
        marker.remove();
        pinMarkerOnMap(parkingPop);
    }

    private void deselectMarker() {
        if (markerSelected != null && markerSelected.getTag() != null) {
            markerSelected.setZIndex(Z_INDEX_INACTIVE);
            // Clearing the id first makes pinMarkerOnMap redraw the pin grey and not assign it
            // back to markerSelected.
            setSelectedParkingId(null);
            ParkingPop parkingPop = (ParkingPop) markerSelected.getTag();
            parkingMarkers.remove(markerSelected);
            markerSelected.remove();
            pinMarkerOnMap(parkingPop);
            markerSelected.setTag(null);
            markerSelected = null;
        }
        if (callback != null) {
            // Listeners are told even when nothing was selected, for example after any plain map
            // tap.
            callback.onMarkerSelectionCleared();
        }
    }

    private void updateUiSettings() {
        if (isMapReady()) {
            // Applied only once the map is ready; onMapLoaded calls this again, so it also resets
            // gestures that enableMapMoving had turned off earlier.
            map.setIndoorEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(true);
            map.getUiSettings().setIndoorLevelPickerEnabled(false);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(false);
        }
    }

    private boolean isMapReady() {
        return isMapLoaded && isMapLayoutResolved;
    }

    /**
     * Refresh the map layer by re-positioning the search and user markers, and then update the
     * camera position.
     */
    private void invalidate() {
        positionSearchMarker();
        positionUserMarker();
        updateCamera();
    }

    private void positionSearchMarker() {
        if (isMapReady()) {
            if (searchCenter != null) {
                // Created lazily, since the icon descriptors are only built in onMapReady.
                if (searchMarker == null) {
                    MarkerOptions personMarkerOptions = new MarkerOptions()
                            .position(searchCenter)
                            .icon(searchIconBitmapDescriptor)
                            .anchor(ANCHOR_PIN_X, ANCHOR_PIN_Y);
                    searchMarker = map.addMarker(personMarkerOptions);
                } else {
                    searchMarker.setPosition(searchCenter);
                }
            } else if (searchMarker != null) {
                searchMarker.remove();
                searchMarker = null;
            }
        }
    }

    private void positionUserMarker() {
        if (isMapReady()) {
            if (userLocation != null) {
                if (userMarker == null) {
                    MarkerOptions personMarkerOptions = new MarkerOptions()
                            .position(userLocation)
                            .icon(personIconBitmapDescriptor)
                            .anchor(ANCHOR_CIRCLE_X, ANCHOR_CIRCLE_Y);
                    userMarker = map.addMarker(personMarkerOptions);
                } else {
                    userMarker.setPosition(userLocation);
                }
                // Rotation is applied on every pass, so a new heading from onUserRotated shows
                // after invalidate().
                userMarker.setRotation(userRotationInDegrees);
            } else if (userMarker != null) {
                userMarker.remove();
                userMarker = null;
            }
        }
    }

    private void positionParkingMarkers() {
        if (isMapReady()) {
            for (ParkingPop parkingPop : parkingLocations) {
                // Skips entries without full coordinates and ones already pinned; containsValue
                // scans every marker entry.
                if (parkingPop != null
                        && parkingPop.getGeolocation() != null
                        && parkingPop.getGeolocation().getLatitude() != null
                        && parkingPop.getGeolocation().getLongitude() != null
                        && !parkingMarkers.containsValue(parkingPop)) {

                    pinMarkerOnMap(parkingPop);
                }
            }
        }
    }

    private void pinMarkerOnMap(ParkingPop parkingPop) {
        LatLng coordinates = new LatLng(
                parkingPop.getGeolocation().getLatitude(),
                parkingPop.getGeolocation().getLongitude());
        boolean isMarkerSelected = TextUtils.equals(parkingPop.getLocationId(), selectedParkingId);
        // The selected pin takes the theme's primary color and every other pin a fixed grey.
        int colorResId = ContextCompat.getColor(getContext(), isMarkerSelected ? primaryMarkerColorResId : R.color.gandalf_grey);
        String parkingPrice = ParkingUtils.getParkingPriceString(getContext(), parkingPop);
        BitmapDescriptor bitmapDescriptor = MapUtils.buildPricePinMarker(
                getContext(),
                colorResId,
                parkingPrice);

        MarkerOptions parkingMarkerOptions = new MarkerOptions()
                .position(coordinates)
                .icon(bitmapDescriptor)
                .anchor(ANCHOR_PIN_X, ANCHOR_PIN_Y);

        Marker marker = this.map.addMarker(parkingMarkerOptions);

        // This is how selectMarker keeps markerSelected pointing at the live, re-added pin.
        if (isMarkerSelected) {
            markerSelected = marker;
            markerSelected.setTag(parkingPop);
        }

        marker.setZIndex(isMarkerSelected ? Z_INDEX_ACTIVE : Z_INDEX_INACTIVE);
        parkingMarkers.put(marker, parkingPop);
    }

    private void updateCamera() {
        if (isMapReady()) {
            LatLng currentCenter = map.getCameraPosition().target;
            // Targets are tried in order center, searchCenter, userLocation, vehicleLocation. The
            // first move zooms to 14, later ones only pan, and only when the target is off by at
            // least 1e-4 degrees on either axis.
            if (center != null) {
                if (!hasCameraUpdated) {
                    updateCamera(CameraUpdateFactory.newLatLngZoom(this.center, DEFAULT_CAMERA_ZOOM));
                } else if (!areCloseEnough(center, currentCenter)) {
                    updateCamera(CameraUpdateFactory.newLatLng(this.center));
                }
            } else if (searchCenter != null) {
                if (!hasCameraUpdated) {
                    updateCamera(CameraUpdateFactory.newLatLngZoom(this.searchCenter, DEFAULT_CAMERA_ZOOM));
                } else if (!areCloseEnough(searchCenter, currentCenter)) {
                    updateCamera(CameraUpdateFactory.newLatLng(this.searchCenter));
                }
            } else if (userLocation != null) {
                if (!hasCameraUpdated) {
                    updateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, DEFAULT_CAMERA_ZOOM));
                } else if (!areCloseEnough(userLocation, currentCenter)) {
                    updateCamera(CameraUpdateFactory.newLatLng(userLocation));
                }
            } else if (vehicleLocation != null) {
                if (!hasCameraUpdated) {
                    updateCamera(CameraUpdateFactory.newLatLngZoom(vehicleLocation, DEFAULT_CAMERA_ZOOM));
                } else if (!areCloseEnough(vehicleLocation, currentCenter)) {
                    updateCamera(CameraUpdateFactory.newLatLng(vehicleLocation));
                }
            }
        }
    }

    private void updateCamera(CameraUpdate cameraUpdate) {
        if (cameraUpdate != null) {
            // Marks that a first move happened, so later moves keep the current zoom.
            hasCameraUpdated = true;
            map.moveCamera(cameraUpdate);
        }
    }

    private boolean areCloseEnough(@NonNull LatLng p1, @NonNull LatLng p2) {
        // 1e-4 degrees of latitude is about 11 m. Example: targets 0.00005 degrees apart count as
        // close and the camera stays put.
        return Math.abs(p1.latitude - p2.latitude) < 1e-4
                && Math.abs(p1.longitude - p2.longitude) < 1e-4;
    }

    /**
     * Receives pin selection changes, selection clears and camera stops; movedAutomatically is
     * false once a drag has been seen.
     */
    interface MapCallback {
        void onMarkerSelectionCleared();

        void onParkingSpotSelected(ParkingPop parkingSpot);

        void onNewMapCenterPoint(LatLng newCenter, float zoomLevel, boolean movedAutomatically);
    }
}
