/*
 * Draws a single vehicle, a fleet of vehicles, the user's position and compass heading, a trip
 * route with its event markers and a geofence circle on a Google Map hosted in a
 * TouchableMapFragment. Public setters store state and usually call invalidate, which redraws each
 * layer in a fixed order and then moves the camera according to the configured auto camera mode.
 * Nothing is drawn until both onMapLoaded and onMapLayout have fired. Location and compass
 * listeners feed the user position and rotation; onResume registers them and onPause removes them.
 * Each marker's tag carries its target type, bearing and info window data, which click handling
 * and the info window adapter read.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.math.UnitConverter;
import io.moj.java.sdk.model.Geofence;
import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.java.sdk.model.values.Distance;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.data.model.TripSummary;
import io.moj.mobile.android.motion.data.model.VehicleState;
import io.moj.mobile.android.motion.task.ReverseGeocoderAsyncTask;
import io.moj.mobile.android.motion.util.LocationUtils;
import io.moj.mobile.android.motion.util.MapUtils;
import io.moj.mobile.android.motion.util.PermissionUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.TimeUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;
import io.moj.mobile.android.motion.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to present content on a Google Map
 */

@SuppressWarnings("FieldCanBeLocal")
@SuppressLint("MissingPermission")
public class MapPresenter implements
        OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapLoadedCallback,
        MapUtils.MapLayoutListener,
        GoogleMap.CancelableCallback,
        View.OnTouchListener {

    /**
     * Log tag, used when a touch switches off automatic camera updates.
     */
    private static final String TAG = MapPresenter.class.getSimpleName();

    /**
     * Marker stacking values: a larger value draws on top, so the selected vehicle (7) covers
     * fleet vehicles (6 when driving, 5 when parked), and those cover the user (4), the trip start
     * (3) and the trip events (2); the route polyline uses 1.
     */
    private static final float Z_INDEX_PERSON = 4;
    private static final float Z_INDEX_INACTIVE_PARKED = 5;
    private static final float Z_INDEX_INACTIVE_DRIVING = 6;
    private static final float Z_INDEX_ACTIVE = 7;
    private static final float Z_INDEX_TRIP_START = 3;
    private static final float Z_INDEX_ROUTE = 1;
    private static final float Z_INDEX_TRIP_EVENTS = 2;
    private static final int GEOFENCE_Z_INDEX = 10;

    /**
     * Settings
     */
    private static final int LOCATION_UPDATE_THROTTLE_MS = 2 * 1000;
    /**
     * Minimum milliseconds between person-marker rotations; compass events that arrive sooner
     * still update rotationInDeg but do not rotate the marker.
     */
    private static final long SENSOR_THROTTLE = 200;
    /**
     * Zoom used whenever the camera targets a single point, or a bounds too small to fit
     * meaningfully.
     */
    private static final float DEFAULT_CAMERA_ZOOM = 13f;
    private static final float GEOFENCE_STROKE_WIDTH = 2f;
    /**
     * Bounds padding in dp, converted to pixels by getPadding; the larger value is used when the
     * configuration is full screen.
     */
    private static final int MAP_CAMERA_BOUNDS_PADDING = 48;
    private static final int MAP_CAMERA_BOUNDS_PADDING_FULL_SCREEN = 84;
    /**
     * Bounds whose north-east to south-west distance is under this many metres are centred at
     * DEFAULT_CAMERA_ZOOM instead of fitted; for example, a user and a vehicle 20 m apart give a
     * 20 m diagonal and get the fixed zoom.
     */
    private static final int MIN_BOUNDS_DISTANCE_METERS = 50;

    /**
     * Pin markers are anchored near their bottom tip
     */
    private final static float ANCHOR_PIN_X = 0.5f;
    /**
     * Anchor fractions run from the icon's top-left corner, so 0.85 places the anchor near the
     * bottom of the pin image.
     */
    private final static float ANCHOR_PIN_Y = 0.85f;

    /**
     * Circle anchor points are equal on the x/y axis
     */
    private static final float ANCHOR_CIRCLE_X = 0.5f;
    /**
     * The centre of the icon sits on the marker position.
     */
    private static final float ANCHOR_CIRCLE_Y = 0.5f;

    /**
     * Individual options for the route polylines
     */
    private static final float ROUTE_POLYLINE_WIDTH = 4f;

    /**
     * Icons built in onMapReady from theme colours; they stay null until the map has been
     * delivered.
     */
    private BitmapDescriptor carIconOnline;
    private BitmapDescriptor carIconOffline;
    private BitmapDescriptor personIcon;

    /**
     * Hook point for external listeners
     */
    private MapPresenterListener listener;
    /**
     * Receives every camera move and every camera idle event, together with the map and its
     * current camera position.
     */
    private OnCameraChangeListener cameraChangeListener;
    private @Nullable
    OnMapClickListener mapClickListener;

    /**
     * Local store for quick access to vehicle location
     */
    private LatLng vehicleLocation;
    /**
     * Bearing derived from the vehicle heading through MapUtils.getBearing; it is copied into the
     * vehicle marker's tag for click callbacks and falls back to 0 when there is no vehicle.
     */
    private float vehicleBearing;
    private DecoratedVehicle vehicle;
    /**
     * The vehicle passed to the setVehicle call before the latest one; updateRoute compares it
     * with the current vehicle to detect state and decoration changes.
     */
    private DecoratedVehicle previousVehicle;
    private TripSummary tripSummary;
    /**
     * Every trip event marker currently on the map; updateRoute removes them all and clears the
     * list before drawTripEvents adds new ones.
     */
    private List<Marker> tripEventMarkers;
    private BitmapDescriptor accelerationIcon;
    private BitmapDescriptor brakeIcon;
    private BitmapDescriptor idlingIcon;

    /**
     * Fleet list from the latest setVehicles call; previousVehicles keeps the list from the call
     * before it so that icons are rebuilt only when a vehicle's decoration or state changes.
     */
    private List<DecoratedVehicle> vehicles;
    private List<DecoratedVehicle> previousVehicles;
    /**
     * Fleet markers keyed by vehicle id; a key exists only while its marker is on the map.
     */
    private Map<String, Marker> vehiclesMarkers;

    /***
     * Local state
     */
    private boolean didCameraMove = false;
    /**
     * isMapLoaded and isMapLayoutResolved must both be true before isMapReady lets anything be
     * drawn.
     */
    private boolean isMapLoaded = false;
    private boolean isMapLayoutResolved = false;

    /**
     * Personal location
     */
    private LatLng userLocation;
    /**
     * Compass azimuth in degrees in the range 0 to 360; null until the first successful
     * orientation reading.
     */
    private Float rotationInDeg;
    /**
     * Time of the last person-marker rotation, used to throttle rotations by SENSOR_THROTTLE.
     */
    private long lastSensorTimestamp;

    /**
     * Reference to containing view required for context
     */
    private View mapContainer;

    /**
     * Display configuration
     */
    private InfoWindowConfiguration infoWindowConfiguration;
    /**
     * Replaced with a rebuilt copy from edit().build() whenever the camera mode changes, so code
     * that held the old reference keeps the old settings.
     */
    private MapConfiguration config;

    /**
     * Google Maps objects
     */
    private GoogleMap map;
    /**
     * Created in the constructor and placed into the container view; also serves as the touch
     * source for onTouch.
     */
    private TouchableMapFragment mapFragment;

    /**
     * Map feature markers
     */
    private Marker vehicleMarker;
    /**
     * Trip end marker, tagged VEHICLE; while a route is shown it stands in for the vehicle marker.
     */
    private @Nullable
    Marker tripEndMarker;
    private Marker personMarker;
    private @Nullable
    Marker tripStartMarker;

    /**
     * Trip state
     */
    private String polyline;
    /**
     * Current trip; it is cleared together with tripSummary, polyline and routeTripId when
     * setVehicle sees a different vehicle id.
     */
    private Trip trip;
    /**
     * Id of the trip that the drawn route belongs to; updateRoute compares it with the current
     * trip id to decide whether to redraw.
     */
    private String routeTripId;

    /**
     * Geofence feature
     */
    private Geofence geofence;
    /**
     * Removed and rebuilt on every drawGeofence call.
     */
    private Circle geofenceCircle;

    /**
     * Services
     */
    private Geocoder geocoder;
    private LocationManager locationManager;
    private SensorManager sensorManager;

    /**
     * Polyline associated with a vehicle's trip
     */
    private Polyline routePolyline;

    /**
     * These hold theme resource ids, not colours; drawRoute and drawGeofence resolve them with
     * ContextCompat.getColor at draw time.
     */
    private final int routeColor;
    private final int geofenceStrokeColor;
    private final int geofenceFillColor;

    /**
     * Lazily created cache of converters to metres, keyed by source unit.
     */
    private Map<DistanceUnit, UnitConverter> geofenceConverters;

    /**
     * Latest accelerometer and magnetometer readings; orientation is computed only once both are
     * non-null.
     */
    private float[] gravity = null;

    private float[] geomagnetic = null;

    private Sensor accelerometer;

    private Sensor magnetometer;

    /**
     * Builds the map fragment, chooses its initial camera and commits it into the container. Icons
     * and listeners are not set up until onMapReady, which only happens after onResume has called
     * getMapAsync.
     */
    public MapPresenter(FragmentManager fm, View mapContainer, MapConfiguration config) {
        this.mapContainer = mapContainer;
        this.config = config;
        this.infoWindowConfiguration = InfoWindowConfiguration.builder()
                .target(InfoWindowConfiguration.TargetMarker.NONE)
                .build();

        // Needs the container's context, which is assigned just above.
        initGeocoder();

        Context context = getContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // An explicit initial camera wins; otherwise, when the user is shown, the last known user
        // location becomes the camera target, using the default zoom of the map options.
        CameraPosition cameraPosition = config.getInitialCamera();
        if(cameraPosition == null && config.isShowingUser()) {
            Location location = App.getGoogleApiClientHelper().getLastUserLocation();
            if(location != null) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                cameraPosition = new CameraPosition.Builder().target(latLng).build();
            }
        }

        // A fragment without map options is created when neither the configuration nor a last
        // known location supplies a position.
        mapFragment = cameraPosition == null
                ? TouchableMapFragment.newInstance()
                : TouchableMapFragment.newInstance(
                        new GoogleMapOptions()
                        .camera(cameraPosition));

        mapFragment.setOnTouchListener(this);
        // The fragment replaces whatever is in the container; commit() runs the transaction
        // asynchronously.
        fm.beginTransaction().replace(mapContainer.getId(), mapFragment).commit();

        tripEventMarkers = new ArrayList<>();
        vehiclesMarkers = new HashMap<>();

        // One TypedValue is reused for all three lookups; only its resourceId is kept each time.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.accentThreeColor, typedValue, true);
        routeColor = typedValue.resourceId;

        context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        geofenceStrokeColor = typedValue.resourceId;

        context.getTheme().resolveAttribute(R.attr.primaryBackgroundColorDark20, typedValue, true);
        geofenceFillColor = typedValue.resourceId;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Listeners are attached on every delivery of the map, which happens after each onResume.
        this.map = googleMap;

        updateUiSettings();

        map.setOnCameraMoveListener(this);
        map.setOnCameraIdleListener(this);
        map.setOnMapClickListener(this);
        map.setOnMapLoadedCallback(this);
        map.setOnMarkerClickListener(this);
        map.setOnInfoWindowClickListener(this);
        // The adapter renders info windows from the MarkerTagObject data that showInfoWindow
        // stores on each marker.
        map.setInfoWindowAdapter(new MapInfoWindowAdapter(getContext()));

        // Sets up the callback that later reaches onMapLayout and sets isMapLayoutResolved.
        MapUtils.initializeMapLayout(mapFragment.getView(), this);

        /**
         * Load all the icon bitmap objects
         */
        TypedValue typedValue = new TypedValue();
        // Here typedValue.data, the resolved colour itself, is used, unlike the constructor, which
        // keeps resource ids.
        getContext().getTheme().resolveAttribute(R.attr.accentTwoColor, typedValue, true);
        int color_car_online = typedValue.data;
        int color_car_offline = ContextCompat.getColor(getContext(), R.color.pinkish_grey);

        getContext().getTheme().resolveAttribute(R.attr.rapidAccelColor, typedValue, true);
        int color_acceleration = typedValue.data;
        getContext().getTheme().resolveAttribute(R.attr.idlingColor, typedValue, true);
        int color_idling = typedValue.data;
        getContext().getTheme().resolveAttribute(R.attr.harshBrakeColor, typedValue, true);
        int color_brake = typedValue.data;

        // Icons are rebuilt on each onMapReady, so theme colours are read again after every
        // resume.
        personIcon = MapUtils.buildDrawableMarker(getContext(), R.drawable.mk_user_icon, 0);
        carIconOnline = MapUtils.buildPinMarker(getContext(), R.drawable.ic_directions_car_black_24dp, color_car_online);
        carIconOffline = MapUtils.buildPinMarker(getContext(), R.drawable.ic_car_disconnected, color_car_offline);
        accelerationIcon = MapUtils.buildDotMarker(getContext(), color_acceleration);
        brakeIcon = MapUtils.buildDotMarker(getContext(), color_brake);
        idlingIcon = MapUtils.buildDotMarker(getContext(), color_idling);
    }

    @Override
    public void onMapLoaded() {
        // Redraws everything because any setters called before loading only stored their state.
        isMapLoaded = true;

        updateUiSettings();

        invalidate();
    }

    @Override
    public void onMapLayout(View view) {
        // Either callback may come last; whichever completes isMapReady triggers the first real
        // draw.
        isMapLayoutResolved = true;

        invalidate();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Clearing the target stops later invalidate calls from reopening an info window.
        setInfoWindowTarget(InfoWindowConfiguration.TargetMarker.NONE);

        if(mapClickListener != null) {
            mapClickListener.onMapClicked();
        }
    }

    @Override
    public void onCameraMove() {
        if(cameraChangeListener != null) {
            // Forwards the camera position on every frame of movement.
            cameraChangeListener.onCameraMove(map, map.getCameraPosition());
        }
    }

    @Override
    public void onCameraIdle() {
        if(cameraChangeListener != null) {
            cameraChangeListener.onCameraMoveEnded(map, map.getCameraPosition());
        }
    }

    /**
     * We must inspect map movement events because if the user touches the map then we do our best
     * to get out of the way and let them work without our interference. The {@link
     * MapConfiguration#disableCameraOnTouch()} flag governs whether the user's intent is honored or
     * deferred to the {@link MapConfiguration#getAutoCameraMode()}.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only drag movements count as the user taking control; taps and other actions pass
        // through unchanged.
        if(event.getAction() == MotionEvent.ACTION_MOVE) {
            if(config.disableCameraOnTouch() && !config.isLocked()) {
                if(config.getAutoCameraMode() != MapConfiguration.AutoCameraMode.OFF) {
                    Log.i(TAG, "User has moved camera, disabling camera auto-updates");

                    // Switching the mode to OFF makes updateCamera ignore all later updates until
                    // a zoom call or setCameraMode picks a mode again.
                    config = config.edit()
                            .cameraMode(MapConfiguration.AutoCameraMode.OFF)
                            .build();

                    if(listener != null) {
                        listener.onMapMoved();
                    }
                }
            }
        }

        // Returning false lets the map still receive the gesture.
        return false;
    }

    @Override
    public boolean onMarkerClick(Marker clickedMarker) {
        // Only markers owned by this presenter react while the map is unlocked; any other click
        // behaves like a map click.
        if(!config.isLocked() && shouldShowInfoWindowForMarker(clickedMarker)) {

            if(listener != null && clickedMarker.getPosition() != null) {
                float bearing = 0;
                // A marker without a tag reports bearing 0 and a null target type to the listener.
                MarkerTagObject markerTagObject = clickedMarker.getTag() != null ?
                        (MarkerTagObject) clickedMarker.getTag() : null;
                if(markerTagObject != null) {
                    bearing = markerTagObject.getBearing();
                }

                InfoWindowConfiguration.TargetMarker targetType = markerTagObject != null ?
                        markerTagObject.getTargetType() : null;
                // For a fleet marker, the vehicle id is found by searching the marker map; the
                // early return skips showInfoWindow, so fleet markers never open an info window.
                if(targetType == InfoWindowConfiguration.TargetMarker.INACTIVE_VEHICLE) {
                    for(Map.Entry<String, Marker> entry : vehiclesMarkers.entrySet()) {
                        String vehicleId = entry.getKey();
                        Marker vehicleMarker = entry.getValue();
                        if(vehicleMarker != null) {
                            if(vehicleMarker.equals(clickedMarker)) {
                                listener.onMarkerClicked(clickedMarker.getPosition(), bearing, targetType);
                                listener.onInactiveVehicleSelected(vehicleId);
                                return true;
                            }
                        }
                    }
                }
                else {
                    // Every other marker type reports its position, bearing and type, then opens
                    // its info window below.
                    listener.onMarkerClicked(clickedMarker.getPosition(), bearing, targetType);
                }
            }

            showInfoWindow(clickedMarker);

        } else {
            // A click on an unowned marker, or any click while locked, clears the info window
            // target and notifies the map click listener.
            setInfoWindowTarget(InfoWindowConfiguration.TargetMarker.NONE);

            if(mapClickListener != null) {
                mapClickListener.onMapClicked();
            }
        }

        // Returning true consumes the click, so the map's default centring and info window display
        // do not run; info windows open only through showInfoWindow.
        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The target type comes from the marker tag when present, otherwise null is reported.
        if(listener != null && marker != null && marker.getPosition() != null) {
            InfoWindowConfiguration.TargetMarker targetMarker = null;
            if(marker.getTag() != null) {
                MarkerTagObject markerTagObject = (MarkerTagObject) marker.getTag();
                targetMarker = markerTagObject.getTargetType();
            }
            listener.onInfoWindowClicked(marker.getPosition(), targetMarker);
        }
    }

    /**
     * Requests the map again on every resume, which reruns onMapReady, then starts location and
     * compass updates if the configuration shows the user.
     */
    public void onResume() {
        mapFragment.getMapAsync(this);

        registerLocationListener();
        registerCompassSensors();
    }

    /**
     * Both unregister calls do nothing when the configuration does not show the user.
     */
    public void onPause() {
        unregisterLocationListener();
        unregisterCompassSensors();
    }

    /**
     * Wraps a plain vehicle and redraws immediately.
     */
    public void setVehicle(Vehicle v) {
        setVehicle(new DecoratedVehicle(v), true);
    }

    /**
     * Stores the vehicle and derives its location and bearing; passing update false lets several
     * setters be batched before a single redraw.
     */
    public void setVehicle(DecoratedVehicle v, boolean update) {
        previousVehicle = this.vehicle;
        this.vehicle = v;

        this.vehicleLocation = v != null && v.getVehicle() != null ?
                LocationUtils.toLatLng(v.getVehicle().getLocation()) : null;

        this.vehicleBearing = v != null && v.getVehicle() != null ?
                MapUtils.getBearing(v.getVehicle().getHeading()) :
                0f;

        // A change is detected only when both the old and the new vehicle are present with
        // different ids; going to or from null keeps the current trip.
        boolean didVehicleChange = previousVehicle != null && previousVehicle.getVehicle() != null
                && v != null && v.getVehicle() != null
                && !TextUtils.equals(previousVehicle.getVehicle().getId(), v.getVehicle().getId());

        if(didVehicleChange) {
            // clear the displayed trip when the vehicle changes
            trip = null;
            tripSummary = null;
            polyline = null;
            routeTripId = null;
        }

        // Without a redraw, the new location is drawn on the next invalidate.
        if(update) {
            invalidate();
        }
    }

    public void setVehicle(DecoratedVehicle v) {
        setVehicle(v, true);
    }

    /**
     * Seeds the user location from an outside source only until the location listener has produced
     * a value.
     */
    public void setUserLocation(Location location) {
        // only used while no location has been received yet
        if(userLocation == null) {
            locationListener.onLocationChanged(location);
        }
    }

    /**
     * Get the current automatic camera mode
     *
     * @return the auto camera mode
     */
    public MapConfiguration.AutoCameraMode getCameraMode() {
        return config.getAutoCameraMode();
    }

    /**
     * Set the automatic camera mode
     *
     * @param update whether to refresh the map immediately
     */
    public void setCameraMode(MapConfiguration.AutoCameraMode cameraMode, boolean update) {
        // Only the camera mode changes; the rest of the configuration is kept.
        config = config
                .edit()
                .cameraMode(cameraMode)
                .build();

        if(update) {
            invalidate();
        }
    }

    /**
     * Always redraws, including when the geofence is cleared with null.
     */
    public void setGeofence(Geofence geofence) {
        this.geofence = geofence;
        invalidate();
    }

    /**
     * The trip summary holds the event positions that drawTripEvents places.
     */
    public void setTrip(Trip trip, boolean update) {
        this.trip = trip;
        this.tripSummary = TripSummary.build(trip);
        if(update) {
            invalidate();
        }
    }

    public void setPolyline(io.moj.java.sdk.model.values.Polyline polyline, boolean update) {
        // Keeps only the encoded string; it is decoded on each updateRoute and used for trip
        // bounds.
        this.polyline = polyline != null ? polyline.getPolyline() : null;
        if(update) {
            invalidate();
        }
    }

    /**
     * Keeps the previous list for comparison in positionVehiclesMarkers, then redraws.
     */
    public void setVehicles(List<DecoratedVehicle> vehicles) {
        previousVehicles = this.vehicles;
        this.vehicles = vehicles;
        invalidate();
    }

    /**
     * Set the camera to a zoomed location on the user's current location
     */
    public void zoomToUser() {
        // Without a user location, the camera mode is left unchanged and nothing moves.
        if(isUserLocationAvailable()) {
            config = config
                    .edit()
                    .cameraMode(MapConfiguration.AutoCameraMode.PERSON)
                    .build();

            updateCamera();
        }
    }

    /**
     * Set the camera to a zoomed location on the vehicle's current location
     */
    public void zoomToVehicle() {
        // Switches to vehicle mode even when no vehicle location exists; updateCameraToVehicle
        // then does nothing.
        config = config
                .edit()
                .cameraMode(MapConfiguration.AutoCameraMode.VEHICLE)
                .build();

        updateCamera();
    }

    public void zoomToUserAndVehicle() {
        // Requires the user location; otherwise the current mode is kept.
        if (isUserLocationAvailable()) {
            config = config
                    .edit()
                    .cameraMode(MapConfiguration.AutoCameraMode.VEHICLE_PERSON)
                    .build();

            updateCamera();
        }
    }

    public LatLng getUserLocation() { return userLocation; }

    public boolean isUserLocationAvailable() {
        return userLocation != null;
    }

    public GoogleMap getGoogleMap() {
        return map;
    }

    public TouchableMapFragment getMapFragment() {
        return mapFragment;
    }

    /**
     * Reads the current camera target; map is only set after onMapReady has run.
     */
    public LatLng getCenter() {
        return map.getCameraPosition().target;
    }

    public MapConfiguration getConfig() {
        return config;
    }

    public void setMapConfiguration(MapConfiguration config) {
        // Listeners are removed before the configuration is replaced, because the unregister
        // methods check isShowingUser on the current configuration. Switching user display on does
        // not register anything here; onResume or onLocationPermissionUpdated does.
        if(this.config.isShowingUser() && !config.isShowingUser()) {
            unregisterLocationListener();
            unregisterCompassSensors();
        }
        this.config = config;
        updateUiSettings();
    }

    public void onLocationPermissionUpdated() {
        // Registration also checks the permission, so calling this after a denial has no effect.
        registerLocationListener();
    }

    /**
     * Shared by the network and GPS providers and by setUserLocation; it keeps userLocation and
     * the person marker current.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A null location clears the user position. A location with exactly the same latitude
            // and longitude returns early, skipping the redraw and the listener callback.
            if(location == null) {
                userLocation = null;
            } else if(userLocation != null && userLocation.latitude == location.getLatitude()
                    && userLocation.longitude == location.getLongitude()) {
                return;
            } else {
                userLocation = new LatLng(location.getLatitude(), location.getLongitude());
            }

            // Only the person marker and the camera are refreshed, not the whole map.
            positionPersonMarker();
            updateCamera();

            // Reports whether a user position is now known, including after it has been cleared.
            if(listener != null) {
                listener.onUserLocated(userLocation != null);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {
            // A redraw is enough here; a new position arrives through onLocationChanged.
            invalidate();
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Disabling either provider clears the position and notifies the listener that the
            // user is no longer located.
            userLocation = null;
            onLocationChanged((Location) null);
            invalidate();
        }
    };

    /**
     * Combines accelerometer and magnetometer readings into a compass azimuth for the person
     * marker.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The values are cloned because the framework may reuse the event's value arrays.
            if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                gravity = event.values.clone();
            if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                geomagnetic = event.values.clone();

            // Nothing is computed until each sensor has reported at least once.
            if(gravity != null && geomagnetic != null) {

                float[] R = new float[9];
                float[] I = new float[9];
                // getRotationMatrix returns false when the readings cannot produce a rotation, for
                // example during free fall; the reading is then skipped.
                boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);
                if(success) {
                    float[] orientation = new float[3];
                    SensorManager.getOrientation(R, orientation);

                    float personRotationAzimuth = orientation[0];
                    // The azimuth is in radians from -π to π; adding 360 after conversion and
                    // taking the remainder maps it to 0 to 360, so -90° becomes 270°.
                    rotationInDeg = (float) (Math.toDegrees(personRotationAzimuth) + 360) % 360;

                    long lastRotationTime = TimeUtils.getCurrentLocalTime(getContext());
                    // Update the rotation of the person marker if SENSOR_THROTTLE ms have passed
                    // since the last update
                    if(lastRotationTime > lastSensorTimestamp + SENSOR_THROTTLE) {
                        // With a 200 ms throttle, events at 0, 150 and 250 ms rotate the marker at
                        // 0 and 250 only, although the value from 150 ms is still stored.
                        lastSensorTimestamp = lastRotationTime;
                        rotatePersonMarker();
                    }
                }
            }
        }


        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Subscribes to both providers when either coarse or fine location permission is granted, then
     * pushes the last known location through the listener at once.
     */
    private void registerLocationListener() {
        if(config.isShowingUser()) {
            Context context = getContext();
            boolean hasPermission = PermissionUtils.hasPermission(context, Manifest.permission
                    .ACCESS_FINE_LOCATION) || PermissionUtils.hasPermission(context, Manifest.permission
                    .ACCESS_COARSE_LOCATION);
            if(hasPermission) {
                // A 2000 ms minimum interval with a 0 m minimum distance, so updates are limited
                // by time only.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        LOCATION_UPDATE_THROTTLE_MS, 0, locationListener);

                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        LOCATION_UPDATE_THROTTLE_MS, 0, locationListener);

                // A null last location clears userLocation through the listener's null branch.
                Location lastKnownLocation = App.getGoogleApiClientHelper().getLastUserLocation();
                // pass it to the listener
                locationListener.onLocationChanged(lastKnownLocation);
            }
        }
    }

    /**
     * Removal is attempted only with a location permission granted, mirroring the registration
     * check.
     */
    private void unregisterLocationListener() {
        if(config.isShowingUser()) {
            Context context = getContext();
            boolean hasFineLocationPermission = PermissionUtils.hasPermission(context, Manifest.permission
                    .ACCESS_FINE_LOCATION);
            boolean hasCoarseLocationPermission = PermissionUtils.hasPermission(context, Manifest.permission
                    .ACCESS_COARSE_LOCATION);
            if(hasFineLocationPermission || hasCoarseLocationPermission) {
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    private void registerCompassSensors() {
        if(config.isShowingUser()) {
            // SENSOR_DELAY_UI sets the rate of delivery; rotation is additionally throttled in
            // onSensorChanged.
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void unregisterCompassSensors() {
        if(config.isShowingUser()) {
            sensorManager.unregisterListener(sensorListener, accelerometer);
            sensorManager.unregisterListener(sensorListener, magnetometer);
        }
    }

    /**
     * Creates the geocoder once, using the device locale, and only when the platform reports a
     * geocoding service; otherwise geocoder stays null and showInfoWindow skips reverse geocoding.
     */
    private void initGeocoder() {
        if(Geocoder.isPresent() && geocoder == null) {
            geocoder = new Geocoder(getContext(), getContext().getResources().getConfiguration().locale);
        }
    }

    /**
     * Redraws so that an info window currently open is rebuilt with the new street view flag.
     */
    public void setInfoWindowStreetViewAvailable(boolean available) {
        infoWindowConfiguration = infoWindowConfiguration.edit()
                .streetViewAvailable(available)
                .build();

        invalidate();
    }

    /**
     * Records which kind of marker should show an info window; the position methods reopen the
     * window for the matching marker on each redraw.
     */
    private void setInfoWindowTarget(InfoWindowConfiguration.TargetMarker targetMarker) {
        infoWindowConfiguration = infoWindowConfiguration.edit()
                .target(targetMarker)
                .build();
    }

    /**
     * Markers without a MarkerTagObject tag, or whose tag has no target type, count as NONE.
     */
    private InfoWindowConfiguration.TargetMarker getTargetMarker(Marker marker) {
        InfoWindowConfiguration.TargetMarker type = InfoWindowConfiguration.TargetMarker.NONE;
        if(marker.getTag() != null && marker.getTag() instanceof MarkerTagObject) {
            type = ((MarkerTagObject) marker.getTag()).targetType == null
                    ? InfoWindowConfiguration.TargetMarker.NONE
                    : ((MarkerTagObject) marker.getTag()).targetType;
        }
        return type;
    }

    /**
     * True only for markers created by this presenter: the vehicle, the trip terminals, the person
     * or a fleet marker.
     */
    private boolean shouldShowInfoWindowForMarker(Marker marker) {
        return marker != null && (
                marker.equals(vehicleMarker) ||
                marker.equals(tripEndMarker) ||
                marker.equals(personMarker) ||
                marker.equals(tripStartMarker) ||
                (vehiclesMarkers != null && vehiclesMarkers.values().contains(marker))
        );
    }

    /**
     * The address comes from the trip end for a vehicle marker when the trip has one, then from
     * the vehicle's own location, then from the trip start for the start marker; otherwise the
     * marker position is reverse geocoded in the background. Without a geocoder, only the target
     * changes and no window opens.
     */
    private void showInfoWindow(Marker marker) {
        InfoWindowConfiguration.TargetMarker targetType = getTargetMarker(marker);
        setInfoWindowTarget(targetType);

        if(targetType == InfoWindowConfiguration.TargetMarker.VEHICLE && trip != null
                && SanityUtils.hasEndAddress(trip)) {
            String address = LocationUtils.formatAddress(trip.getEndLocation().getAddress());
            showInfoWindow(marker, address, infoWindowConfiguration);

        } else if (targetType == InfoWindowConfiguration.TargetMarker.VEHICLE && vehicle != null
                && SanityUtils.hasAddress(vehicle.getVehicle())) {
            String address = LocationUtils.formatAddress(vehicle.getVehicle().getLocation().getAddress());
            showInfoWindow(marker, address, infoWindowConfiguration);

        } else if (targetType == InfoWindowConfiguration.TargetMarker.TRIP_START && trip != null
                && SanityUtils.hasStartAddress(trip)) {
            String address = LocationUtils.formatAddress(trip.getStartLocation().getAddress());
            showInfoWindow(marker, address, infoWindowConfiguration);

        } else if(geocoder != null) {
            // The configuration at this moment is captured by the task, so later street view
            // changes do not affect its result.
            new MarkerReverseGeocoderAsyncTask(this, geocoder, marker, infoWindowConfiguration)
                    .execute();
        }
    }

    /**
     * Stores the address and street view flag on the marker tag, where MapInfoWindowAdapter reads
     * them, then opens the window.
     */
    private void showInfoWindow(Marker marker, String formattedAddress, InfoWindowConfiguration config) {

        // Hiding first forces the open window to be rendered again with the new data.
        if(marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        }

        positionInfoWindowInMarker(marker);

        MapInfoWindowAdapter.Data infoData = new MapInfoWindowAdapter.Data(formattedAddress, config
                .isStreetViewAvailable());

        // Markers without a tag get a new tag with no target type; existing tags keep their type
        // and bearing.
        Object obj = marker.getTag();
        if(obj == null) {
            MarkerTagObject newObj = new MarkerTagObject();
            newObj.setInfoWindowData(infoData);
            marker.setTag(newObj);
        }
        else {
            MarkerTagObject newObj = (MarkerTagObject) marker.getTag();
            newObj.setInfoWindowData(infoData);
        }

        marker.showInfoWindow();
    }

    /**
     * Chooses the point on the rotated icon that ends up on screen top. For rotation r, x = 0.5 +
     * 0.5·sin(-r) and y = 0.5 - 0.5·cos(-r): r = 0 gives (0.5, 0), the top centre; r = 90 gives
     * (0, 0.5), the left edge; r = 180 gives (0.5, 1), the bottom.
     */
    private void positionInfoWindowInMarker(Marker marker) {
        float markerRotation = marker.getRotation();

        // keep the info window above the marker regardless of its rotation
        float windowAnchorX =  0.5f * (float)Math.sin(-markerRotation * Math.PI / 180) + 0.5f;
        float windowAnchorY = (float) -(0.5 * Math.cos(-markerRotation * Math.PI / 180) - 0.5);

        marker.setInfoWindowAnchor(windowAnchorX, windowAnchorY);
    }

    /**
     * Both the loaded callback and the layout callback must have fired.
     */
    private boolean isMapReady() {
        return isMapLoaded && isMapLayoutResolved;
    }

    /**
     * Each step checks isMapReady itself, so calls before the map is ready only store state until
     * onMapLoaded or onMapLayout calls this again. The camera is moved last so that it frames the
     * state just drawn.
     */
    private void invalidate() {
        updateRoute();
        positionVehicleMarker();
        positionVehiclesMarkers();
        positionPersonMarker();
        rotatePersonMarker();
        drawGeofence();
        updateCamera();
    }

    /**
     * Creates the person marker on first use, moves it afterwards, and removes it when the user is
     * hidden or the location is gone.
     */
    private void positionPersonMarker() {
        if(isMapReady()) {
            if(config.isShowingUser() && isUserLocationAvailable()) {
                if(personMarker == null) {
                    personMarker = map.addMarker(
                            new MarkerOptions()
                                    .position(userLocation)
                                    .anchor(ANCHOR_CIRCLE_X, ANCHOR_CIRCLE_Y)
                                    .icon(personIcon));

                    personMarker.setZIndex(Z_INDEX_PERSON);
                    personMarker.setTag(new MarkerTagObject(InfoWindowConfiguration.TargetMarker.PERSON));
                }
                else {
                    personMarker.setPosition(userLocation);
                }

                MarkerTagObject tag = (MarkerTagObject) personMarker.getTag();
                if(tag != null) {
                    // The tag's bearing is the compass rotation minus 30, so 100° is stored as
                    // 70°; it is 0 while no compass reading exists.
                    tag.setBearing(rotationInDeg != null ? rotationInDeg - 30 : 0);
                }
                // Reopening on each redraw keeps the person's info window attached as the marker
                // moves.
                if(infoWindowConfiguration.getTarget() == InfoWindowConfiguration.TargetMarker.PERSON) {
                    showInfoWindow(personMarker);
                }

            } else if(personMarker != null) {
                // Nulling the field makes the next call create a new marker.
                personMarker.remove();
                personMarker = null;
            }
        }
    }

    /**
     * Rotation follows the compass rather than travel direction and is applied only once the
     * person marker exists.
     */
    private void rotatePersonMarker() {
        if(isMapReady() && config.isShowingUser() && rotationInDeg != null && personMarker != null){

            personMarker.setRotation(rotationInDeg);
        }
    }

    /**
     * Draws the single selected vehicle. vehicleLocation is non-null only when setVehicle received
     * a vehicle with an inner Vehicle, so vehicle is safe to dereference inside the location
     * branch.
     */
    private void positionVehicleMarker() {
        if(isMapReady() && config.isShowingVehicle()) {

            if(listener != null) {
                // Tells the listener on every redraw whether there is a vehicle location to show.
                listener.onMapDataValidityChange(vehicleLocation != null);
            }

            if(vehicleLocation != null) {
                BitmapDescriptor carIcon = null;
                // Fleet style uses a large decorated bubble; otherwise an online or offline pin is
                // chosen by VehicleState.
                if (config.isFleetStyle()) {
                    carIcon = buildActiveCarBitmapDescriptor(vehicle);
                }
                else {
                    carIcon = VehicleState.fromVehicle(getContext(), vehicle.getVehicle()) == VehicleState.OFFLINE ?
                            carIconOffline : carIconOnline;
                }
                // The marker is created once and afterwards only moved and re-iconed.
                if(vehicleMarker == null) {
                    // create the marker icon

                    vehicleMarker = map.addMarker(
                            new MarkerOptions()
                                    .position(vehicleLocation)
                                    .icon(carIcon));

                    vehicleMarker.setZIndex(Z_INDEX_ACTIVE);
                    vehicleMarker.setTag(new MarkerTagObject(InfoWindowConfiguration.TargetMarker.VEHICLE));
                }
                else {
                    // update the marker icon/position
                    vehicleMarker.setPosition(vehicleLocation);
                    vehicleMarker.setIcon(carIcon);
                }

                // While a route is shown, the trip end marker, also tagged VEHICLE, takes the
                // vehicle marker's place, so this one is hidden.
                boolean showVehicleMarker = !isShowingRoute();
                vehicleMarker.setVisible(showVehicleMarker);

                MarkerTagObject tag = (MarkerTagObject) vehicleMarker.getTag();
                if(tag != null) {
                    tag.setBearing(vehicleBearing);
                }

                // The info window is reopened only on a visible marker; when hidden,
                // setupEndTripMarker shows the window on the end marker instead.
                if(showVehicleMarker && infoWindowConfiguration.getTarget() == InfoWindowConfiguration.TargetMarker.VEHICLE) {
                    showInfoWindow(vehicleMarker);
                }
            } else if(vehicleMarker != null) {
                // A vehicle without a location loses its marker.
                vehicleMarker.remove();
                vehicleMarker = null;
            }
        }
    }

    /**
     * Keeps one marker per fleet vehicle that has a location and is flagged for display. When
     * fleet style is off or the list is null or empty, no id is collected, so the final loop
     * removes every fleet marker.
     */
    private void positionVehiclesMarkers() {
        if(isMapReady()) {

            // Ids of vehicles that have a location in the current list; markers for any other id
            // are removed at the end.
            Set<String> upToDateVehicles = new HashSet<>();

            if (config.isFleetStyle() && vehicles != null && vehicles.size() > 0) {

                for (DecoratedVehicle decoratedVehicle : vehicles) {

                    // Linear search of the previous list by id, to compare decoration and state
                    // with the last update.
                    DecoratedVehicle prevVehicle = null;
                    if (previousVehicles != null) {
                        for (DecoratedVehicle v:previousVehicles) {
                            if (v != null && v.getVehicle().getId().equals(decoratedVehicle.getVehicle().getId())) {
                                prevVehicle = v;
                                break;
                            }
                        }
                    }
                    VehicleState prevVehicleState = prevVehicle != null ? VehicleState.fromVehicle(getContext(), prevVehicle.getVehicle()) : null;

                    Vehicle car = decoratedVehicle.getVehicle();
                    VehicleState state = VehicleState.fromVehicle(getContext(), car);
                    String vehicleId = car.getId();
                    LatLng vehicleLocation = LocationUtils.toLatLng(car.getLocation());
                    // Vehicles without a location are not recorded, so an existing marker for them
                    // is removed in the final loop.
                    if (vehicleLocation != null) {

                        upToDateVehicles.add(vehicleId);

                        Marker vehicleMarker = null;

                        // A new id gets a marker only when it is flagged to be shown.
                        if (!vehiclesMarkers.containsKey(vehicleId)) {
                            if (decoratedVehicle.isShowOnMap()) {
                                BitmapDescriptor carIcon = buildInactiveCarBitmapDescriptor(decoratedVehicle);
                                vehicleMarker = map.addMarker(
                                        new MarkerOptions()
                                                .icon(carIcon)
                                                .position(vehicleLocation)
                                                .anchor(ANCHOR_CIRCLE_X, ANCHOR_CIRCLE_Y)
                                );
                                // Driving vehicles stack above parked ones.
                                vehicleMarker.setZIndex(state == VehicleState.DRIVING ? Z_INDEX_INACTIVE_DRIVING : Z_INDEX_INACTIVE_PARKED);
                                vehicleMarker.setTag(new MarkerTagObject(InfoWindowConfiguration.TargetMarker.INACTIVE_VEHICLE));
                                vehiclesMarkers.put(vehicleId, vehicleMarker);

                            }
                        } else {
                            vehicleMarker = vehiclesMarkers.get(vehicleId);
                            // A vehicle that is no longer flagged for display loses its marker,
                            // while its id stays in upToDateVehicles; the final loop skips it
                            // because the key is already gone.
                            if (!decoratedVehicle.isShowOnMap()) {
                                vehicleMarker.remove();
                                vehiclesMarkers.remove(vehicleId);
                                vehicleMarker = null;
                            } else if (prevVehicle != null
                                    && (!prevVehicle.hasEqualDecoration(getContext(), decoratedVehicle) // marker icon update if decoration has changed
                                    || prevVehicleState != state || VehicleUtils.isOfflineState(state))) { // State changed cause icon update
                                // The icon depends on decoration and state, so the marker is
                                // rebuilt when either changed since the last list, and on every
                                // pass while the vehicle is offline. A vehicle without a previous
                                // entry keeps its current marker and is only moved below.
                                vehicleMarker.remove();
                                BitmapDescriptor carIcon = buildInactiveCarBitmapDescriptor(decoratedVehicle);
                                vehicleMarker = map.addMarker(
                                        new MarkerOptions()
                                                .icon(carIcon)
                                                .position(vehicleLocation)
                                                .anchor(ANCHOR_CIRCLE_X, ANCHOR_CIRCLE_Y)
                                );
                                vehicleMarker.setZIndex(state == VehicleState.DRIVING ? Z_INDEX_INACTIVE_DRIVING : Z_INDEX_INACTIVE_PARKED);
                                vehicleMarker.setTag(new MarkerTagObject(InfoWindowConfiguration.TargetMarker.INACTIVE_VEHICLE));
                                vehiclesMarkers.put(vehicleId, vehicleMarker);
                            }
                        }

                        // Car marker updated
                        if (vehicleMarker != null) {
                            // Position is applied to new, rebuilt and unchanged markers alike;
                            // only driving vehicles are rotated to their heading, others are reset
                            // to 0.
                            vehicleMarker.setPosition(vehicleLocation);
                            vehicleMarker.setRotation(state == VehicleState.DRIVING ? MapUtils.getBearing(car.getHeading()) : 0);
                        }
                    }
                }
            }

            // car markers not present in the latest vehicle list are removed from the map
            Iterator<String> iterator = vehiclesMarkers.keySet().iterator();
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the key set.
            while (iterator.hasNext()) {
                String vehicleId = iterator.next();
                if (!upToDateVehicles.contains(vehicleId)) {
                    Marker vehicleMarker = vehiclesMarkers.get(vehicleId);
                    vehicleMarker.remove();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Offline vehicles get a grey bubble with the model's offline icon, driving vehicles a small
     * car in the decoration's inactive colour, and all others a bubble with the online icon.
     * buildSmallDrivingCarMarker receives the colour resource id itself, while the bubble branches
     * pass a resolved colour.
     */
    private BitmapDescriptor buildInactiveCarBitmapDescriptor(DecoratedVehicle decoratedVehicle) {
        BitmapDescriptor bitmapDescriptor;

        Vehicle vehicle = decoratedVehicle.getVehicle();
        VehicleState state = VehicleState.fromVehicle(getContext(), vehicle);

        if (VehicleUtils.isOfflineState(state)) {
            int iconId = decoratedVehicle.getDecoration().getModel().getOfflineIconId();
            int bubbleColor = ContextCompat.getColor(getContext(), R.color.warm_grey);
            bitmapDescriptor = MapUtils.buildSmallBubbleMarker(getContext(), iconId, bubbleColor, 0);
        } else if (state == VehicleState.DRIVING) {
            int bubbleColor = decoratedVehicle.getDecoration().getColor().getInactiveColorId(getContext());
            bitmapDescriptor = MapUtils.buildSmallDrivingCarMarker(getContext(), bubbleColor);
        } else {
            int iconId = decoratedVehicle.getDecoration().getModel().getOnlineIconId();
            int bubbleColor = ContextCompat.getColor(getContext(), decoratedVehicle.getDecoration().getColor().getInactiveColorId(getContext()));
            bitmapDescriptor = MapUtils.buildSmallBubbleMarker(getContext(), iconId, bubbleColor, 0);
        }

        return bitmapDescriptor;
    }

    /**
     * Large bubble for the selected vehicle in fleet style: the decoration colour and online icon
     * are used only when the state is not OFFLINE and a mojio id is present; otherwise the offline
     * icon in warm grey.
     */
    private BitmapDescriptor buildActiveCarBitmapDescriptor(DecoratedVehicle decoratedVehicle) {

        Vehicle vehicle = decoratedVehicle.getVehicle();
        VehicleState state = VehicleState.fromVehicle(getContext(), vehicle);

        int iconId = decoratedVehicle.getDecoration().getModel().getOnlineIconId();
        int offlineIconId = decoratedVehicle.getDecoration().getModel().getOfflineIconId();
        int bubbleColor = ContextCompat.getColor(getContext(), decoratedVehicle.getDecoration().getColor().getColorId(getContext()));
        int offlineBubbleColor = ContextCompat.getColor(getContext(), R.color.warm_grey);

        return state != VehicleState.OFFLINE && vehicle.getMojioId() != null ?
                MapUtils.buildLargeBubbleMarker(getContext(), iconId, bubbleColor, 0) :
                MapUtils.buildLargeBubbleMarker(getContext(), offlineIconId, offlineBubbleColor, 0);

    }

    /**
     * Decides which route layers must be removed, then redraws the route, its terminal markers and
     * the trip events. Each layer has its own set of change triggers.
     */
    private void updateRoute() {
        /**
         * There are two scenarios for visualizing a route
         *
         * 1. Use a polyline to display most complex routes
         * 2. Use the vehicle location as a single point when there is no polyline to show
         */
        if(isMapReady()) {
            Context context = getContext();

            // A null or empty polyline decodes to no points in the sense used below; newRouteSize
            // is 0 for a null list.
            List<LatLng> route = MapUtils.decodeRoutePolyline(polyline);

            // The size of the route already on the map, or 0 when none is drawn.
            int oldRouteSize = routePolyline != null && routePolyline.getPoints() != null
                    ? routePolyline.getPoints().size()
                    : 0;

            int newRouteSize = route == null ? 0 : route.size();

            // oldVehicleId is the displayed vehicle's id and newVehicleId the trip's vehicle id,
            // so didVehicleChange below is true whenever the trip belongs to another vehicle, as
            // judged by SanityUtils.areEqual.
            String oldVehicleId = vehicle != null && vehicle.getVehicle() != null
                    ? vehicle.getVehicle().getId()
                    : null;

            String newVehicleId = trip == null ? null : trip.getVehicleId();

            // Defaults to true and becomes false only when both vehicles exist, share a state, and
            // that state is neither OFFLINE nor DRIVING_BUT_OFFLINE; an offline vehicle therefore
            // redraws its route on every call. previousVehicle changes only in setVehicle, so
            // redraws from other setters compare the same pair.
            boolean vehicleStateChanged = true;

            if (previousVehicle != null && vehicle != null &&
                    VehicleState.fromVehicle(context, previousVehicle.getVehicle()) ==
                            VehicleState.fromVehicle(context, vehicle.getVehicle())
                    && (VehicleState.fromVehicle(context, vehicle.getVehicle()) != VehicleState.DRIVING_BUT_OFFLINE)
                    && (VehicleState.fromVehicle(context, vehicle.getVehicle()) != VehicleState.OFFLINE)) {
                vehicleStateChanged = false;
            }

            String oldTripId = routeTripId;
            String newTripId = trip == null ? null : trip.getId();

            // Stored only when the map is ready, so a trip set earlier is still seen as changed on
            // the first real draw.
            routeTripId = newTripId;
            boolean didVehicleChange = !SanityUtils.areEqual(oldVehicleId, newVehicleId);

            // Colour and model are compared by reference; any missing decoration on the previous
            // vehicle counts as a change.
            boolean didVehicleDecoChange = true;
            if (previousVehicle != null && previousVehicle.getDecoration() != null
                    && vehicle != null && (previousVehicle.getDecoration().getColor() == vehicle.getDecoration().getColor()
                    && previousVehicle.getDecoration().getModel() == vehicle.getDecoration().getModel())) {
                didVehicleDecoChange = false;
            }

            boolean didTripChange = !SanityUtils.areEqual(oldTripId, newTripId);

            // Only the point count is compared, so a new route with the same number of points
            // keeps the old polyline.
            boolean didRouteChange = oldRouteSize != newRouteSize;

            // our route visualizations are for a single vehicle/trip and we've changed either the
            // trip or vehicle id, the route content length is different, or the vehicle state changed
            boolean shouldUpdateRouteDisplay = didVehicleChange
                    || didTripChange
                    || didRouteChange
                    || vehicleStateChanged;

            // Removing and nulling the polyline lets drawRoute build a new one.
            if (shouldUpdateRouteDisplay && routePolyline != null) {
                routePolyline.remove();
                routePolyline = null;
            }

            // All event markers go together and are redrawn below under the same condition.
            if (shouldUpdateRouteDisplay && tripEventMarkers != null) {
                for (int i = 0; i < tripEventMarkers.size(); i++) {
                    Marker m = tripEventMarkers.get(i);
                    m.remove();
                }
                tripEventMarkers.clear();
            }

            // A state change alone keeps the start marker, since its icon depends only on the
            // decoration.
            if ((didTripChange || didVehicleDecoChange || didRouteChange) && tripStartMarker != null) {
                tripStartMarker.remove();
                tripStartMarker = null;
            }

            // The end marker also depends on vehicle state, so a state change rebuilds it as well.
            if ((didTripChange || didRouteChange || vehicleStateChanged || didVehicleDecoChange) && tripEndMarker != null) {
                tripEndMarker.remove();
                tripEndMarker = null;
            }

            /**
             * When the trip hasn't sync'ed yet but the vehicle is driving then use the vehicle
             * location as both the start and the end of the route
             */
            if (shouldShowRouteWithOnePoint()) {
                // Two copies of the same point give a route whose start and end are both the
                // vehicle position.
                List<LatLng> onePoint = new ArrayList<>();
                onePoint.add(vehicleLocation);
                onePoint.add(vehicleLocation);

                setupTripByRoute(onePoint, didTripChange, didVehicleDecoChange, didRouteChange);
            }
            else if (shouldShowFullRoute()) {
                // A full route is drawn only for a trip of the displayed vehicle, as
                // shouldShowFullRoute decides.
                setupTripByRoute(route, didTripChange, didVehicleDecoChange, didRouteChange);
            }

            // Trip event markers are drawn only when shouldUpdateRouteDisplay is true, after
            // updateRoute() has removed and cleared the previous ones.
            if (shouldUpdateRouteDisplay) {
                // Runs only after the old markers have been cleared above, so event markers are
                // not duplicated.
                drawTripEvents();
            }

        }
    }

    /**
     * Nothing is drawn unless both terminals can be resolved from the trip and route through
     * MapUtils.
     */
    private void setupTripByRoute(List<LatLng> route, boolean didTripChange, boolean didVehicleDecoChange, boolean didRouteChange) {
        /**
         * Draw the route and markers at the terminals
         */
        LatLng start = MapUtils.getStartLocation(trip, route);
        LatLng end = MapUtils.getEndLocation(trip, route);

        if (start != null && end != null) {

            // Reuses an existing polyline; updateRoute has already removed it when it must change.
            drawRoute(route);

            // The start marker is rebuilt according to the change flags passed in from
            // updateRoute.
            setupStartTripMarker(start, didTripChange, didVehicleDecoChange, didRouteChange);

            setupEndTripMarker(end);
        }
    }

    /**
     * A completed trip in the non-fleet style ends in a large decorated bubble anchored like a
     * pin. Otherwise the end shows a driving car rotated to the heading, or, for a vehicle driving
     * but offline, an unrotated disconnected bubble anchored like a pin.
     */
    private void setupEndTripMarker(LatLng end) {
        BitmapDescriptor endMarkerIcon;
        float tripMarkerAnchorX;
        float tripMarkerAnchorY;
        float tripMarkerBearing = 0;

        MarkerOptions tripEndMarkerOptions = new MarkerOptions().position(end);

        // SanityUtils.isTrue decides whether the trip's completed flag is set.
        if (trip != null && SanityUtils.isTrue(trip.getCompleted()) && !config.isFleetStyle()) {
            int iconId = vehicle.getDecoration().getModel().getOnlineIconId();
            int bubbleColor = ContextCompat.getColor(getContext(), vehicle.getDecoration().getColor().getColorId(getContext()));
            endMarkerIcon = MapUtils.buildLargeBubbleMarker(getContext(), iconId, bubbleColor, 0);
            tripEndMarkerOptions.icon(endMarkerIcon).anchor(ANCHOR_PIN_X, ANCHOR_PIN_Y);
        } else {
            tripMarkerAnchorX = ANCHOR_CIRCLE_X;
            tripMarkerAnchorY = ANCHOR_CIRCLE_Y;

            boolean rotate = true;

            VehicleState vs = VehicleState.fromVehicle(getContext(), vehicle.getVehicle());
            if (vs == VehicleState.DRIVING_BUT_OFFLINE) {
                endMarkerIcon = MapUtils.buildDisconnectedBubbleMarker(getContext(),
                        vehicle.getDecoration().getModel().getOnlineIconId(),
                        ContextCompat.getColor(getContext(), vehicle.getDecoration().getColor().getColorId(getContext())), 0);
                tripMarkerAnchorX = ANCHOR_PIN_X;
                tripMarkerAnchorY = ANCHOR_PIN_Y;
                rotate = false;
            }
            else {
                endMarkerIcon = MapUtils.buildLargeDrivingCarMarker(getContext(), vehicle.getDecoration().getColor().getColorId(getContext()));
            }

            tripEndMarkerOptions.icon(endMarkerIcon).anchor(tripMarkerAnchorX, tripMarkerAnchorY);

            // The heading bearing is stored on the tag even when the icon itself is not rotated.
            float bearing = MapUtils.getBearing(vehicle.getVehicle().getHeading());
            tripEndMarkerOptions.rotation(rotate ? bearing : 0);
            tripMarkerBearing = bearing;
        }

        // An existing end marker is kept as is; its icon, position and rotation change only after
        // updateRoute removes it.
        if (tripEndMarker == null) {
            tripEndMarker = map.addMarker(tripEndMarkerOptions);
        }
        tripEndMarker.setZIndex(Z_INDEX_ACTIVE);
        // A fresh tag replaces any stored info window data; the window is reopened below when the
        // vehicle is the target.
        tripEndMarker.setTag(new MarkerTagObject(InfoWindowConfiguration.TargetMarker.VEHICLE));

        MarkerTagObject tag = (MarkerTagObject) tripEndMarker.getTag();
        if(tag != null) {
            tag.setBearing(tripMarkerBearing);
        }
        if(infoWindowConfiguration.getTarget() == InfoWindowConfiguration.TargetMarker.VEHICLE) {
            showInfoWindow(tripEndMarker);
        }
    }

    /**
     * Builds the start dot in the vehicle's decoration colour and tags it TRIP_START.
     */
    private void setupStartTripMarker(LatLng start, boolean didTripChange, boolean didVehicleDecoChange, boolean didRouteChange) {
        // Whenever a change flag is true, updateRoute has already removed the previous start
        // marker, so a new one is not stacked on an old one.
        if (tripStartMarker == null || didTripChange || didVehicleDecoChange || didRouteChange) {
            BitmapDescriptor startMarkerIcon = MapUtils.buildPointMarker(
                    getContext(),
                    R.drawable.shape_circle_solid_white,
                    ContextCompat.getColor(getContext(), vehicle.getDecoration().getColor().getColorId(getContext()))
            );

            tripStartMarker = map.addMarker(
                    new MarkerOptions()
                            .icon(startMarkerIcon)
                            .position(start)
                            .anchor(ANCHOR_CIRCLE_X, ANCHOR_CIRCLE_Y)
            );
            tripStartMarker.setZIndex(Z_INDEX_TRIP_START);
            tripStartMarker.setTag(new MarkerTagObject(InfoWindowConfiguration.TargetMarker.TRIP_START));
        }

        // A start marker that already existed is reused, and its info window is reopened if it is
        // the target.
        if (infoWindowConfiguration.getTarget() == InfoWindowConfiguration.TargetMarker.TRIP_START) {
            showInfoWindow(tripStartMarker);
        }
    }

    private void drawRoute(List<LatLng> route) {
        /**
         * The polyline is only built when none exists and is reused until updateRoute removes it
         */
        if (routePolyline == null) {

            /**
             * Styling for the polyline
             */
            int routeColor = ContextCompat.getColor(getContext(), this.routeColor);
            /**
             * Build the polyline.
             */
            if (route != null) {
                // The width is given in dp and converted to pixels for the polyline.
                PolylineOptions routePolylineOptions = MapUtils.buildRoutePolyline(route, routeColor, 0)
                        .width(ViewUtils.dpToPx(getContext().getResources(), ROUTE_POLYLINE_WIDTH));

                routePolyline = map.addPolyline(routePolylineOptions);
                // The route lies below the trip event markers and the start marker.
                routePolyline.setZIndex(Z_INDEX_ROUTE);
            }
        }
    }

    /**
     * Adds one dot per rapid acceleration, harsh braking and idling position, each in its own
     * colour, and records every marker so updateRoute can remove it.
     */
    private void drawTripEvents() {
        if (config.isShowingTripEvents() && tripSummary != null) {
            List<LatLng> accels = tripSummary.getRapidAccelerations();
            if (accels != null) {
                for (int i = 0; i < accels.size(); i++) {
                    LatLng latLng = accels.get(i);
                    Marker m = map.addMarker(
                            new MarkerOptions()
                                    .icon(accelerationIcon)
                                    .position(latLng)
                                    .anchor(ANCHOR_CIRCLE_X, ANCHOR_CIRCLE_Y));
                    m.setZIndex(Z_INDEX_TRIP_EVENTS);
                    tripEventMarkers.add(m);
                }
            }
            List<LatLng> brakes = tripSummary.getHarshBrakings();
            if (brakes != null) {
                for (int i = 0; i < brakes.size(); i++) {
                    LatLng latLng = brakes.get(i);
                    Marker m = map.addMarker(
                            new MarkerOptions()
                                    .icon(brakeIcon)
                                    .position(latLng)
                                    .anchor(ANCHOR_CIRCLE_X, ANCHOR_CIRCLE_Y));
                    m.setZIndex(Z_INDEX_TRIP_EVENTS);
                    tripEventMarkers.add(m);
                }
            }
            List<LatLng> idles = tripSummary.getIdlings();
            if (idles != null) {
                for (int i = 0; i < idles.size(); i++) {
                    LatLng latLng = idles.get(i);
                    Marker m = map.addMarker(
                            new MarkerOptions()
                                    .icon(idlingIcon)
                                    .position(latLng)
                                    .anchor(ANCHOR_CIRCLE_X, ANCHOR_CIRCLE_Y));
                    m.setZIndex(Z_INDEX_TRIP_EVENTS);
                    tripEventMarkers.add(m);
                }
            }
        }
    }

    /**
     * The previous circle is removed even when the map is not ready or geofences are hidden, so
     * clearing the geofence removes it from the map.
     */
    private void drawGeofence() {
        if (geofenceCircle != null) {
            geofenceCircle.remove();
            geofenceCircle = null;
        }

        if(isMapReady() && config.isShowingGeofences()) {
            // The region and radius are read only after a centre has been found.
            LatLng center = LocationUtils.toLatLng(geofence);

            if(center != null && geofence.getRegion() != null
                    && !SanityUtils.isNull(geofence.getRegion().getRadius())) {

                Distance distance = geofence.getRegion().getRadius();
                DistanceUnit fromUnit = SanityUtils.getUnit(distance);

                // CircleOptions.radius expects metres, so the stored distance is converted from
                // its own unit.
                UnitConverter converter = getGeofenceConverter(fromUnit);
                float radius = converter.convert(SanityUtils.getValue(distance));

                geofenceCircle = map.addCircle(new CircleOptions()
                        .center(center)
                        .radius(radius)
                        .strokeColor(ContextCompat.getColor(getContext(), geofenceStrokeColor))
                        .strokeWidth(GEOFENCE_STROKE_WIDTH)
                        .zIndex(GEOFENCE_Z_INDEX)
                        .fillColor(ContextCompat.getColor(getContext(), geofenceFillColor)));
            }
        }
    }

    /**
     * There are a variety of automatically updating camera modes.
     */
    private void updateCamera() {
        if(isMapReady()) {
            switch(config.getAutoCameraMode()) {
                case ROUTE:
                    updateCameraToTrip();
                    break;

                case VEHICLE_PERSON:
                    updateCameraToCarAndPerson();
                    break;

                case PERSON:
                    updateCameraToPerson();
                    break;

                case VEHICLE:
                    updateCameraToVehicle();
                    break;

                case GEOFENCE:
                    updateCameraToGeofence();
                    break;

                case GEOFENCE_VEHICLE:
                    updateCameraToGeofenceAndVehicle();
                    break;
            }
        }
    }

    /**
     * Frames both the user and the vehicle, falls back to the vehicle alone when
     * MapUtils.canDisplay rejects the pair, and zooms to the vehicle when there is no user
     * location.
     */
    private void updateCameraToCarAndPerson() {
        if(vehicleLocation != null) {
            if(isUserLocationAvailable()) {
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder()
                        .include(userLocation)
                        .include(vehicleLocation);

                LatLngBounds bounds = boundsBuilder.build();

                if(MapUtils.canDisplay(bounds)) {
                    updateCamera(bounds);

                } else {
                    boundsBuilder = new LatLngBounds.Builder()
                            .include(vehicleLocation);

                    bounds = boundsBuilder.build();
                    // A bounds containing one point has a 0 m diagonal, so
                    // updateCamera(LatLngBounds) turns it into a zoom on the vehicle at
                    // DEFAULT_CAMERA_ZOOM.
                    updateCamera(bounds);
                }

            } else {
                updateCamera(CameraUpdateFactory.newLatLngZoom(vehicleLocation, DEFAULT_CAMERA_ZOOM));
            }
        }
    }

    /**
     * Frames the whole encoded route; nothing happens when MapUtils.getBounds returns null.
     */
    private void updateCameraToTrip() {
        LatLngBounds bounds = MapUtils.getBounds(polyline);
        if(bounds != null) {
            updateCamera(bounds);
        }
    }

    private void updateCameraToPerson() {
        if(isUserLocationAvailable()) {
            updateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, DEFAULT_CAMERA_ZOOM));
        }
    }

    private void updateCameraToVehicle() {
        if(vehicleLocation != null) {
            updateCamera(CameraUpdateFactory.newLatLngZoom(vehicleLocation, DEFAULT_CAMERA_ZOOM));
        }
    }

    /**
     * Fits bounds with padding, or centres at the default zoom when the bounds diagonal is under
     * MIN_BOUNDS_DISTANCE_METERS.
     */
    private void updateCamera(LatLngBounds location) {
        if(location != null) {
            if(!shouldSetToMaxZoom(location)) {
                int padding = getPadding();
                updateCamera(CameraUpdateFactory.newLatLngBounds(location, padding));

            } else {
                updateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                location.getCenter(),
                                DEFAULT_CAMERA_ZOOM));
            }
        }
    }

    /**
     * ALL animates every move. ALL_BUT_FIRST jumps on the first move and animates afterwards,
     * because didCameraMove is set only by a jump. Other settings always jump.
     */
    private void updateCamera(CameraUpdate cameraUpdate) {
        if(cameraUpdate != null) {
            if(config.getCameraAnimation() == MapConfiguration.CameraAnimation.ALL ||
                    (didCameraMove &&
                            config.getCameraAnimation() == MapConfiguration.CameraAnimation.ALL_BUT_FIRST)) {
                // gestures are disabled while animating and restored in onFinish
                map.getUiSettings().setAllGesturesEnabled(false);
                // Passing this as the callback makes onFinish restore the gestures through
                // updateUiSettings.
                map.animateCamera(cameraUpdate, this);
            } else {
                map.moveCamera(cameraUpdate);
                didCameraMove = true;
            }
        }
    }

    /**
     * The padding is used only when the circle itself is drawn; otherwise the bounds fill the view
     * edge to edge.
     */
    private void updateCameraToGeofence() {
        LatLngBounds bounds = getGeofenceLatLngBounds();
        if(bounds != null) {
            updateCamera(CameraUpdateFactory.newLatLngBounds(bounds, config.isShowingGeofences()
                    ? getPadding()
                    : 0));
        }
    }

    /**
     * Extends the circle's bounds with the vehicle position so both fit; nothing happens without
     * either of them.
     */
    private void updateCameraToGeofenceAndVehicle() {
        LatLngBounds bounds = getGeofenceLatLngBounds();
        if(bounds != null && vehicleLocation != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder()
                    .include(bounds.northeast)
                    .include(bounds.southwest)
                    .include(vehicleLocation);

            updateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), config
                    .isShowingGeofences() ? getPadding() : 0));
        }
    }

    /**
     * Converts the radius to metres and returns the square bounds around the circle, or null when
     * the geofence has no centre or radius.
     */
    private LatLngBounds getGeofenceLatLngBounds() {
        LatLngBounds bounds = null;
        LatLng center = LocationUtils.toLatLng(geofence);
        if(center != null && geofence.getRegion() != null
                && !SanityUtils.isNull(geofence.getRegion().getRadius())) {

            Distance distance = geofence.getRegion().getRadius();
            DistanceUnit fromUnit = SanityUtils.getUnit(distance);

            UnitConverter converter = getGeofenceConverter(fromUnit);
            float radius = converter.convert(SanityUtils.getValue(distance));
            bounds = MapUtils.getBoundsForCircle(center, radius);
        }
        return bounds;
    }

    /**
     * A locked map turns off the toolbar and every gesture; an unlocked one enables all gestures,
     * then applies the zoom and rotate settings from the configuration. Indoor maps stay off
     * either way.
     */
    private void updateUiSettings() {
        if(isMapReady()) {
            map.setIndoorEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(!config.isLocked());
            map.getUiSettings().setAllGesturesEnabled(!config.isLocked());
            map.getUiSettings().setIndoorLevelPickerEnabled(false);

            if(!config.isLocked()) {
                map.getUiSettings().setZoomGesturesEnabled(config.isZoomable());
                map.getUiSettings().setRotateGesturesEnabled(config.isRotatable());
            }
        }
    }

    @Override
    public void onFinish() {
        // Restores the gestures disabled while the camera animation ran.
        updateUiSettings();
    }

    @Override
    public void onCancel() {
    }

    /**
     * Converts the dp padding to pixels for the current screen density.
     */
    private int getPadding() {
        return (int) ViewUtils.dpToPx(getContext().getResources(),
                !config.isFullScreen()
                        ? MAP_CAMERA_BOUNDS_PADDING
                        : MAP_CAMERA_BOUNDS_PADDING_FULL_SCREEN);
    }

    /**
     * Measures the bounds diagonal in metres; for example a 30 m diagonal returns true, and the
     * caller then centres at DEFAULT_CAMERA_ZOOM instead of fitting.
     */
    private boolean shouldSetToMaxZoom(@NonNull LatLngBounds location) {
        // check distance
        float[] results = new float[1];
        Location.distanceBetween(
                location.northeast.latitude,
                location.northeast.longitude,
                location.southwest.latitude,
                location.southwest.longitude,
                results);

        return results[0] < MIN_BOUNDS_DISTANCE_METERS;
    }

    /**
     * Every resource and service lookup uses the container view's context.
     */
    private Context getContext() {
        return mapContainer.getContext();
    }

    /**
     * A driving vehicle (online or offline) with a location but without both a trip and a polyline
     * is shown as a one-point route.
     */
    private boolean shouldShowRouteWithOnePoint() {
        return (trip == null || polyline == null)
                && vehicleLocation != null
                && vehicle != null
                &&
                (VehicleState.fromVehicle(getContext(), vehicle.getVehicle()) == VehicleState.DRIVING ||
                        VehicleState.fromVehicle(getContext(), vehicle.getVehicle()) == VehicleState.DRIVING_BUT_OFFLINE);
    }

    /**
     * Requires a trip that belongs to the displayed vehicle; fleet style then also requires a
     * driving state, while the other style requires a polyline.
     */
    private boolean shouldShowFullRoute() {
        if (trip != null && vehicle != null && vehicle.getVehicle() != null &&
                trip.getVehicleId().equals(vehicle.getVehicle().getId())) {
            if (config.isFleetStyle()) {
                return (VehicleState.fromVehicle(getContext(), vehicle.getVehicle()) == VehicleState.DRIVING ||
                        VehicleState.fromVehicle(getContext(), vehicle.getVehicle()) == VehicleState.DRIVING_BUT_OFFLINE);
            }
            else {
                return polyline != null;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Used to hide the plain vehicle marker whenever either kind of route is drawn.
     */
    private boolean isShowingRoute() {
        return shouldShowRouteWithOnePoint() || shouldShowFullRoute();
    }

    /**
     * Creates a converter to metres once per source unit and reuses it afterwards.
     */
    @NonNull
    private UnitConverter getGeofenceConverter(DistanceUnit fromUnit) {

        if(geofenceConverters == null) {
            geofenceConverters = new HashMap<>();
        }

        UnitConverter converter = geofenceConverters.get(fromUnit);
        if(converter == null) {
            converter = fromUnit.convertTo(DistanceUnit.METERS);
            geofenceConverters.put(fromUnit, converter);
        }
        return converter;
    }

    /**
     * The new listener is told right away whether a user location is known, since earlier
     * notifications went to the previous listener.
     */
    public void setMapPresenterListener(MapPresenterListener listener) {
        this.listener = listener;
        if(listener != null) {
            listener.onUserLocated(isUserLocationAvailable());
        }
    }

    public void setMapClickListener(@Nullable OnMapClickListener mapClickListener) {
        this.mapClickListener = mapClickListener;
    }

    public void setCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    /**
     * Per-marker data stored as the marker tag: the target type fixed at creation, the bearing
     * reported on clicks and the info window contents for MapInfoWindowAdapter.
     */
    static class MarkerTagObject {

        private float bearing;
        private MapInfoWindowAdapter.Data infoWindowData;
        private InfoWindowConfiguration.TargetMarker targetType;

        MarkerTagObject(InfoWindowConfiguration.TargetMarker targetType) {
            this.targetType = targetType;
        }

        MarkerTagObject(){}

        void setBearing(float bearing) {
            this.bearing = bearing;
        }

        void setInfoWindowData(MapInfoWindowAdapter.Data infoWindowData) {
            this.infoWindowData = infoWindowData;
        }

        InfoWindowConfiguration.TargetMarker getTargetType() {
            return targetType;
        }

        float getBearing() {
            return bearing;
        }

        MapInfoWindowAdapter.Data getInfoWindowData() {
            return infoWindowData;
        }
    }

    /**
     * Reverse geocodes a marker's position off the main thread and opens its info window with the
     * result. The presenter is held weakly, so the task does not keep it alive; the marker and
     * configuration are held directly.
     */
    private static class MarkerReverseGeocoderAsyncTask extends ReverseGeocoderAsyncTask {

        private WeakReference<MapPresenter> parentRef;
        private Marker marker;
        private InfoWindowConfiguration config;

        MarkerReverseGeocoderAsyncTask(MapPresenter parent, Geocoder geocoder, Marker marker,
                                       InfoWindowConfiguration config) {
            super(geocoder, marker.getPosition());
            this.parentRef = new WeakReference<>(parent);
            this.marker = marker;
            this.config = config;
        }

        @Override
        protected void onPostExecute(String formattedAddress) {
            MapPresenter parent = parentRef.get();
            if(parent != null) {
                // A null address leaves the info window closed.
                if(formattedAddress != null && marker != null) {
                    parent.showInfoWindow(marker, formattedAddress, config);
                }
            }
        }
    }

    /**
     * Callbacks to the screen hosting the map: marker and info window clicks, user location
     * availability, a user drag that disabled auto camera, fleet vehicle selection, and whether
     * the selected vehicle has a location.
     */
    public interface MapPresenterListener {
        void onMarkerClicked(LatLng location, float bearing, InfoWindowConfiguration.TargetMarker
                targetType);

        void onInfoWindowClicked(LatLng location, InfoWindowConfiguration.TargetMarker targetType);

        void onUserLocated(boolean located);

        void onMapMoved();

        void onInactiveVehicleSelected(String vehicleId);

        void onMapDataValidityChange(boolean isValidState);
    }

    /**
     * Fired for plain map clicks and for clicks on markers that cannot show an info window.
     */
    public interface OnMapClickListener {
        /**
         * Callback when the map is clicked
         */
        void onMapClicked();
    }

    /**
     * Notified on every camera movement frame and when the camera settles.
     */
    public interface OnCameraChangeListener {
        /**
         * Called while the camera moves
         *
         * @param cameraPosition
         */
        void onCameraMove(GoogleMap map, CameraPosition cameraPosition);

        /**
         * Called when camera move has finished
         *
         * @param cameraPosition
         */
        void onCameraMoveEnded(GoogleMap map, CameraPosition cameraPosition);
    }
}
