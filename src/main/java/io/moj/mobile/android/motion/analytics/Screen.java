/*
 * Lists the app's screens, each tied to a fixed string key, and reports screen views to Segment
 * analytics. Each track overload funnels into track(Context, Properties), which passes the
 * constant's category, key and optional properties to Analytics.with(context).screen. fromKey maps
 * a key string back to its constant.
 */
package io.moj.mobile.android.motion.analytics;

import android.content.Context;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

/**
 * Every constant here uses the one-argument constructor, so each screen's category is null and the
 * key alone names the screen sent to Segment.
 */
public enum Screen {
    /**
     * Keys are the names sent to Segment. Renaming one changes how that screen shows up in
     * recorded analytics and which string fromKey accepts for it.
     */
    LANDING("Login-Landing"),
    REGISTER("Login-SignUp"),
    ENVIRONMENT_SWITCH_DIALOG("View-Onboarding-EnvironmentSwitchDialog"),

    LOGIN_EMAIL("Login-SignInEmail"),
    LOGIN_PHONE("Login-SignInPhone"),
    LOGIN_FORGOT_PASSWORD("Login-ForgotPassword"),
    LOGIN_RESET_PASSWORD("Login-ResetPassword"),
    LOGIN_DOWN_FOR_MAINTENANCE("Login-DownForMaintenance"),


    REGISTER_COUNTRY_CODE("Login-CountryCode"),
    REGISTER_SMS_VERIFICATION("Login-PhoneVerification"),
    ADD_UPDATE_PHONE("Login-AddPhoneNumber"),

    WHATS_NEW("HomeScreen-FullScreenOverlay"),
    HOME_NO_CAR("HomeScreen-NoCar"),

    ONBOARDING_BARCODE("Onboarding-ScanQRCode"),
    ONBOARDING_BARCODE_FIND_IMEI("Onboarding-FindIMEI"),
    ONBOARDING_MANUAL_ENTRY("Onboarding-IMEIManualEntry"),
    ONBOARDING_INSERT_SIM("Onboarding-InsertSIM"),
    ONBOARDING_PLUG_IN("Onboarding-InstallDevice"),
    ONBOARDING_LOCATE_OBD("Onboarding-LocateObd"),
    ONBOARDING_LOCATE_OBD_WEB("Onboarding-LocateObd-Web"), //Locate OBD website page
    ONBOARDING_ALREADY_CLAIMED_DIALOG("Onboarding-IMEIAlreadyRegistered"),
    ONBOARDING_CONNECTING("Onboarding-ConnectingToDevice"),
    ONBOARDING_CONNECTION_FAILED("Onboarding-ConnectionFailed"),
    ONBOARDING_CONNECTION_SUCCESS("Onboarding-ConnectionSuccess"),
    ONBOARDING_BARCODE_VIN("Onboarding-ScanVin"),

    ADD_CAR_BARCODE("AddCar-ScanQRCode"),
    ADD_CAR_BARCODE_FIND_IMEI("AddCar-FindIMEI"),
    ADD_CAR_MANUAL_ENTRY("AddCar-IMEIManualEntry"),
    ADD_CAR_PLUG_IN("AddCar-InstallDevice"),
    ADD_CAR_LOCATE_OBD("AddCar-LocateObd"),
    ADD_CAR_LOCATE_OBD_WEB("AddCar-LocateObd-Web"), //Locate OBD website page
    ADD_CAR_ALREADY_CLAIMED_DIALOG("AddCar-IMEIAlreadyRegistered"),
    ADD_CAR_CONNECTING("AddCar-ConnectingToDevice"),
    ADD_CAR_CONNECTION_FAILED("AddCar-ConnectionFailed"),
    ADD_CAR_CONNECTION_SUCCESS("AddCar-ConnectionSuccess"),

    HOME("HomeScreen"),
    HOME_ROADSIDE_ASSISTANCE_OVERLAY("HomeScreen-RoadsideAssistanceOverlay"),

