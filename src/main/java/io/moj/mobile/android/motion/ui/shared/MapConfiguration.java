package io.moj.mobile.android.motion.ui.shared;

import com.google.android.gms.maps.model.CameraPosition;

import org.parceler.Parcel;

/**
 * Configuration options for the map pane
 */
@Parcel
public class MapConfiguration {

    /**
     * Options for positioning the camera
     */
    public enum AutoCameraMode {
        /**
         * The Builder defaults to VEHICLE_PERSON.
         */
        ROUTE, VEHICLE_PERSON, PERSON, VEHICLE, GEOFENCE, GEOFENCE_VEHICLE, OFF
    }

    /**
     * Options for animating between camera positions
     */
    public enum CameraAnimation {
        /**
         * The Builder defaults to ALL.
         */
        ALL,
        ALL_BUT_FIRST,
        NONE

    }

    //Map content and display
    boolean showingTripEvents;
    boolean showingUser;
    boolean showingVehicle;
    boolean showingGeofences;
    boolean fullScreen;
    boolean fleetStyle;

    //Map UI features
    boolean locked;
    boolean zoomable;
    boolean rotatable;
    boolean disableCameraOnTouch;
    AutoCameraMode autoCameraMode;

    //Camera features
    CameraPosition initialCamera;
    CameraAnimation cameraAnimation;

    /**
     * Used only by MapConfiguration$$Parcelable.read, which fills every field afterwards. On its
     * own it leaves all flags false and both enums and the camera null, which differs from the
     * Builder defaults.
     */
    protected MapConfiguration() {

    }

    /**
     * The parameter order differs from the field order, and many booleans sit next to each other,
     * so swapped arguments still compile. The Builder avoids this.
     */
    public MapConfiguration(AutoCameraMode autoCameraMode, CameraAnimation cameraAnimation, CameraPosition initialCamera,
                            boolean locked, boolean zoomable,
                            boolean rotatable, boolean disableCameraOnTouch,
                            boolean showingTripEvents,
                            boolean showingUser, boolean showingVehicle, boolean showingGeofences, boolean fullScreen,
                            boolean fleetStyle) {

        this.autoCameraMode = autoCameraMode;
        this.cameraAnimation = cameraAnimation;
        this.initialCamera = initialCamera;
        this.locked = locked;
        this.zoomable = zoomable;
        this.rotatable = rotatable;
        this.disableCameraOnTouch = disableCameraOnTouch;
        this.showingTripEvents = showingTripEvents;
        this.showingUser = showingUser;
        this.showingVehicle = showingVehicle;
        this.showingGeofences = showingGeofences;
        this.fullScreen = fullScreen;
        this.fleetStyle = fleetStyle;
    }

    /**
     * This copies every option into a new Builder, so changing one option and calling build gives
     * a new configuration and leaves this one unchanged. The CameraPosition instance is shared,
     * not copied.
     */
    public Builder edit() {
        return new Builder()
                .cameraMode(autoCameraMode)
                .withInitialCamera(initialCamera)
                .locked(locked)
                .zoomable(zoomable)
                .rotatable(rotatable)
                .disableCameraOnTouch(disableCameraOnTouch)
                .cameraAnimation(cameraAnimation)
                .showingTripEvents(showingTripEvents)
                .showingUser(showingUser)
                .showingVehicle(showingVehicle)
                .fullScreen(fullScreen)
                .showingGeofences(showingGeofences)
                .fleetStyle(fleetStyle);
    }

    public CameraAnimation getCameraAnimation() {
        return cameraAnimation;
    }

    public AutoCameraMode getAutoCameraMode() {
        return autoCameraMode;
    }

    public boolean isDisableCameraOnTouch() {
        return disableCameraOnTouch;
    }

