/*
 * Names each tracked user action or outcome as an enum constant holding a fixed hyphenated key,
 * and sends that key to Segment through track, optionally with Properties. The static methods push
 * identity data rather than events. login sends a Segment identify with email, phone, environment
 * and app id traits, then registers the user id with Intercom. The three identify methods send
 * Intercom attribute updates about the selected vehicle, its device, trips, recalls and bulletins.
 * Those updates take the user id from the PRIMARY_USER preference, not from an argument, and are
 * skipped entirely while that preference is null.
 */
package io.moj.mobile.android.motion.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.Battery;
import io.moj.java.sdk.model.values.FuelLevel;
import io.moj.java.sdk.model.values.WifiRadio;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.util.UserUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;

/**
 * Analytics events tracked through Segment, plus Intercom user identification.
 */
public enum Event {

    /**
     * Each constant's string is the event name Segment receives. track sends this string and never
     * the constant name, so renaming a constant changes nothing in the data, while editing the
     * string produces a different event name.
     */
    LANDING_SWIPE_LEFT("Login-Splash-Swiped-Left"),
    /**
     * Swipe direction is its own event rather than a property, so left and right need separate
     * constants.
     */
    LANDING_SWIPE_RIGHT("Login-Splash-Swiped-Right"),
    LANDING_CLICK_TERMS("Login-Splash-Tapped-TermsOfService"),
    LANDING_CLICK_POLICY("Login-Splash-Tapped-PrivacyPolicy"),
    LANDING_CLICK_LOGIN("Login-Splash-Tapped-SignIn"),
    LANDING_CLICK_REGISTER("Login-Splash-Tapped-SignUp"),
    /**
     * Its key starts with HomeScreen, not Login-Splash. The order and grouping of constants in
     * this list carry no meaning; only the key decides where an event falls.
     */
    WHATS_NEW_CLICK_CONTINUE("HomeScreen-FullScreenOverlay-Tapped-Continue"),
    /**
     * BEGIN SIGN UP EVENTS
     */
    // Sign up input
    SIGNUP_TAP_EMAIL("Login-SignUp-Tapped-Email"),
    /**
     * Each sign-up input has its own tap constant. The password visibility toggle is split into
     * Show and Hide events, so the direction of the toggle is recorded.
     */
    SIGNUP_TAP_PHONE("Login-SignUp-Tapped-Phone"),
    SIGNUP_TAP_PASSWORD("Login-SignUp-Tapped-Password"),
    SIGNUP_TAP_PASSWORD_SHOW("Login-SignUp-Tapped-Password-Show"),
    SIGNUP_TAP_PASSWORD_HIDE("Login-SignUp-Tapped-Password-Hide"),
    SIGNUP_TAP_COUNTRY_SELECTOR("Login-SignUp-Tapped-CountryCodeSelector"),
    /**
     * The button tap and the request outcome are separate constants, so taps can be counted apart
     * from their Success or Error results.
     */
    SIGNUP_TAP_SIGNUP("Login-SignUp-Tapped-Signup"),
    SIGNUP_RESPONSE_SIGNUP_SUCCESS("Login-SignUp-Success"),
    /**
     * Each validation failure has its own key ending in the field that failed, rather than one
     * error event with a field property.
     */
    SIGNUP_RESPONSE_SIGNUP_ERROR_INVALID_EMAIL("Login-SignUp-Error-EmailInvalid"),
    SIGNUP_RESPONSE_SIGNUP_ERROR_INVALID_PHONE("Login-SignUp-Error-PhoneInvalid"),
    SIGNUP_RESPONSE_SIGNUP_ERROR_INVALID_PASSWORD("Login-SignUp-Error-PasswordInvalid"),
    /**
     * Duplicate-account errors use AlreadyUsed keys, separate from the Invalid keys above, so
     * format failures stay distinct from an email or phone that is already taken.
     */
    SIGNUP_RESPONSE_SIGNUP_ERROR_INVALID_EMAIL_DUPLICATE("Login-SignUp-Error-EmailAlreadyUsed"),
    SIGNUP_RESPONSE_SIGNUP_ERROR_INVALID_PHONE_DUPLICATE("Login-SignUp-Error-PhoneAlreadyUsed"),

    /**
     * This is the sign-in result inside the sign-up flow. Its key nests SignIn under SignUp, which
     * keeps it apart from the SignInEmail and SignInPhone results below.
     */
    SIGNUP_RESPONSE_SIGNUP_SIGNIN_SUCCESS("Login-SignUp-SignIn-Success"),
    SIGNUP_RESPONSE_SIGNUP_SIGNIN_FAILURE("Login-SignUp-SignIn-Failed"),

    //Country code screen
    COUNTRY_CODE_TAP_BACK("Login-CountryCode-Tapped-Back"),
    /**
     * The selection tap carries no country in its key, so any chosen value would have to travel in
     * Properties.
     */
    COUNTRY_CODE_TAP_SELECTION("Login-CountryCode-Tapped-CountryCode"),
    // Phone Verification (only for phone)
    SMS_VERIFICATION_RESPONSE_SUCCESS("Login-PhoneVerification-Success"),
    /**
     * Verification outcome pair. The two constants after it are user actions on the same screen
     * and use the Tapped segment instead.
     */
    SMS_VERIFICATION_RESPONSE_FAILURE("Login-PhoneVerification-Failed"),
    SMS_VERIFICATION_TAP_RESEND_CODE("Login-PhoneVerification-Tapped-ResendCode"),
    SMS_VERIFICATION_TAP_UPDATE_PHONE_NUMBER("Login-PhoneVerification-Tapped-UpdatePhoneNumber"),
    // Add phone number
    ADD_PHONE_RESPONSE_SUCCESS("Login-AddPhoneNumber-Success"),
    /**
     * The failure key names PhoneInvalid, so any add-phone failure reported through this constant
     * appears as an invalid number.
     */
    ADD_PHONE_RESPONSE_FAILURE("Login-AddPhoneNumber-Error-PhoneInvalid"),
    /**
     * BEGIN LOGIN EMAIL EVENTS
     */
    // Login input
    LOGIN_EMAIL_TAP_EMAIL("Login-SignInEmail-Tapped-Email"),
    /**
     * Email sign-in mirrors the phone sign-in block below key for key, differing only in
     * SignInEmail versus SignInPhone. Keeping the two flows comparable means changing both blocks
     * together.
     */
    LOGIN_EMAIL_TAP_PASSWORD("Login-SignInEmail-Tapped-Password"),
    LOGIN_EMAIL_TAP_PASSWORD_SHOW("Login-SignInEmail-Tapped-Password-Show"),
    LOGIN_EMAIL_TAP_PASSWORD_HIDE("Login-SignInEmail-Tapped-Password-Hide"),
    /**
     * Four distinct error keys let reports separate rejected input (EmailInvalid, PasswordInvalid)
     * from a missing account and a wrong password.
     */
    LOGIN_EMAIL_ERROR_INVALID_EMAIL("Login-SignInEmail-Error-EmailInvalid"),
    LOGIN_EMAIL_ERROR_INVALID_PASSWORD("Login-SignInEmail-Error-PasswordInvalid"),
    LOGIN_EMAIL_ERROR_NO_ACCOUNT("Login-SignInEmail-Error-NoAccount"),
    LOGIN_EMAIL_ERROR_BAD_PASSWORD("Login-SignInEmail-Error-BadPassword"),
    LOGIN_EMAIL_REQUEST_SUCCESS("Login-SignInEmail-Success"),
    LOGIN_EMAIL_TAP_SIGN_IN("Login-SignInEmail-Tapped-SignIn"),
    LOGIN_EMAIL_TAP_FORGOT_PASSWORD("Login-SignInEmail-Tapped-ForgotPassword"),
    /**
     * BEGIN LOGIN PHONE EVENTS
     */
    // Login input
    LOGIN_PHONE_TAP_PHONE("Login-SignInPhone-Tapped-Phone"),
    /**
     * The phone flow adds a country selector tap that the email flow lacks. Otherwise its keys
     * match the email block one to one.
     */
    LOGIN_PHONE_TAP_COUNTRY_SELECTOR("Login-SignInPhone-Tapped-CountryCodeSelector"),
    LOGIN_PHONE_TAP_PASSWORD("Login-SignInPhone-Tapped-Password"),
    LOGIN_PHONE_TAP_PASSWORD_SHOW("Login-SignInPhone-Tapped-Password-Show"),
    LOGIN_PHONE_TAP_PASSWORD_HIDE("Login-SignInPhone-Tapped-Password-Hide"),
    LOGIN_PHONE_ERROR_INVALID_PHONE("Login-SignInPhone-Error-PhoneInvalid"),
    LOGIN_PHONE_ERROR_INVALID_PASSWORD("Login-SignInPhone-Error-PasswordInvalid"),
    LOGIN_PHONE_ERROR_NO_ACCOUNT("Login-SignInPhone-Error-NoAccount"),
    LOGIN_PHONE_ERROR_BAD_PASSWORD("Login-SignInPhone-Error-BadPassword"),
    LOGIN_PHONE_REQUEST_SUCCESS("Login-SignInPhone-Success"),
    LOGIN_PHONE_TAP_SIGN_IN("Login-SignInPhone-Tapped-SignIn"),
    LOGIN_PHONE_TAP_FORGOT_PASSWORD("Login-SignInPhone-Tapped-ForgotPassword"),
    /**
     * A single key serves both sign in and sign up for the maintenance state, so the event does
     * not say which flow reached it.
     */
    LOGIN_DOWN_FOR_MAINTENANCE("Login-SignIn-SignUp-DownForMaintenance"),