    TRIP_DETAIL("TripDetail"),
    TRIPS_ALL("AllTrips"),


    FULL_SCREEN_MAP("Maps-MapScreen"),
    FULL_SCREEN_MAP_STREET_VIEW("Maps-StreetView"),

    CAR_OVERVIEW("CarOverview"),
    CAR_OVERVIEW_FUEL("CarOverview-FuelStatus"),
    CAR_OVERVIEW_BATTERY("CarOverview-BatteryStatus"),
    CAR_OVERVIEW_DTC_LIST("CarOverview-DTCList"),
    CAR_OVERVIEW_DTC("CarOverview-DTC"),
    CAR_OVERVIEW_RECALL_LIST("CarOverview-RecallsList"),
    CAR_OVERVIEW_RECALL("CarOverview-Recall"),
    CAR_OVERVIEW_SERVICE_BULLETIN_LIST("CarOverview-ServiceBulletinsList"),
    CAR_OVERVIEW_SERVICE_BULLETIN("CarOverview-ServiceBulletin"),
    CAR_OVERVIEW_CAR_INFO("CarOverview-CarInfo"),

    NOTIFICATION_LIST("NotificationsList"),
    NOTIFICATION_TRIP_STARTED("NotificationsList-TripStarted"),
    NOTIFICATION_TRIP_ENDED("NotificationsList-TripEnded"),
    NOTIFICATION_ENTERED_GEOFENCE("NotificationsList-EnteredGeoFence"),
    NOTIFICATION_EXITED_GEOFENCE("NotificationsList-ExitedGeoFence"),
    NOTIFICATION_SPEED_LIMIT("NotificationsList-SpeedLimit"),
    NOTIFICATION_BATTERY("NotificationsList-LowBattery"),
    NOTIFICATION_DTC("NotificationsList-Dtc"),
    NOTIFICATION_ACCIDENT("NotificationsList-Accident"),
    NOTIFICATION_DISTURBANCE("NotificationsList-Disturbance"),
    NOTIFICATION_TOW("NotificationsList-Tow"),
    NOTIFICATION_MIL("NotificationsList-CheckEngineLight"),
    NOTIFICATION_FUEL("NotificationsList-Fuel"),
    NOTIFICATION_CAR_ADDED("NotificationsList-CarAdded"),
    NOTIFICATION_DEVICE_UNPLUGGED("NotificationsList-DeviceUnplugged"),
    NOTIFICATION_HARSH_EVENT("NotificationsList-HarshDriving"),
    NOTIFICATION_TMOBILE_SERVICE_MESSAGE("NotificationsList-TMobileServiceMessage"),

    SETTINGS_ACCOUNT("Settings-Account"),
    SETTINGS_UNIT_SELECTOR("Settings-Account-UnitSelector"),

    SETTINGS_CAR_LIST("Settings-Cars"),
    SETTINGS_CAR("Settings-Cars-Car"),
    SETTINGS_ADD_CAR("Settings-Cars-AddCar"),

    SETTINGS_WIFI_LIST("Settings-Tapped-Wifi"),
    SETTINGS_WIFI("Settings-Wifi-Car"),

    SETTINGS_GEOFENCE("Settings-Geofence"),
    SETTINGS_GEOFENCE_EDIT("Settings-Geofence-Edit"),
    SETTINGS_GEOFENCE_SOUND_EDIT("Settings-Geofence-Sound-Edit"),

