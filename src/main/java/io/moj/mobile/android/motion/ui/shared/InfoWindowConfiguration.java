/*
 * Holds an immutable pair of a target marker kind and a street-view flag, created through Builder.
 * edit() copies the current values into a new Builder, so a changed configuration is a new
 * instance.
 */
package io.moj.mobile.android.motion.ui.shared;

public class InfoWindowConfiguration {

    public enum TargetMarker {
        PERSON,
        VEHICLE,
        INACTIVE_VEHICLE,
        TRIP_START,
        NONE
    }

    public static class Builder {

        private TargetMarker target;
        private boolean streetViewAvailable;

        /**
         * Starts with a null target and street view off.
         */
        public Builder() {

        }

        public Builder(TargetMarker target, boolean streetViewAvailable) {
            this.target = target;
            this.streetViewAvailable = streetViewAvailable;
        }

        /**
         * Changing the target resets streetViewAvailable to false, while passing the same target
         * keeps the flag. For that reason target should be called before streetViewAvailable:
         * streetViewAvailable(true).target(VEHICLE) on a new builder yields false.
         */
        public Builder target(TargetMarker target) {
            if (this.target != target) {
                this.target = target;
                this.streetViewAvailable = false;
            }
            return this;
        }

        public Builder streetViewAvailable(boolean streetViewAvailable) {
            this.streetViewAvailable = streetViewAvailable;
            return this;
        }

        public InfoWindowConfiguration build() {
            return new InfoWindowConfiguration(this.target, streetViewAvailable);
        }
    }

    private InfoWindowConfiguration(TargetMarker target, boolean streetViewAvailable) {
        this.target = target;
        this.streetViewAvailable = streetViewAvailable;
    }

    private TargetMarker target;
    private boolean streetViewAvailable;

    public TargetMarker getTarget() {
        return target;
    }

    public boolean isStreetViewAvailable() {
        return streetViewAvailable;
    }

    public Builder edit() {
        return new Builder(this.target, this.streetViewAvailable);
    }

    public static Builder builder() {
        return new Builder();
    }

}