    public CameraPosition getInitialCamera() {
        return initialCamera;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isZoomable() {
        return zoomable;
    }

    public boolean isRotatable() {
        return rotatable;
    }

    public boolean isShowingTripEvents() {
        return showingTripEvents;
    }

    public boolean isShowingUser() {
        return showingUser;
    }

    public boolean isShowingVehicle() {
        return showingVehicle;
    }

    /**
     * This returns the same field as isDisableCameraOnTouch.
     */
    public boolean disableCameraOnTouch() {
        return disableCameraOnTouch;
    }

    public boolean isShowingGeofences() {
        return showingGeofences;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isFleetStyle() {
        return fleetStyle;
    }

    /**
     * Builder pattern to construct the configuration
     */
    public static class Builder {
        /**
         * There is no explicit default, so fleet style starts as false.
         */
        private boolean fleetStyle;

        //Map UI features
        private boolean locked = false;
        private boolean zoomable = true;
        private boolean rotatable = true;
        private boolean disableCameraOnTouch = true;
        private AutoCameraMode autoCameraMode = AutoCameraMode.VEHICLE_PERSON;

        //Camera and marker features
        private CameraPosition initialCamera;
        private boolean showingUser = true;
        private boolean showingVehicle = true;
        private boolean showingTripEvents = false;
        private boolean fullScreen = false;
        private CameraAnimation cameraAnimation = CameraAnimation.ALL;
        private boolean showingGeofences = true;

        /**
         * Locks or unlocks the map navigation
         *
         * @param locked whether the map is locked
         */
        public Builder locked(boolean locked) {
            this.locked = locked;
            return this;
        }

        /**
         * Allows the user to zoom in on the map pane
         */
        public Builder zoomable(boolean zoomable) {
            this.zoomable = zoomable;
            return this;
        }

        /**
         * Allows the user to rotate the map pane
         */
        public Builder rotatable(boolean rotatable) {
            this.rotatable = rotatable;
            return this;
        }

        /**
         * Determine whether the map's camera should be
         * taken off auto mode when the user touches the map
         *
         * @param disableCameraOnTouch if true then the map will stop changing positions on touch
         */
        public Builder disableCameraOnTouch(boolean disableCameraOnTouch) {
            this.disableCameraOnTouch = disableCameraOnTouch;
            return this;
        }

        /**
         * Whether a marker should be shown for the current user
         *
         * @param showUser whether the current user should be shown
         */
        public Builder showingUser(boolean showUser) {
            this.showingUser = showUser;
            return this;
        }

        /**
         * Whether a marker should be shown for the current vehicle
         *
         * @param showVehicle whether the current vehicle should be shown
         */
        public Builder showingVehicle(boolean showVehicle) {
            this.showingVehicle = showVehicle;
            return this;
        }

        /**
         * Whether trip event markers should be shown
         *
         * @param showTripEvents whether the trip events should be shown
         */
        public Builder showingTripEvents(boolean showTripEvents) {
            this.showingTripEvents = showTripEvents;
            return this;
        }

        /**
         * Whether all the user's geofences should be shown
         *
         * @param showingGeofences whether geofences should be shown
         */
        public Builder showingGeofences(boolean showingGeofences) {
            this.showingGeofences = showingGeofences;
            return this;
        }

        /**
         * Determines how the camera should be animated between positions on the map
         *
         * @param cameraAnimation the options for how to animate the camera
         */
        public Builder cameraAnimation(CameraAnimation cameraAnimation) {
            // A null value is stored as given. The parcel keeps it as null.
            this.cameraAnimation = cameraAnimation;
            return this;
        }

        /**
         * Sets how the map is automatically repositioned
         *
         * @param autoCameraMode the mode used to position the camera
         */
        public Builder cameraMode(AutoCameraMode autoCameraMode) {
            // A null value is stored as given. The parcel keeps it as null.
            this.autoCameraMode = autoCameraMode;
            return this;
        }

        /**
         * Sets the initial position of the camera
         *
         * @param initialCamera the position to to move the map to initially
         */
        public Builder withInitialCamera(CameraPosition initialCamera) {
            this.initialCamera = initialCamera;
            return this;
        }

        /**
         * Places the map in fullscreen mode
         *
         * @param fullScreen whether the map is shown full screen
         */
        public Builder fullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            return this;
        }

        /**
         * Whether the map uses the fleet style
         */
        public Builder fleetStyle(boolean fleetMode) {
            this.fleetStyle = fleetMode;
            return this;
        }

        /**
         * Builds a configuration for the map
         *
         * @return the map configuration
         */
        public MapConfiguration build() {
            return new MapConfiguration(autoCameraMode, cameraAnimation, initialCamera, locked, zoomable, rotatable,
                    disableCameraOnTouch,
                    showingTripEvents,
                    showingUser, showingVehicle, showingGeofences, fullScreen, fleetStyle);
        }

    }
}