    /* BEGIN RESET PASSWORD EVENTS */
    FORGOT_PASSWORD_LINK_EXPIRED("Login-ForgotPassword-LinkExpired"),
    /**
     * Password recovery spans two key prefixes, ForgotPassword and ResetPassword. Each has its own
     * Success and Failed pair.
     */
    FORGOT_PASSWORD_TAP_EMAIL("Login-ForgotPassword-Tapped-Email"),
    FORGOT_PASSWORD_TAP_PHONE("Login-ForgotPassword-Tapped-Phone"),
    FORGOT_PASSWORD_TAP_COUNTRY_SELECTOR("Login-ForgotPassword-Tapped-CountryCodeSelector"),
    FORGOT_PASSWORD_TAP_SUBMIT("Login-ForgotPassword-Tapped-Submit"),
    FORGOT_PASSWORD_REQUEST_SUCCESS("Login-ForgotPassword-Success"),
    FORGOT_PASSWORD_REQUEST_FAILURE("Login-ForgotPassword-Failed"),
    RESET_PASSWORD_TAP_PASSWORD("Login-ResetPassword-Tapped-Password"),
    RESET_PASSWORD_TAP_PASSWORD_SHOW("Login-ResetPassword-Tapped-Password-Show"),
    RESET_PASSWORD_TAP_PASSWORD_HIDE("Login-ResetPassword-Tapped-Password-Hide"),
    RESET_PASSWORD_TAP_SUBMIT("Login-ResetPassword-Tapped-Submit"),
    RESET_PASSWORD_REQUEST_SUCCESS("Login-ResetPassword-Success"),
    RESET_PASSWORD_REQUEST_FAILURE("Login-ResetPassword-Failed"),
    /**
     * Sign-in outcome after a reset, kept apart from the ResetPassword request result above.
     */
    RESET_PASSWORD_SIGN_IN_SUCCESS("Login-ResetPassword-SignIn-Success"),
    RESET_PASSWORD_SIGN_IN_FAILURE("Login-ResetPassword-SignIn-Failed"),

    /**
     * BEGIN ONBOARDING EVENTS
     */
    // Scan QR Code Barcode
    ONBOARDING_BARCODE_SCAN_SUCCESS("Onboarding-ScanQRCode-Success"),
    /**
     * Failed is a single key, so the cause of a failed scan is not part of the event name.
     */
    ONBOARDING_BARCODE_SCAN_FAILURE("Onboarding-ScanQRCode-Failed"),
    ONBOARDING_BARCODE_FIND_IMEI("Onboarding-ScanQRCode-FindIMEI"),
    ONBOARDING_BARCODE_CLICK_MANUAL("Onboarding-ScanQRCode-Tapped-ManuelEntry"),
    /**
     * Two keys cover an already registered device, IOwnThisDevice and DeviceAlreadyRegistered, so
     * the two cases are reported under different names.
     */
    ONBOARDING_BARCODE_DEVICE_PREREGISTERED_SELF("Onboarding-ScanQRCode-IOwnThisDevice"),
    ONBOARDING_BARCODE_DEVICE_PREREGISTERED_OTHER("Onboarding-ScanQRCode-DeviceAlreadyRegistered"),
    ONBOARDING_BARCODE_CLICK_CLOSE("Onboarding-ScanQRCode-Tapped-Close"),

    // Manual Entry Screen
    ONBOARDING_MANUAL_ENTRY_REQUEST_SUCCESS("Onboarding-IMEIManualEntry-Success"),
    /**
     * Manual entry repeats the scan screen's success, failure and already-registered outcomes
     * under IMEIManualEntry, so scanning and typing can be compared.
     */
    ONBOARDING_MANUAL_ENTRY_REQUEST_FAILURE("Onboarding-IMEIManualEntry-Failed"),
    ONBOARDING_MANUAL_ENTRY_PREREGISTERED_OTHER("Onboarding-IMEIManualEntry-DeviceAlreadyRegistered"),
    ONBOARDING_MANUAL_ENTRY_PREREGISTERED_SELF("Onboarding-IMEIManualEntry-IOwnThisDevice"),
    ONBOARDING_MANUAL_ENTRY_CLICK_SUPPORT("Onboarding-IMEIManualEntry-Tapped-CustomerSupport"),
    ONBOARDING_MANUAL_ENTRY_CLICK_CLOSE("Onboarding-IMEIManualEntry-Tapped-Close"),

    //InsertSIM
    ONBOARDING_INSERT_SIM_TAP_CONTINUE("Onboarding-InsertSIM-Tapped-Continue"),
    ONBOARDING_INSERT_SIM_TAP_SKIP("Onboarding-InsertSIM-Tapped-Skip"),
    ONBOARDING_INSERT_SIM_TAP_CLOSE("Onboarding-InsertSIM-Tapped-Close"),

    // Plug-In OBD Port Screen
    ONBOARDING_PLUGIN_TAP_CONTINUE("Onboarding-InstallDevice-Tapped-Continue"),
    /**
     * The key says StillNeedHelp while the constant says FIND_OBD. Only the key is sent.
     */
    ONBOARDING_PLUGIN_TAP_FIND_OBD("Onboarding-InstallDevice-Tapped-StillNeedHelp"),
    /**
     * Flashlight toggles are split into On and Off keys, in the same way as the password Show and
     * Hide pairs.
     */
    ONBOARDING_PLUGIN_TAP_FLASHLIGHT_ON("Onboarding-InstallDevice-Tapped-Flashlight-On"),
    ONBOARDING_PLUGIN_TAP_FLASHLIGHT_OFF("Onboarding-InstallDevice-Tapped-Flashlight-Off"),
    ONBOARDING_PLUGIN_TAP_CLOSE("Onboarding-InstallDevice-Tapped-Close"),

    // Connecting to Device Screen
    ONBOARDING_CONNECTING_STEP1_SUCCESS("Onboarding-ConnectingToDevice-Step1-Success"),
    /**
     * Step1-Success is a separate key from the final Success, so the first stage of connecting can
     * be counted on its own.
     */
    ONBOARDING_CONNECTING_SUCCESS("Onboarding-ConnectingToDevice-Success"),
    ONBOARDING_CONNECTING_TAP_CONTINUE("Onboarding-ConnectingToDevice-Success-Tapped-Continue"),
    /**
     * Failed and UnableToLocate are distinct failure keys. TryAgain records the retry tap on the
     * same screen.
     */
    ONBOARDING_CONNECTING_FAILURE("Onboarding-ConnectingToDevice-Failed"),
    ONBOARDING_CONNECTING_UNABLE_TO_LOCATE("Onboarding-ConnectingToDevice-UnableToLocate"),
    ONBOARDING_CONNECTING_TAP_TRY_AGAIN("Onboarding-ConnectingToDevice-Tapped-TryAgain"),
    ONBOARDING_CONNECTING_TAP_CLOSE("Onboarding-ConnectingTiDevice-Tapped-Close"),

    /**
     * BEGIN ADD CAR / DEVICE EVENTS (same as onboarding)
     */
    // Scan QR Code Barcode
    ADD_CAR_BARCODE_SCAN_SUCCESS("AddCar-ScanQRCode-Success"),
    /**
     * Every AddCar key matches an Onboarding key with only the first segment changed, so the same
     * screens report under different names depending on which constant the caller picks. The
     * InsertSIM screen has Onboarding keys only.
     */
    ADD_CAR_BARCODE_SCAN_FAILURE("AddCar-ScanQRCode-Failed"),
    ADD_CAR_BARCODE_FIND_IMEI("AddCar-ScanQRCode-FindIMEI"),
    ADD_CAR_BARCODE_CLICK_MANUAL("AddCar-ScanQRCode-Tapped-ManuelEntry"),
    ADD_CAR_BARCODE_DEVICE_PREREGISTERED_SELF("AddCar-ScanQRCode-IOwnThisDevice"),
    ADD_CAR_BARCODE_DEVICE_PREREGISTERED_OTHER("AddCar-ScanQRCode-DeviceAlreadyRegistered"),
    ADD_CAR_BARCODE_CLICK_CLOSE("AddCar-ScanQRCode-Tapped-Close"),