    SETTINGS_NOTIFICATIONS_LIST("Settings-Notification-List"),
    SETTINGS_NOTIFICATIONS("Settings-Notifications"),
    SETTINGS_NOTIFICATIONS_SPEED("Settings-Notifications-SpeedLimit"),
    SETTINGS_NOTIFICATIONS_DISTURBANCE("Settings-Notifications-Disturbance"),
    SETTINGS_NOTIFICATIONS_TOWING("Settings-Notifications-Towing"),
    SETTINGS_NOTIFICATIONS_TRIP_COMPLETE("Settings-Notifications-TripComplete"),
    SETTINGS_NOTIFICATIONS_LOW_FUEL("Settings-Notifications-LowFuel"),
    SETTINGS_NOTIFICATIONS_ENGINE_LIGHT("Settings-Notifications-EngineLight"),
    SETTINGS_NOTIFICATIONS_LOW_BATTERY("Settings-Notifications-LowBattery"),
    SETTINGS_NOTIFICATIONS_DTC("Settings-Notifications-Dtc"),
    SETTINGS_NOTIFICATIONS_RECALLS("Settings-Notifications-Recalls"),
    SETTINGS_NOTIFICATIONS_SERVICE_BULLETINS("Settings-Notifications-ServiceBulletins"),

    SETTINGS_DISTRACTED_DRIVING("Settings-Tapped-DistractedDriving"),
    SETTINGS_DISTRACTED_DRIVING_NOTIFICATION("Settings-DistractedDriving-Notification"),
    SETTINGS_DISTRACTED_DRIVING_LOCATION_PERMISSION("Settings-DistractedDriving-LocationPermission"),
    SETTINGS_DISTRACTED_DRIVING_LOCATION_REQUIRED("Settings-DistractedDriving-LocationRequired"),

    SETTINGS_ROADSIDE_ASSISTANCE("Settings-RoadsideAssistance"),
    SETTINGS_ROADSIDE_ASSISTANCE_TOS("Settings-RoadsideAssistance-TermsOfService"), //Roadside Terms Of Service

    SETTINGS_ABOUT("Settings-About"),
    SETTINGS_EXPORT_TRIP("Settings-ExportTrip"),

    SETTINGS_SOS("Settings-Sos"),
    SETTINGS_SOS_EDIT("Settings-Sos-Edit"),
    SETTINGS_SOS_CONTACTS_PERMISSION("Settings-Sos-ContactsPermission"),
    SETTINGS_SOS_MESSAGE("Settings-Sos-Message"),

    RESERVATION_NAVIGATION_LOCATION_PERMISSION("Reservation-Navigation-LocationPermission"),
    RESERVATION_NAVIGATION_LOCATION_REQUIRED("Reservation-Navigation-LocationRequired"),

    NETWORK_ERROR_DIALOG("Error-UnableToReachNetwork"),

    NAVIGATION_DRAWER("View-Nav");


    private final String category;
    private final String key;

    /**
     * Delegates with a null category.
     */
    Screen(String key) {
        this(null, key);
    }

    /**
     * Allows a category alongside the key, though no constant declared here passes one.
     */
    Screen(String category, String key) {
        this.category = category;
        this.key = key;
    }

    public String getCategory() {
        return this.category;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Reports the view with no extra properties. The cast makes explicit that the Properties
     * overload receives the null.
     */
    public void track(Context context) {
        track(context, (Properties) null);
    }

    public void track(Context context, Properties properties) {
        // properties may be null here, as the no-extra-data overload passes. Category is null for
        // all current constants.
        Analytics.with(context).screen(this.category, this.key, properties);
    }

    public void track(Context context, long time) {
        // Wraps the value in a new Properties under Metric.Property.TIME. For example, track(ctx,
        // 1500L) sends a "time" property of 1500, in whatever unit the caller used.
        track(context, new Properties().putValue(Metric.Property.TIME, time));
    }

    /**
     * Scans values() in declaration order and returns the first constant whose key equals the
     * argument exactly, case included. For example, "HomeScreen" gives HOME and "homescreen" gives
     * null. A null or unknown key also yields null, because equals is called on the constant's
     * non-null key rather than on the argument.
     */
    public static Screen fromKey(String key) {
        for (Screen screen : Screen.values()) {
            if (screen.getKey().equals(key)) {
                return screen;
            }
        }
        return null;
    }
}
