/*
 * Constant string keys for analytics data, grouped into Trait names and event Property names.
 */
package io.moj.mobile.android.motion.analytics;

public interface Metric {


    interface Trait {
        String VEHICLES = "vehicles";
        String DEVICES = "devices";
        String ACTIVE_VEHICLE_VIN = "selected_vehicle_vin";
        String ACTIVE_VEHICLE_NAME = "selected_vehicle_name";
        String TRIPS = "trips";
        String LAST_TRIP_AT = "last_trip_at";
        String BATTERY = "battery";
        String FUEL = "fuel";
        String RECALLS = "recalls";
        String DTCS = "dtcs";
        String SERVICE_BULLETINS = "service_bulletins";
        String APP_ID = "app_id";
        String WIFI = "wifi";
        String ENVIRONMENT = "environment";
    }

    interface Property {
        /**
         * Key under which Screen.track(Context, long) stores its time value.
         */
        String TIME = "time";
        String BARCODE = "barcode";
    }

}