    // Manual Entry Screen
    ADD_CAR_MANUAL_ENTRY_REQUEST_SUCCESS("AddCar-IMEIManualEntry-Success"),
    ADD_CAR_MANUAL_ENTRY_REQUEST_FAILURE("AddCar-IMEIManualEntry-Failed"),
    ADD_CAR_MANUAL_ENTRY_PREREGISTERED_OTHER("AddCar-IMEIManualEntry-DeviceAlreadyRegistered"),
    ADD_CAR_MANUAL_ENTRY_PREREGISTERED_SELF("AddCar-IMEIManualEntry-IOwnThisDevice"),
    ADD_CAR_MANUAL_ENTRY_CLICK_SUPPORT("AddCar-IMEIManualEntry-Tapped-CustomerSupport"),
    ADD_CAR_MANUAL_ENTRY_CLICK_CLOSE("AddCar-IMEIManualEntry-Tapped-Close"),

    // Plug-In OBD Port Screen
    ADD_CAR_PLUGIN_TAP_CONTINUE("AddCar-InstallDevice-Tapped-Continue"),
    ADD_CAR_PLUGIN_TAP_FIND_OBD("AddCar-InstallDevice-Tapped-StillNeedHelp"),
    ADD_CAR_PLUGIN_TAP_FLASHLIGHT_ON("AddCar-InstallDevice-Tapped-Flashlight-On"),
    ADD_CAR_PLUGIN_TAP_FLASHLIGHT_OFF("AddCar-InstallDevice-Tapped-Flashlight-Off"),
    ADD_CAR_PLUGIN_TAP_CLOSE("AddCar-InstallDevice-Tapped-Close"),

    // Connecting to Device Screen
    ADD_CAR_CONNECTING_STEP1_SUCCESS("AddCar-ConnectingToDevice-Step1-Success"),
    ADD_CAR_CONNECTING_SUCCESS("AddCar-ConnectingToDevice-Success"),
    ADD_CAR_CONNECTING_TAP_CONTINUE("AddCar-ConnectingToDevice-Success-Tapped-Continue"),
    ADD_CAR_CONNECTING_FAILURE("AddCar-ConnectingToDevice-Failed"),
    ADD_CAR_CONNECTING_UNABLE_TO_LOCATE("AddCar-ConnectingToDevice-UnableToLocate"),
    ADD_CAR_CONNECTING_TAP_TRY_AGAIN("AddCar-ConnectingToDevice-Tapped-TryAgain"),
    ADD_CAR_CONNECTING_TAP_CLOSE("AddCar-ConnectingTiDevice-Tapped-Close"),

    /**
     * BEGIN HOME EVENTS
     */
    // Home Screen
    HOME_TAP_WIFI("HomeScreen-Tapped-Wifi"),
    /**
     * One constant per home screen tile, so which tile was tapped is carried in the event name
     * rather than in Properties.
     */
    HOME_TAP_DTC("HomeScreen-Tapped-DTC"),
    HOME_TAP_FUEL("HomeScreen-Tapped-FuelStatus"),
    HOME_TAP_BATTERY("HomeScreen-Tapped-BatteryStatus"),
    HOME_TAP_CAR_OVERVIEW("HomeScreen-Tapped-CarOverview"),
    HOME_TAP_MAP("HomeScreen-Tapped-Map"),

    // Map
    HOME_MAP_TAP_SHARE("HomeScreen-Map-Tapped-Share"),
    /**
     * The small map's share has both Success and Failed keys. The full map block below has only a
     * Success key for sharing.
     */
    HOME_MAP_SHARE_SUCCESS("HomeScreen-Map-Share-Success"),
    HOME_MAP_SHARE_FAILURE("HomeScreen-Map-Share-Failed"),

    // Trip Overview
    HOME_TAP_TRIP_DETAILS("HomeScreen-Tapped-TripDetails"),
    HOME_TAP_ALL_TRIPS("HomeScreen-Tapped-AllTrips"),

    // Navigation
    HOME_TAP_NAV_OPEN("HomeScreen-Tapped-Settings"),

    // Notification Menu UI
    HOME_TAP_NOTIFICATIONS("HomeScreen-Tapped-Notifications"),

    //Roadside Assistant Notifications
    HOME_TAP_ROADSIDE_ASSISTANCE_LEARN_MORE("HomeScreen-RoadsideAssistance-Tapped-LearnMore"),
    /**
     * Close and LearnMore taps on the roadside card. The overlay's Continue tap uses a separate
     * RoadsideAssistanceOverlay segment.
     */
    HOME_TAP_ROADSIDE_ASSISTANCE_CLOSE("HomeScreen-RoadsideAssistance-Tapped-Close"),
    HOME_TAP_ROADSIDE_ASSISTANCE_OVERLAY_CONTINUE("HomeScreen-RoadsideAssistanceOverlay-Tapped-Continue"),


    // Emergency (SOS)
    HOME_TAP_SOS("HomeScreen-Tapped-SOS"),
    /**
     * SOS uses two keys, Tapped-SOS and Tapped-SendSOS, so opening it and sending are counted
     * apart.
     */
    HOME_TAP_SEND_SOS("HomeScreen-Tapped-SendSOS"),


    /**
     * BEGIN TRIP EVENTS
     */
    //Trip Detail
    TRIP_DETAILS_TAP_SPEED_FUEL_CHART("TripDetail-Tapped-DrivingGraph"),


    // All Trips
    ALL_TRIPS_TAP_DETAILS("AllTrips-Tapped-TripDetail"),
    /**
     * Business tagging follows the tap, then Success or Failed pattern, once for adding a trip and
     * once for removing it.
     */
    ALL_TRIPS_TAP_ADD_TO_BUSINESS("AllTrips-Tapped-AddToBusiness"),
    ALL_TRIPS_ADD_TO_BUSINESS_SUCESS("AllTrips-AddToBusiness-Success"),
    ALL_TRIPS_ADD_TO_BUSINESS_FAILURE("AllTrips-AddToBusiness-Failed"),
    ALL_TRIPS_TAP_REMOVE_FROM_BUSINESS("AllTrips-Tapped-RemoveFromBusiness"),
    ALL_TRIPS_REMOVE_FROM_BUSINESS_SUCESS("AllTrips-RemoveFromBusiness-Success"),
    ALL_TRIPS_REMOVE_FROM_BUSINESS_FAILURE("AllTrips-RemoveFromBusiness-Failed"),

    /**
     * BEGIN MAP EVENTS
     */
    // Map View
    FULL_MAP_TAP_USER_LOCATION("Maps-MapScreen-Tapped-UserLocation"),
    /**
     * Full map events sit under Maps-MapScreen, separate from the HomeScreen-Map share keys above.
     */
    FULL_MAP_TAP_CAR_LOCATION("Maps-MapScreen-Tapped-CarLocation"),
    FULL_MAP_TAP_SHARE("Maps-MapScreen-Tapped-Share"),
    FULL_MAP_SHARE_SUCCESS("Maps-MapScreen-Share-Success"),

    //Full Map Markers
    FULL_MAP_TAP_CAR_PARKED("Maps-MapScreen-Tapped-VehicleMarker-Parked"),
    /**
     * Each marker type has a plain tap key and a StreetView key with the same prefix. Parked and
     * driving vehicle markers get separate keys.
     */
    FULL_MAP_TAP_CAR_PARKED_STREET_VIEW("Maps-MapScreen-Tapped-VehicleMarker-Parked-StreetView"),
    FULL_MAP_TAP_CAR_DRIVING("Maps-MapScreen-Tapped-VehicleMarker-Driving"),
    FULL_MAP_TAP_CAR_DRIVING_STREET_VIEW("Maps-MapScreen-Tapped-VehicleMarker-Driving-StreetView"),
    FULL_MAP_TAP_USER_MARKER("Maps-MapScreen-Tapped-PhoneMarker"),
    FULL_MAP_TAP_USER_MARKER_STREET_VIEW("Maps-MapScreen-Tapped-PhoneMarker-StreetView"),
    FULL_MAP_TAP_TRIP_START_MARKER("Maps-MapScreen-Tapped-TripStartMarker"),
    FULL_MAP_TAP_TRIP_START_MARKER_STREET_VIEW("Maps-MapScreen-Tapped-TripStartMarker-StreetView"),
    FULL_MAP_TAP_TRIP_END_MARKER("Maps-MapScreen-Tapped-TripEndMarker"),
    FULL_MAP_TAP_TRIP_END_MARKER_STREET_VIEW("Maps-MapScreen-Tapped-TripEndMarker-StreetView"),


    /**
     * BEGIN CAR INFO EVENTS
     */
    // Car Status
    CAR_OVERVIEW_TAP_FUEL("CarOverview-Tapped-FuelStatus"),
    /**
     * Chart taps nest under the status they belong to, e.g. FuelStatus-Tapped-EfficiencyGraph.
     */
    CAR_OVERVIEW_FUEL_TAP_EFFICIENCY_CHART("CarOverview-FuelStatus-Tapped-EfficiencyGraph"),
    CAR_OVERVIEW_FUEL_TAP_CONSUMPTION_CHART("CarOverview-FuelStatus-Tapped-ConsumptionGraph"),
    CAR_OVERVIEW_TAP_BATTERY("CarOverview-Tapped-BatteryStatus"),
    CAR_OVERVIEW_BATTERY_TAP_BATTERY_CHART("CarOverview-BatteryStatus-Tapped-VoltageGraph"),

    // Car DTC
    CAR_OVERVIEW_TAP_DTC("CarOverview-Tapped-DTC"),
    /**
     * List and item taps nest as DTCList then DTCItem. The Menu key and its Ignore and Unignore
     * choices nest one level deeper under DTCItem.
     */
    CAR_OVERVIEW_DTC_LIST_TAP_DTC_ITEM("CarOverview-DTCList-Tapped-DTCItem"),
    CAR_OVERVIEW_DTC_TAP_FIND_MECHANIC("CarOverview-DTC-Tapped-FindNearbyMechanic"),
    CAR_OVERVIEW_DTC_TAP_MENU("CarOverview-DTCList-DTCItem-Tapped-Menu"),
    CAR_OVERVIEW_DTC_TAP_IGNORE("CarOverview-DTCList-DTCItem-Menu-Tapped-Ignore"),
    CAR_OVERVIEW_DTC_TAP_UNIGNORE("CarOverview-DTCList-DTCItem-Menu-Tapped-Unignore"),

    // Car Recalls
    CAR_OVERVIEW_TAP_RECALLS("CarOverview-Tapped-Recalls"),
    CAR_OVERVIEW_RECALL_LIST_TAP_RECALL_ITEM("CarOverview-RecallsList-Tapped-RecallItem"),
    CAR_OVERVIEW_RECALL_TAP_FIND_DEALER("CarOverview-Recall-Tapped-FindAuthorizedDealer"),

    // Car Service Bulletins
    CAR_OVERVIEW_TAP_SERVICE_BULLETINS("CarOverview-Tapped-ServiceBulletins"),
    CAR_OVERVIEW_SERVICE_BULLETIN_LIST_TAP_BULLETIN_ITEM("CarOverview-ServiceBulletinsList-Tapped-ServiceBulletinsItem"),

    // Car Info
    CAR_OVERVIEW_TAP_CAR_INFO("CarOverview-Tapped-CarInfo"),
    /**
     * Odometer and VIN prompts record Update and Later taps next to their save outcomes. These
     * keys use Tap rather than Tapped, and separators such as Car_Odometer, and must stay exactly
     * as written for the event names to stay the same.
     */
    CAR_OVERVIEW_CAR_INFO_TAP_SERVICE_SCHEDULE("CarOverview-CarInfo-Tapped-ServiceSched"),
    CAR_OVERVIEW_CAR_INFO_TAP_WARRANTY("CarOverview-CarInfo-Tapped-WarrantySched"),
    CAR_OVERVIEW_CAR_INFO_ODOMETER_UPDATE_SUCCESS("CarOverview-CarInfo-OdometerUpdateSuccess"),
    CAR_OVERVIEW_CAR_INFO_ODOMETER_UPDATE_FAILURE("CarOverview-CarInfo-OdometerUpdateFailure"),
    CAR_OVERVIEW_CAR_INFO_ODOMETER_TAP_UPDATE("CarOverview-Car_Odometer-Tap-Update"),
    CAR_OVERVIEW_CAR_INFO_ODOMETER_TAP_LATER("CarOverview-Car_Odometer-Tap-Later"),
    CAR_OVERVIEW_CAR_VIN_SAVE_SUCCESS("CarOverview-Car-VIN-Success"),
    CAR_OVERVIEW_CAR_VIN_SAVE_FAILURE("CarOverview-Car-VIN-Failed"),
    CAR_OVERVIEW_CAR_VIN_TAP_UPDATE("CarOverview-Car-VIN-Tap-Update"),
    CAR_OVERVIEW_CAR_VIN_TAP_LATER("CarOverview-Car-VIN-Tap-Later"),


    /**
     * BEGIN NOTIFICATION EVENTS
     */
    // Notification Menu
    NOTIFICATION_TAP_TRIP_STARTED("NotificationsList-Tapped-TripStarted"),
    /**
     * One key per notification type in the list, so the type is read from the event name.
     */
    NOTIFICATION_TAP_TRIP_ENDED("NotificationsList-Tapped-TripEnded"),
    NOTIFICATION_TAP_ENTERED_GEOFENCE("NotificationsList-Tapped-EnteredGeoFence"),
    NOTIFICATION_TAP_EXITED_GEOFENCE("NotificationsList-Tapped-ExitedGeoFence"),
    NOTIFICATION_TAP_SPEED_LIMIT("NotificationsList-Tapped-SpeedLimit"),
    NOTIFICATION_TAP_BATTERY("NotificationsList-Tapped-LowBattery"),
    NOTIFICATION_TAP_DTC("NotificationsList-Tapped-Dtc"),
    NOTIFICATION_TAP_ACCIDENT("NotificationsList-Tapped-Accident"),
    NOTIFICATION_TAP_DISTURBANCE("NotificationsList-Tapped-Disturbance"),
    NOTIFICATION_TAP_TOW("NotificationsList-Tapped-Tow"),
    NOTIFICATION_TAP_MIL("NotificationsList-Tapped-CheckEngineLight"),
    NOTIFICATION_TAP_FUEL("NotificationsList-Tapped-Fuel"),
    NOTIFICATION_TAP_CAR_ADDED("NotificationsList-Tapped-CarAdded"),
    NOTIFICATION_TAP_TMOBILE_SERVICE_MESSAGE("NotificationsList-Tapped-TMobileServiceMessage"),
    NOTIFICATION_TAP_DEVICE_UNPLUGGED("NotificationsList-Tapped-DeviceUnplugged"),
    NOTIFICATION_TAP_HARSH_EVENT("NotificationsList-Tapped-HarshDriving"),

    //Contextual Notifications
    NOTIFICATION_TAP_BATTERY_MECHANIC("NotificationsList-LowBattery-Tapped-FindNearbyMechanic"),
    /**
     * Contextual actions on a notification. The key names both the notification type and the
     * action offered.
     */
    NOTIFICATION_TAP_DTC_MECHANIC("NotificationsList-Dtc-Tapped-FindNearbyMechanic"),
    NOTIFICATION_TAP_MIL_MECHANIC("NotificationsList-CheckEngineLight-Tapped-FindNearbyMechanic"),
    NOTIFICATION_TAP_FUEL_GAS_STATION("NotificationsList-Fuel-Tapped-FindNearbyGasStation"),


    /**
     * BEGIN SETTINGS EVENTS
     */
    SETTINGS_TAP_ACCOUNT("Settings-Tapped-Account"),
    /**
     * Most sub-screen blocks below reuse the segment named here, e.g. Settings-Account. The
     * geofence block uses Settings-Notifications-VirtualFence instead of Geofences.
     */
    SETTINGS_TAP_CARS("Settings-Tapped-Cars"),
    SETTINGS_TAP_WIFI("Settings-Tapped-Wifi"),
    SETTINGS_TAP_NOTIFICATIONS("Settings-Tapped-Notifications"),
    SETTINGS_TAP_DISTRACTED_DRIVING("Settings-Tapped-DistractedDriving"),
    SETTINGS_TAP_GEOFENCES("Settings-Tapped-Geofences"),
    SETTINGS_TAP_ROADSIDE_ASSISTANCE("Settings-Tapped-RoadsideAssistance"),
    SETTINGS_TAP_PARKING("Settings-Tapped-Parking"),
    SETTINGS_TAP_THIRD_PARTY_APPS("Settings-Tapped-ThirdPartyApps"),
    SETTINGS_TAP_HELP("Settings-Tapped-Help"),
    SETTINGS_TAP_ABOUT("Settings-Tapped-About"),

    // Settings - Account
    SETTINGS_ACCOUNT_TAP_NAME("Settings-Account-Tapped-Name"),
    SETTINGS_ACCOUNT_TAP_EMAIL("Settings-Account-Tapped-Email"),
    SETTINGS_ACCOUNT_TAP_PHONE("Settings-Account-Tapped-Phone"),
    SETTINGS_ACCOUNT_TAP_EXPORT_TRIP("Settings-Account-Tapped-ExportTripData"),
    SETTINGS_ACCOUNT_TAP_PAYMENT("Settings-Account-Tapped-PaymentMethods"),
    SETTINGS_ACCOUNT_TAP_SOS("Settings-Account-Tapped-Sos"),
    SETTINGS_ACCOUNT_TAP_LOGOUT("Settings-Account-Tapped-Logout"),

    /**
     * Each editable account field has the same four constants: Save tap, Success, Failed and
     * Cancel tap. The trip export block uses Send in place of Save.
     */
    SETTINGS_ACCOUNT_NAME_TAP_SAVE("Settings-Account-Name-Tapped-Save"),
    SETTINGS_ACCOUNT_NAME_SUCCESS("Settings-Account-Name-Success"),
    SETTINGS_ACCOUNT_NAME_FAILURE("Settings-Account-Name-Failed"),
    SETTINGS_ACCOUNT_NAME_TAP_CANCEL("Settings-Account-Name-Tapped-Cancel"),

    SETTINGS_ACCOUNT_EMAIL_TAP_SAVE("Settings-Account-Email-Tapped-Save"),
    SETTINGS_ACCOUNT_EMAIL_SUCCESS("Settings-Account-Email-Success"),
    SETTINGS_ACCOUNT_EMAIL_FAILURE("Settings-Account-Email-Failed"),
    SETTINGS_ACCOUNT_EMAIL_TAP_CANCEL("Settings-Account-Email-Tapped-Cancel"),

    SETTINGS_ACCOUNT_PHONE_TAP_SAVE("Settings-Account-Phone-Tapped-Save"),
    SETTINGS_ACCOUNT_PHONE_SUCCESS("Settings-Account-Phone-Success"),
    SETTINGS_ACCOUNT_PHONE_FAILURE("Settings-Account-Phone-Failed"),
    SETTINGS_ACCOUNT_PHONE_TAP_CANCEL("Settings-Account-Phone-Tapped-Cancel"),

    SETTINGS_ACCOUNT_EXPORT_TRIP_TAP_SEND("Settings-Account-ExportTripData-Tapped-Send"),
    SETTINGS_ACCOUNT_EXPORT_TRIP_SUCCESS("Settings-Account-ExportTripData-Success"),
    SETTINGS_ACCOUNT_EXPORT_TRIP_FAILURE("Settings-Account-ExportTripData-Failed"),
    SETTINGS_ACCOUNT_EXPORT_TRIP_TAP_CANCEL("Settings-Account-ExportTripData-Tapped-Cancel"),

    /**
     * Logout has a Success key but no Failed key.
     */
    SETTINGS_ACCOUNT_LOGOUT_TAP_LOGOUT("Settings-Account-Logout-Tapped-Logout"),
    SETTINGS_ACCOUNT_LOGOUT_SUCCESS("Settings-Account-Logout-Success"),
    SETTINGS_ACCOUNT_LOGOUT_TAP_CANCEL("Settings-Account-Logout-Tapped-Cancel"),

    // Settings - Cars
    SETTINGS_CARS_TAP_CAR("Settings-Cars-Tapped-Car"),
    /**
     * Each car field (nickname, plate, odometer, VIN) has a tap that opens it. It also has the
     * Save, Success, Failed and Cancel set used by the account fields.
     */
    SETTINGS_CARS_CAR_TAP_VEHICLE_NAME("Settings-Cars-Car-Tapped-VehicleNickname"),
    SETTINGS_CARS_CAR_VEHICLE_NAME_TAP_SAVE("Settings-Cars-Car-VehicleNickname-Tapped-Save"),
    SETTINGS_CARS_CAR_VEHICLE_NAME_SAVE_SUCCESS("Settings-Cars-Car-VehicleNickname-Success"),
    SETTINGS_CARS_CAR_VEHICLE_NAME_SAVE_FAILURE("Settings-Cars-Car-VehicleNickname-Failed"),
    SETTINGS_CARS_CAR_VEHICLE_NAME_TAP_CANCEL("Settings-Cars-Car-VehicleNickname-Tapped-Cancel"),
    SETTINGS_CARS_CAR_TAP_LICENSE_PLATE("Settings-Cars-Car-Tapped-LicensePlate"),
    SETTINGS_CARS_CAR_LICENSE_PLATE_TAP_SAVE("Settings-Cars-Car-LicensePlate-Tapped-Save"),
    SETTINGS_CARS_CAR_LICENSE_PLATE_SAVE_SUCCESS("Settings-Cars-Car-LicensePlate-Success"),
    SETTINGS_CARS_CAR_LICENSE_PLATE_SAVE_FAILURE("Settings-Cars-Car-LicensePlate-Failed"),
    SETTINGS_CARS_CAR_LICENSE_PLATE_TAP_CANCEL("Settings-Cars-Car-LicensePlate-Tapped-Cancel"),
    SETTINGS_CARS_CAR_TAP_ODOMETER("Settings-Cars-Car-Tapped-Odometer"),
    SETTINGS_CARS_CAR_ODOMETER_TAP_SAVE("Settings-Cars-Car-Odometer-Tapped-Save"),
    SETTINGS_CARS_CAR_ODOMETER_SAVE_SUCCESS("Settings-Cars-Car-Odometer-Success"),
    SETTINGS_CARS_CAR_ODOMETER_SAVE_FAILURE("Settings-Cars-Car-Odometer-Failed"),
    SETTINGS_CARS_CAR_ODOMETER_TAP_CANCEL("Settings-Cars-Car-Odometer-Tapped-Cancel"),
    SETTINGS_CARS_CAR_TAP_VIN("Settings-Cars-Car-Tapped-VIN"),
    SETTINGS_CARS_CAR_VIN_TAP_SAVE("Settings-Cars-Car-VIN-Tapped-Save"),
    SETTINGS_CARS_CAR_VIN_SAVE_SUCCESS("Settings-Cars-Car-VIN-Success"),
    SETTINGS_CARS_CAR_VIN_SAVE_FAILURE("Settings-Cars-Car-VIN-Failed"),
    SETTINGS_CARS_CAR_VIN_TAP_CANCEL("Settings-Cars-Car-VIN-Tapped-Cancel"),

    SETTINGS_CARS_TAP_ADD_CAR("Settings-Cars-Tapped-AddCar"),
    SETTINGS_CARS_ADD_CAR_NEW_DEVICE("Settings-Cars-AddCar-Tapped-NewDevice"),

    // Settings - WIFI
    SETTINGS_WIFI_TAP_CAR("Settings-Wifi-Tapped-Car"),
    /**
     * Wi-Fi radio toggles pair each On and Off tap with its own Success and Failed keys, four
     * outcome keys in all.
     */
    SETTINGS_WIFI_CAR_TAP_ON("Settings-Wifi-Car-Tapped-On"),
    SETTINGS_WIFI_CAR_TAP_OFF("Settings-Wifi-Car-Tapped-Off"),
    SETTINGS_WIFI_CAR_TAP_NAME("Settings-Wifi-Car-Tapped-Name"),
    SETTINGS_WIFI_CAR_TAP_PASSWORD("Settings-Wifi-Car-Tapped-Password"),
    SETTINGS_WIFI_CAR_ON_SUCCESS("Settings-Wifi-Car-On-Success"),
    SETTINGS_WIFI_CAR_ON_FAILURE("Settings-Wifi-Car-On-Failed"),
    SETTINGS_WIFI_CAR_OFF_SUCCESS("Settings-Wifi-Car-Off-Success"),
    SETTINGS_WIFI_CAR_OFF_FAILURE("Settings-Wifi-Car-Off-Failed"),
    /**
     * These constants say SSID, but their keys say Name. The key is the value sent.
     */
    SETTINGS_WIFI_CAR_SSID_TAP_SAVE("Settings-Wifi-Car-Name-Tapped-Save"),
    SETTINGS_WIFI_CAR_SSID_SUCCESS("Settings-Wifi-Car-Name-Success"),
    SETTINGS_WIFI_CAR_SSID_FAILURE("Settings-Wifi-Car-Name-Failed"),
    SETTINGS_WIFI_CAR_SSID_TAP_CANCEL("Settings-Wifi-Car-Name-Tapped-Cancel"),
    SETTINGS_WIFI_CAR_PASSWORD_TAP_SAVE("Settings-Wifi-Car-Password-Tapped-Save"),
    SETTINGS_WIFI_CAR_PASSWORD_SUCCESS("Settings-Wifi-Car-Password-Success"),
    SETTINGS_WIFI_CAR_PASSWORD_FAILURE("Settings-Wifi-Car-Password-Failed"),
    SETTINGS_WIFI_CAR_PASSWORD_TAP_CANCEL("Settings-Wifi-Car-Password-Tapped-Cancel"),

    //Settings - Geofence
    SETTINGS_GEOFENCE_TAP_ON("Settings-Notifications-VirtualFence-Tapped-On"),
    /**
     * Radius swipes record only a direction. The radius chosen is not in the key.
     */
    SETTINGS_GEOFENCE_TAP_OFF("Settings-Notifications-VirtualFence-Tapped-Off"),
    SETTINGS_GEOFENCE_SWIPE_RIGHT("Settings-Notifications-VirtualFence-Radius-Swiped-Right"),
    SETTINGS_GEOFENCE_SWIPE_LEFT("Settings-Notifications-VirtualFence-Radius-Swiped-Left"),

    // Settings - SOS
    SETTINGS_SOS_TAP_CUSTOM_MESSAGE("Settings-Sos-Tapped-CustomMessage"),

    // Settings - Notifications
    SETTINGS_NOTIFICATIONS_TAP_TRIP_START_ON("Settings-Notifications-Tapped-TripStart-On"),
    /**
     * Notification settings repeat one pattern per alert type: tap On, On Success, On Failed, tap
     * Off, Off Success, Off Failed. Most types also have a plain row tap key; trip start and
     * maintenance do not.
     */
    SETTINGS_NOTIFICATIONS_TRIP_START_ON_SUCCESS("Settings-Notifications-TripStart-On-Success"),
    SETTINGS_NOTIFICATIONS_TRIP_START_ON_FAILURE("Settings-Notifications-TripStart-On-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_TRIP_START_OFF("Settings-Notifications-Tapped-TripStart-Off"),
    SETTINGS_NOTIFICATIONS_TRIP_START_OFF_SUCCESS("Settings-Notifications-TripStart-Off-Success"),
    SETTINGS_NOTIFICATIONS_TRIP_START_OFF_FAILURE("Settings-Notifications-TripStart-Off-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_TRIP_END("Settings-Notifications-Tapped-TripComplete"),
    SETTINGS_NOTIFICATIONS_TAP_TRIP_END_ON("Settings-Notifications-Tapped-TripComplete-On"),
    SETTINGS_NOTIFICATIONS_TRIP_END_ON_SUCCESS("Settings-Notifications-TripComplete-On-Success"),
    SETTINGS_NOTIFICATIONS_TRIP_END_ON_FAILURE("Settings-Notifications-TripComplete-On-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_TRIP_END_OFF("Settings-Notifications-Tapped-TripComplete-Off"),
    SETTINGS_NOTIFICATIONS_TRIP_END_OFF_SUCCESS("Settings-Notifications-TripComplete-Off-Success"),
    SETTINGS_NOTIFICATIONS_TRIP_END_OFF_FAILURE("Settings-Notifications-TripComplete-Off-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_LOW_FUEL("Settings-Notifications-Tapped-LowFuel"),
    SETTINGS_NOTIFICATIONS_TAP_LOW_FUEL_ON("Settings-Notifications-Tapped-LowFuel-On"),
    SETTINGS_NOTIFICATIONS_LOW_FUEL_ON_SUCCESS("Settings-Notifications-LowFuel-On-Success"),
    SETTINGS_NOTIFICATIONS_LOW_FUEL_ON_FAILURE("Settings-Notifications-LowFuel-On-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_LOW_FUEL_OFF("Settings-Notifications-Tapped-LowFuel-Off"),
    SETTINGS_NOTIFICATIONS_LOW_FUEL_OFF_SUCCESS("Settings-Notifications-LowFuel-Off-Success"),
    SETTINGS_NOTIFICATIONS_LOW_FUEL_OFF_FAILURE("Settings-Notifications-LowFuel-Off-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_TOW("Settings-Notifications-Tapped-Towing"),
    SETTINGS_NOTIFICATIONS_TAP_TOW_ON("Settings-Notifications-Tapped-Towing-On"),
    SETTINGS_NOTIFICATIONS_TOW_ON_SUCCESS("Settings-Notifications-Towing-On-Success"),
    SETTINGS_NOTIFICATIONS_TOW_ON_FAILURE("Settings-Notifications-Towing-On-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_TOW_OFF("Settings-Notifications-Tapped-Towing-Off"),
    SETTINGS_NOTIFICATIONS_TOW_OFF_SUCCESS("Settings-Notifications-Towing-Off-Success"),
    SETTINGS_NOTIFICATIONS_TOW_OFF_FAILURE("Settings-Notifications-Towing-Off-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_DISTURBANCE("Settings-Notifications-Tapped-VehicleDisturbance"),
    SETTINGS_NOTIFICATIONS_TAP_DISTURBANCE_ON("Settings-Notifications-Tapped-VehicleDisturbance-On"),
    SETTINGS_NOTIFICATIONS_DISTURBANCE_ON_SUCCESS("Settings-Notifications-VehicleDisturbance-On-Success"),
    SETTINGS_NOTIFICATIONS_DISTURBANCE_ON_FAILURE("Settings-Notifications-VehicleDisturbance-On-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_DISTURBANCE_OFF("Settings-Notifications-Tapped-VehicleDisturbance-Off"),
    SETTINGS_NOTIFICATIONS_DISTURBANCE_OFF_SUCCESS("Settings-Notifications-VehicleDisturbance-Off-Success"),
    SETTINGS_NOTIFICATIONS_DISTURBANCE_OFF_FAILURE("Settings-Notifications-VehicleDisturbance-Off-Failed"),
    /**
     * Sensitivity outcomes carry TAP in their constant names, but their keys name only Success and
     * Failed.
     */
    SETTINGS_NOTIFICATIONS_TAP_DISTURBANCE_SENSITIVITY_SAVE_SUCCESS("Settings-Notifications-VehicleDisturbance-Sensitivity-Success"),
    SETTINGS_NOTIFICATIONS_TAP_DISTURBANCE_SENSITIVITY_SAVE_FAILURE("Settings-Notifications-VehicleDisturbance-Sensitivity-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_ENGINE_LIGHT("Settings-Notifications-Tapped-CheckEngineLight"),
    SETTINGS_NOTIFICATIONS_TAP_ENGINE_LIGHT_ON("Settings-Notifications-Tapped-CheckEngineLight-On"),
    SETTINGS_NOTIFICATIONS_ENGINE_LIGHT_ON_SUCCESS("Settings-Notifications-CheckEngineLight-On-Success"),
    SETTINGS_NOTIFICATIONS_ENGINE_LIGHT_ON_FAILURE("Settings-Notifications-CheckEngineLight-On-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_ENGINE_LIGHT_OFF("Settings-Notifications-Tapped-CheckEngineLight-Off"),
    SETTINGS_NOTIFICATIONS_ENGINE_LIGHT_OFF_SUCCESS("Settings-Notifications-CheckEngineLight-Off-Success"),
    SETTINGS_NOTIFICATIONS_ENGINE_LIGHT_OFF_FAILURE("Settings-Notifications-CheckEngineLight-Off-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_DTC("Settings-Notifications-Tapped-DTCCodes"),
    SETTINGS_NOTIFICATIONS_TAP_DTC_ON("Settings-Notifications-Tapped-DTCCodes-On"),
    SETTINGS_NOTIFICATIONS_DTC_ON_SUCCESS("Settings-Notifications-DTCCodes-On-Success"),
    SETTINGS_NOTIFICATIONS_DTC_ON_FAILURE("Settings-Notifications-DTCCodes-On-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_DTC_OFF("Settings-Notifications-Tapped-DTCCodes-Off"),
    SETTINGS_NOTIFICATIONS_DTC_OFF_SUCCESS("Settings-Notifications-DTCCodes-Off-Success"),
    SETTINGS_NOTIFICATIONS_DTC_OFF_FAILURE("Settings-Notifications-DTCCodes-Off-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_BATTERY("Settings-Notifications-Tapped-LowBattery"),
    SETTINGS_NOTIFICATIONS_TAP_BATTERY_ON("Settings-Notifications-Tapped-LowBattery-On"),
    SETTINGS_NOTIFICATIONS_BATTERY_ON_SUCCESS("Settings-Notifications-LowBattery-On-Success"),
    SETTINGS_NOTIFICATIONS_BATTERY_ON_FAILURE("Settings-Notifications-LowBattery-On-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_BATTERY_OFF("Settings-Notifications-Tapped-LowBattery-Off"),
    SETTINGS_NOTIFICATIONS_BATTERY_OFF_SUCCESS("Settings-Notifications-LowBattery-Off-Success"),
    SETTINGS_NOTIFICATIONS_BATTERY_OFF_FAILURE("Settings-Notifications-LowBattery-Off-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_MAINTENANCE_ON("Settings-Notifications-Tapped-Maintenance-On"),
    SETTINGS_NOTIFICATIONS_MAINTENANCE_ON_SUCCESS("Settings-Notifications-Maintenance-On-Success"),
    SETTINGS_NOTIFICATIONS_MAINTENANCE_ON_FAILURE("Settings-Notifications-Maintenance-On-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_MAINTENANCE_OFF("Settings-Notifications-Tapped-Maintenance-Off"),
    SETTINGS_NOTIFICATIONS_MAINTENANCE_OFF_SUCCESS("Settings-Notifications-Maintenance-Off-Success"),
    SETTINGS_NOTIFICATIONS_MAINTENANCE_OFF_FAILURE("Settings-Notifications-Maintenance-Off-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_RECALLS("Settings-Notifications-Tapped-Recalls"),
    SETTINGS_NOTIFICATIONS_TAP_RECALLS_ON("Settings-Notifications-Tapped-Recalls-On"),
    SETTINGS_NOTIFICATIONS_RECALLS_ON_SUCCESS("Settings-Notifications-Recalls-On-Success"),
    SETTINGS_NOTIFICATIONS_RECALLS_ON_FAILURE("Settings-Notifications-Recalls-On-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_RECALLS_OFF("Settings-Notifications-Tapped-Recalls-Off"),
    SETTINGS_NOTIFICATIONS_RECALLS_OFF_SUCCESS("Settings-Notifications-Recalls-Off-Success"),
    SETTINGS_NOTIFICATIONS_RECALLS_OFF_FAILURE("Settings-Notifications-Recalls-Off-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_BULLETINS("Settings-Notifications-Tapped-ServiceBulletins"),
    SETTINGS_NOTIFICATIONS_TAP_BULLETINS_ON("Settings-Notifications-Tapped-ServiceBulletins-On"),
    SETTINGS_NOTIFICATIONS_BULLETINS_ON_SUCCESS("Settings-Notifications-ServiceBulletins-On-Success"),
    SETTINGS_NOTIFICATIONS_BULLETINS_ON_FAILURE("Settings-Notifications-ServiceBulletins-On-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_BULLETINS_OFF("Settings-Notifications-Tapped-ServiceBulletins-Off"),
    SETTINGS_NOTIFICATIONS_BULLETINS_OFF_SUCCESS("Settings-Notifications-ServiceBulletins-Off-Success"),
    SETTINGS_NOTIFICATIONS_BULLETINS_OFF_FAILURE("Settings-Notifications-ServiceBulletins-Off-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_SPEED("Settings-Notifications-Tapped-SpeedLimit"),
    /**
     * Speed limit keys put Tapped after SpeedLimit, as in SpeedLimit-Tapped-On. The other alerts
     * put Tapped first, as in Tapped-LowFuel-On.
     */
    SETTINGS_NOTIFICATIONS_TAP_SPEED_TAP_ON("Settings-Notifications-SpeedLimit-Tapped-On"),
    SETTINGS_NOTIFICATIONS_TAP_SPEED_ON_SUCCESS("Settings-Notifications-SpeedLimit-On-Success"),
    SETTINGS_NOTIFICATIONS_TAP_SPEED_ON_FAILURE("Settings-Notifications-SpeedLimit-On-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_SPEED_TAP_OFF("Settings-Notifications-SpeedLimit-Tapped-Off"),
    SETTINGS_NOTIFICATIONS_TAP_SPEED_OFF_SUCCESS("Settings-Notifications-SpeedLimit-Off-Success"),
    SETTINGS_NOTIFICATIONS_TAP_SPEED_OFF_FAILURE("Settings-Notifications-SpeedLimit-Off-Failed"),
    /**
     * Editing the speed value follows the Save, Success, Failed, Cancel set used by the account
     * fields.
     */
    SETTINGS_NOTIFICATIONS_TAP_SPEED_TAP_SPEED("Settings-Notifications-SpeedLimit-Tapped-Speed"),
    SETTINGS_NOTIFICATIONS_TAP_SPEED_SPEED_TAP_SAVE("Settings-Notifications-SpeedLimit-Speed-Tapped-Save"),
    SETTINGS_NOTIFICATIONS_TAP_SPEED_SAVE_SUCCESS("Settings-Notifications-SpeedLimit-Speed-Success"),
    SETTINGS_NOTIFICATIONS_TAP_SPEED_SAVE_FAILURE("Settings-Notifications-SpeedLimit-Speed-Failed"),
    SETTINGS_NOTIFICATIONS_TAP_SPEED_SPEED_TAP_CANCEL("Settings-Notifications-SpeedLimit-Speed-Tapped-Cancel"),
    /**
     * Sound settings record only taps. The contextual sounds toggle has no Success or Failed keys,
     * and each Play key names which sound's Play was tapped.
     */
    SETTINGS_NOTIFICATIONS_TAP_CONTEXTUAL_SOUNDS("Settings-Notifications-Tapped-Contextual-Sounds"),
    SETTINGS_NOTIFICATIONS_TAP_CONTEXTUAL_SOUNDS_ON("Settings-Notifications-Tapped-Contextual-Sounds-On"),
    SETTINGS_NOTIFICATIONS_TAP_CONTEXTUAL_SOUNDS_OFF("Settings-Notifications-Tapped-Contextual-Sounds-Off"),
    SETTINGS_NOTIFICATIONS_TAP_REGULAR_SOUND_TAP_PLAY("Settings-Notifications-Tapped-Regular-Sound-Tapped-Play"),
    SETTINGS_NOTIFICATIONS_TAP_ATTENTION_SOUND_TAP_PLAY("Settings-Notifications-Tapped-Attention-Sound-Tapped-Play"),
    SETTINGS_NOTIFICATIONS_TAP_EMERGENCY_SOUND_TAP_PLAY("Settings-Notifications-Tapped-Emergency-Sound-Tapped-Play"),

    // Settings - Distracted Driving
    SETTINGS_DISTRACTED_DRIVING_TAP_ON("Settings-DistractedDriving-Tapped-On"),
    /**
     * Distracted driving pairs its toggles with outcomes. It adds the Settings and Cancel taps of
     * the location prompt under LocationRequired.
     */
    SETTINGS_DISTRACTED_DRIVING_ON_SUCCESS("Settings-DistractedDriving-On-Success"),
    SETTINGS_DISTRACTED_DRIVING_ON_FAILURE("Settings-DistractedDriving-On-Failed"),
    SETTINGS_DISTRACTED_DRIVING_LOCATION_SERVICES_TAP_SETTINGS("Settings-DistractedDriving-LocationRequired-Tapped-Settings"),
    SETTINGS_DISTRACTED_DRIVING_LOCATION_SERVICES_TAP_CANCEL("Settings-DistractedDriving-LocationRequired-Tapped-Cancel"),
    SETTINGS_DISTRACTED_DRIVING_TAP_OFF("Settings-DistractedDriving-Tapped-Off"),
    SETTINGS_DISTRACTED_DRIVING_OFF_SUCCESS("Settings-DistractedDriving-Off-Success"),
    SETTINGS_DISTRACTED_DRIVING_OFF_FAILURE("Settings-DistractedDriving-Off-Failed"),

    // Settings - General
    SETTINGS_GENERAL_TAP_UNITS("Settings-General-Tapped-Units"),

    //Settings - Roadside Assistance
    SETTINGS_ROADSIDE_ASSISTANCE_TAP_CALL_NOW("Settings-RoadsideAssistance-Tapped-CallNow"),
    /**
     * Terms acceptance is tracked as separate Accept and Decline keys under TermsOfService.
     */
    SETTINGS_ROADSIDE_ASSISTANCE_TAP_TOS("Settings-RoadsideAssistance-Tapped-TermsOfService"),
    SETTINGS_ROADSIDE_ASSISTANCE_TAP_TOS_ACCEPTED("Settings-RoadsideAssistance-TermsOfService-Tapped-Accept"),
    SETTINGS_ROADSIDE_ASSISTANCE_TAP_TOS_DECLINED("Settings-RoadsideAssistance-TermsOfService-Tapped-Decline"),

    /**
     * BEGIN PERMISSION EVENTS
     */
    PERMISSION_CAMERA_TAP_YES("Permission-EnableCamera-Granted"),
    /**
     * One Granted and one Denied key per permission. The semicolon after the last constant ends
     * the list, so new constants must go before it.
     */
    PERMISSION_CAMERA_TAP_NO("Permission-EnableCamera-Denied"),
    PERMISSION_LOCATION_TAP_YES("Permission-EnableLocation-Granted"),
    PERMISSION_LOCATION_TAP_NO("Permission-EnableLocation-Denied");

    /**
     * Log tag for the Intercom registration failure in login. It is taken from the class's simple
     * name, so it reads Event.
     */
    private static final String TAG = Event.class.getSimpleName();

    /**
     * The event name sent by track and returned by getKey. It is set once per constant and never
     * changed.
     */
    private final String key;

    /**
     * Runs only for the constants above, each passing its literal key; an enum constructor cannot
     * be called from anywhere else.
     */
    Event(String key) {
        this.key = key;
    }

    /**
     * Sends the event with no properties by passing null to the two-argument form, so both
     * overloads end in the same Segment call.
     */
    public void track(Context context) {
        track(context, null);
    }

    /**
     * props may be null, as the one-argument overload passes. context is used only to reach the
     * Analytics instance.
     */
    public void track(Context context, Properties props) {
        // Analytics.with returns the app-wide Segment client, so every constant reports through
        // the same instance.
        Analytics.with(context).track(key, props);
    }

    /**
     * Identifies the signed-in user to Segment, then to Intercom. The Segment identify runs before
     * the Intercom block, so an Intercom failure, which is caught and logged, cannot undo or block
     * it. user must be non-null, since user.getId() is read for both services.
     */
    public static void login(Context context, final User user) {
        Traits traits = new Traits();

        final String email = UserUtils.getDefaultEmail(user);
        // Email and phone are added only when non-empty, so null and empty values are left out
        // rather than sent. TextUtils.isEmpty treats both alike.
        if (!TextUtils.isEmpty(email)) {
            traits.putEmail(email);
        }

        // Only a verified phone number is looked up, via UserUtils. When the lookup yields null or
        // empty, no phone trait is set.
        final String phone = UserUtils.getFirstVerifiedPhoneNumber(user);
        if (!TextUtils.isEmpty(phone)) {
            traits.putPhone(phone);
        }

        // The environment prefix from the shared client becomes a trait. A null or empty prefix is
        // replaced with production; any other prefix is sent unchanged.
        String env = App.getMojioClient().getEnvironment().getPrefix();
        if (TextUtils.isEmpty(env)) {
            env = "production";
        }
        traits.put("environment", env);
        // The app id is read from a string resource, not from the user or the client.
        traits.put("app_id", context.getString(R.string.segments_app_id));

        // user.getId() is the identity both here and in the Intercom registration below, so the
        // two services key the user by the same id.
        Analytics.with(context).identify(user.getId(), traits, null);

        // Any exception from building the registration or from the Intercom client is caught, so
        // login never throws from this step.
        try {
            Registration registration = Registration.create().withUserId(user.getId());
            Intercom.client().registerIdentifiedUser(registration);
        } catch (Exception e) {
            // The failure is only logged with TAG. The user stays identified in Segment even
            // though Intercom registration failed.
            Log.e(TAG, "Error submitting Intercom registration", e);
        }
    }

    /**
     * Pushes a snapshot of the selected vehicle and its device to Intercom as custom attributes.
     * Nothing is sent unless PRIMARY_USER holds an id. vehicle and mojio may be null, and each
     * attribute derived from them falls back as noted below. The two counts are sent as given.
     */
    public static void identifyActiveVehicleAndMojio(Context context, Vehicle vehicle, Mojio mojio, int vehiclesCount, int mojiosCount) {
        // The user id comes from the stored preference, not from the arguments, so the update
        // applies to whoever is saved as primary user.
        String uid = Preference.PRIMARY_USER.getValue(context);
        if (uid != null) {
            UserAttributes.Builder builder = new UserAttributes.Builder().withUserId(uid);

            // Name and VIN are always sent, as empty strings when the vehicle or its VIN is null.
            // The dtcs, fuel and battery attributes below are left out instead.
            builder.withCustomAttribute("selected_vehicle_name", vehicle == null ? "" : VehicleUtils.normalizeVehicleName(context, vehicle));
            builder.withCustomAttribute("selected_vehicle_vin", vehicle != null && vehicle.getVIN() != null ? vehicle.getVIN() : "");
            // Counts are passed through unchecked and sent as numbers, unlike trips in
            // identifyActiveVehicleTrips, which is sent as a string.
            builder.withCustomAttribute("vehicles", vehiclesCount);
            builder.withCustomAttribute("devices", mojiosCount);

            // -1 marks a value that is not known and is left out
            final int dtcCount = vehicle != null && vehicle.getDiagnosticCodes() != null ? vehicle.getDiagnosticCodes().length : -1;
            // An empty code array gives 0, which is sent. Only a null vehicle or a null array
            // gives -1; for example, 3 codes sends dtcs=3.
            if (dtcCount != -1) {
                builder.withCustomAttribute("dtcs", dtcCount);
            }

            FuelLevel fuelLevel = vehicle != null ? vehicle.getFuelLevel() : null;
            // The int cast truncates toward zero, e.g. 57.9 becomes 57 and 0.4 becomes 0. A null
            // level or null value yields -1 and the attribute is skipped.
            final int fuel = fuelLevel == null || fuelLevel.getValue() == null ? -1 : (int) fuelLevel.getValue().floatValue();
            if (fuel != -1) {
                builder.withCustomAttribute("fuel", fuel);
            }

            Battery battery = vehicle != null ? vehicle.getBattery() : null;
            // Same pattern as fuel: a value of 12.7 sends battery=12, dropping the fraction.
            final int batteryVoltage = battery != null && battery.getValue() != null ? (int) battery.getValue().floatValue() : -1;
            if (batteryVoltage != -1) {
                builder.withCustomAttribute("battery", batteryVoltage);
            }

            // wifi is the string 1 only when the device, its radio and a CONNECTED status are all
            // present. A null mojio, a null radio or any other status sends 0.
            builder.withCustomAttribute("wifi", mojio != null && mojio.getWifiRadio() != null && mojio.getWifiRadio().getStatus() == WifiRadio.Status.CONNECTED ? "1" : "0");

            // Update
            Intercom.client().updateUser(builder.build());
        }
    }

    /**
     * Updates the primary user's trip count and the start time of the given last trip in Intercom.
     * context is used only to read the preference, and nothing is sent when that preference holds
     * no id.
     */
    public static void identifyActiveVehicleTrips(Context context, Trip lastTrip, int count) {
        String uid = Preference.PRIMARY_USER.getValue(context);
        if (uid != null) {
            UserAttributes.Builder builder = new UserAttributes.Builder().withUserId(uid);

            // The count is sent as a string, e.g. 5 becomes "5", whereas vehicles and devices are
            // sent as ints.
            builder.withCustomAttribute("trips", String.valueOf(count));

            // last_trip_at comes from the trip's start timestamp, not its end. It is left out when
            // there is no trip or no start time.
            if (lastTrip != null && lastTrip.getStartTimestamp() != null) {
                builder.withCustomAttribute("last_trip_at", lastTrip.getStartTimestamp());
            }

            // Update
            Intercom.client().updateUser(builder.build());
        }
    }

    /**
     * Sends recall and service bulletin counts for the primary user. Both are ints passed straight
     * through, so 0 is sent rather than omitted. As with the other identify methods, nothing
     * happens without a stored user id.
     */
    public static void identifyActiveVehicleRecallsAndBulletins(Context context, int recalls, int serviceBullettins) {
        String uid = Preference.PRIMARY_USER.getValue(context);
        if (uid != null) {
            UserAttributes.Builder builder = new UserAttributes.Builder().withUserId(uid);

            builder.withCustomAttribute("recalls", recalls);
            builder.withCustomAttribute("service_bulletins", serviceBullettins);

            // Update
            Intercom.client().updateUser(builder.build());
        }
    }

    /**
     * Returns the same string that track sends, for callers that need the event name itself.
     */
    public String getKey() {
        return key;
    }

}
