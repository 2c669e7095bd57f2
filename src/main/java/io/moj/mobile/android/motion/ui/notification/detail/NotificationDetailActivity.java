/*
 * Opens a single detail screen for many kinds of vehicle alerts and activity-stream events,
 * hosting one fragment that is chosen by class name. Each public factory asks a detail fragment
 * for its argument bundle through that fragment's newArguments, then passes the fragment's class
 * name and the bundle to the private newIntent, which packs them into extras with the vehicle id,
 * vehicle name and two flags. The ActivityObject overload reads fields from a stream event and
 * dispatches on its ActivityStreamType to the matching factory. onCreate reads the same extras
 * back, records the selected vehicle when opened from a notification, and either adds the named
 * fragment or finishes. The isHistorical flag stored there later decides whether the offline state
 * is shown.
 */
package io.moj.mobile.android.motion.ui.notification.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.enums.RiskSeverity;
import io.moj.java.sdk.model.stream.ActivityObject;
import io.moj.java.sdk.model.values.DiagnosticCode;
import io.moj.java.sdk.model.values.NextServiceSchedule;
import io.moj.java.sdk.model.values.Recall;
import io.moj.java.sdk.model.values.Region;
import io.moj.java.sdk.model.values.ServiceBulletin;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.model.ActivityStreamType;
import io.moj.mobile.android.motion.data.model.VinRecord;
import io.moj.mobile.android.motion.ui.ToolbarActivity;
import io.moj.mobile.android.motion.ui.VehicleToolbarActivity;
import io.moj.mobile.android.motion.ui.parking.reservation.ParkingReservationActivity;
import io.moj.mobile.android.motion.util.ActivityObjectUtils;

/**
 * Hosts exactly one detail fragment per launch. The fragment and its arguments are chosen entirely
 * by the launching intent, so any new detail type needs a factory here that follows the same
 * pattern.
 */
public class NotificationDetailActivity extends VehicleToolbarActivity {
    private static final String TAG = NotificationDetailActivity.class.getSimpleName();
    /**
     * Layout id of the view the chosen fragment is added into in onCreate.
     */
    private static final int FRAGMENT_CONTAINER = R.id.container_content;
    /**
     * Extra keys shared by the builders and onCreate. The vehicle id and name keys are not
     * declared here and come from a supertype.
     */
    private static final String EXTRA_FRAGMENT_NAME = "EXTRA_FRAGMENT_NAME";
    private static final String EXTRA_DATA_BUNDLE = "EXTRA_DATA_BUNDLE";
    private static final String EXTRA_IS_NOTIFICATION = "EXTRA_IS_NOTIFICATION";
    private static final String EXTRA_IS_HISTORICAL = "EXTRA_IS_HISTORICAL";
    /**
     * Copied from the intent in onCreate and read by shouldShowOfflineState. It defaults to true
     * when the extra is absent.
     */
    private boolean isHistorical;

    /**
     * Service bulletin detail. Unlike most factories, the caller chooses isHistorical.
     */
    public static Intent newIntent(Context context, String vehicleId, String vehicleName,
                                                  ServiceBulletin serviceBulletin, boolean isNotification, boolean isHistorical) {

        Bundle dataBundle = ServiceBulletinDetailFragment.newArguments(serviceBulletin);
        String fragmentName = ServiceBulletinDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, isHistorical);
    }


    /**
     * Builds a DTC detail from a DiagnosticCode object. It is marked non-historical, so the
     * offline state can be shown for it.
     */
    public static Intent newIntentForDtc(Context context, String vehicleId, String vehicleName,
                                  DiagnosticCode dtc, boolean isNotification) {

        Bundle dataBundle = DtcDetailFragment.newArguments(vehicleId, dtc);
        String fragmentName = DtcDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, false);
    }

    /**
     * Builds a DTC detail from plain fields, as the stream mapping does. It is marked historical,
     * unlike the object overload above.
     */
    public static Intent newIntentForDtc(Context context, String vehicleId, String vehicleName,
                                         String dtcCode, String summary, long epochTime, boolean isNotification) {

        Bundle dataBundle = DtcDetailFragment.newArguments(vehicleId, dtcCode, summary, epochTime);
        String fragmentName = DtcDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, true);
    }

    /**
     * Recall detail built from the full Recall plus its VinRecord. The caller supplies
     * isHistorical.
     */
    public static Intent newIntent(Context context, String vehicleId, String vehicleName,
                                   Recall recall, VinRecord vinRecord, boolean isNotification,
                                   boolean isHistorical) {

        Bundle dataBundle = RecallDetailFragment.newArguments(vehicleId, recall, vinRecord);
        String fragmentName = RecallDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, isHistorical);
    }

    public static Intent newIntentForLowBattery(Context context, String vehicleId, String vehicleName,
                                    RiskSeverity battery, Long epochTime, boolean isNotification) {

        // A null epochTime becomes 0 before it reaches the fragment. This factory also passes
        // isNotification into the fragment's own arguments.
        Bundle dataBundle = BatteryDetailFragment.newArguments(vehicleId, battery, epochTime == null ? 0 : epochTime, isNotification);
        String fragmentName = BatteryDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, true);
    }

    public static Intent newIntent(Context context, String vehicleId, String vehicleName,
                                   NextServiceSchedule nextServiceSchedule, boolean isNotification) {

        // Service schedule details are always marked historical.
        Bundle dataBundle = ServiceScheduleDetailFragment.newArguments(vehicleId, nextServiceSchedule);
        String fragmentName = ServiceScheduleDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, true);
    }

    /**
     * The threshold is a string. From the stream mapping it receives the event's summary text.
     */
    public static Intent newIntentForLowFuel(Context context, String vehicleId, String vehicleName,
                                   String lowFuelThreshold, Long epochTime, boolean isNotification) {

        Bundle dataBundle = LowFuelDetailFragment.newArguments(vehicleId, lowFuelThreshold, epochTime);
        String fragmentName = LowFuelDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, true);
    }

    public static Intent newIntentForEngineLight(Context context, String vehicleId, String vehicleName,
                                                 Long epochTime, boolean isNotification) {

        // A null epochTime is replaced by 0, as in the low battery factory.
        Bundle dataBundle = EngineLightDetailFragment.newArguments(vehicleId, epochTime == null ? 0 : epochTime);
        String fragmentName = EngineLightDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, true);
    }

    /**
     * High speed, trip start, tow, disturbance and unplugged factories differ only in which
     * location, address and summary fields their fragments take. All of them are marked
     * historical.
     */
    public static Intent newIntentForHighSpeed(Context context, String vehicleId, String vehicleName, float latitude, float longitude,
                                    String address, String summaryText, long epochTime, boolean isNotification) {

        Bundle dataBundle = HighSpeedDetailFragment.newArguments(vehicleId, latitude, longitude, address, summaryText, epochTime);
        String fragmentName = HighSpeedDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, true);
    }

    public static Intent newIntentForTripStart(Context context, String vehicleId, String vehicleName, float latitude, float longitude,
                                               String address, long epochTime, boolean isNotification) {

        Bundle dataBundle = TripStartDetailFragment.newArguments(vehicleId, latitude, longitude, address, epochTime);
        String fragmentName = TripStartDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, true);
    }

    public static Intent newIntentForAccidentDetected(Context context, String vehicleId, String vehicleName, float latitude, float longitude,
                                                      long epochTime, boolean isNotification) {

        Bundle dataBundle = AccidentDetectedDetailFragment.newArguments(vehicleId, latitude, longitude, epochTime);
        String fragmentName = AccidentDetectedDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, true);
    }

    public static Intent newIntentForHarshEvent(Context context, String vehicleId, String vehicleName, float latitude, float longitude,
                                                      long epochTime, boolean isNotification) {

        Bundle dataBundle = HarshEventDetailFragment.newArguments(vehicleId, latitude, longitude, epochTime);
        String fragmentName = HarshEventDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, true);
    }

    public static Intent newIntentForTowAlert(Context context, String vehicleId, String vehicleName, float latitude, float longitude,
                                               String address, long epochTime, boolean isNotification) {

        Bundle dataBundle = TowAlertDetailFragment.newArguments(vehicleId, latitude, longitude, address, epochTime);
        String fragmentName = TowAlertDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, true);
    }

    public static Intent newIntentForDisturbanceAlert(Context context, String vehicleId, String vehicleName, float latitude, float longitude,
                                              long epochTime, boolean isNotification) {

        Bundle dataBundle = DisturbanceAlertDetailFragment.newArguments(vehicleId, latitude, longitude, epochTime);
        String fragmentName = DisturbanceAlertDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, true);
    }

    public static Intent newIntentForDeviceUnplugged(Context context, String vehicleId, String vehicleName, float latitude, float longitude,
                                                      String address, long epochTime, boolean isNotification) {

        Bundle dataBundle = DeviceUnpluggedDetailFragment.newArguments(vehicleId, latitude, longitude, address, epochTime);
        String fragmentName = DeviceUnpluggedDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, true);
    }

    /**
     * Carries two positions: the vehicle's position when the event happened, and the geofence
     * centre with its radius.
     */
    public static Intent newIntentForEnterGeofence(Context context, String vehicleId, String vehicleName,
                                     float latitude, float longitude, String address, String geofenceName,
                                     float geofenceLatitude, float geofenceLongitude, float geofenceRadius,
                                                   long epochTime, boolean isNotification) {

        Bundle dataBundle = EnterGeofenceDetailFragment.newArguments(vehicleId, latitude, longitude, address, geofenceName, geofenceLatitude, geofenceLongitude,
                geofenceRadius, epochTime);
        String fragmentName = EnterGeofenceDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, true);
    }

    /**
     * Mirrors the enter-geofence factory with the exit fragment. The arguments are identical.
     */
    public static Intent newIntentForExitGeofence(Context context, String vehicleId, String vehicleName,
                                                  float latitude, float longitude, String address, String geofenceName,
                                                  float geofenceLatitude, float geofenceLongitude, float geofenceRadius,
                                                  long epochTime, boolean isNotification) {

        Bundle dataBundle = ExitGeofenceDetailFragment.newArguments(vehicleId, latitude, longitude, address, geofenceName, geofenceLatitude, geofenceLongitude,
                geofenceRadius, epochTime);
        String fragmentName = ExitGeofenceDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, true);
    }

    public static Intent newIntentForNewCarConnected(Context context, String vehicleId, String vehicleName,
                                                     long epochTime, boolean isNotification) {

        // Only the timestamp goes into the fragment bundle. The vehicle id and name still reach
        // the activity through the intent extras.
        Bundle dataBundle = NewCarDetailFragment.newArguments(epochTime);
        String fragmentName = NewCarDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, true);
    }

    /**
     * Recall detail identified only by a target id rather than a Recall object. The stream mapping
     * passes the event's object id here.
     */
    public static Intent newIntentForRecall(Context context, String vehicleId, String vehicleName,
                                            String targetId, boolean isNotification, boolean isHistorical) {

        Bundle dataBundle = RecallDetailFragment.newArguments(vehicleId, targetId);
        String fragmentName = RecallDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, isHistorical);
    }

    /**
     * Private because it is reached only through the ActivityObject mapping. The message text
     * passed in is the event's object-summary name.
     */
    private static Intent newIntentForTMobileServiceMessage(Context context, String vehicleId, String vehicleName,
                                                            long epochTime, String message, boolean isNotification) {

        Bundle dataBundle = TMobileServiceMessageDetailFragment.newArguments(epochTime, message);
        String fragmentName = TMobileServiceMessageDetailFragment.class.getName();
        return newIntent(context, vehicleId, vehicleName, fragmentName, dataBundle, isNotification, true);
    }

    /**
     * Targets a different activity, not this one. Latitude and longitude are passed as 0, and the
     * notification flag is stored under this class's key. The asNotification wrapping done in
     * newIntent is not applied here.
     */
    private static Intent newIntentForParkingReservation(Context context, String reservationId, boolean isNotification) {
        Intent reservationIntent = ParkingReservationActivity.newIntentForReservation(context, reservationId, 0, 0);
        reservationIntent.putExtra(EXTRA_IS_NOTIFICATION, isNotification);
        return  reservationIntent;
    }

    /**
     * The common builder behind all factories except the parking one. The fragment name and bundle
     * written here are exactly what onCreate reads back.
     */
    private static Intent newIntent(Context context, String vehicleId, String vehicleName, String fragmentName,
                                    Bundle dataBundle, boolean isNotification, boolean isHistorical) {
        Intent intent = new Intent(context, NotificationDetailActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, fragmentName);
        intent.putExtra(EXTRA_VEHICLE_ID, vehicleId);
        intent.putExtra(EXTRA_VEHICLE_NAME, vehicleName);
        intent.putExtra(EXTRA_DATA_BUNDLE, dataBundle);
        intent.putExtra(EXTRA_IS_NOTIFICATION, isNotification);
        intent.putExtra(EXTRA_IS_HISTORICAL, isHistorical);

        if (isNotification) {
            // asNotification returns an intent, so the result is reassigned. Extras are all put
            // beforehand so they are present on whatever intent it hands back.
            intent = ToolbarActivity.asNotification(intent);
        }

        return intent;
    }

    /**
     * Converts one activity-stream event into a launch intent. All fields are extracted up front,
     * even though each case uses only some of them. The result is null when the event type is
     * unknown or has no case.
     */
    public static Intent newIntent(Context context, ActivityObject activityObject, boolean isNotification) {
        String vehicleId = ActivityObjectUtils.getVehicleId(context, activityObject);
        String vehicleName = ActivityObjectUtils.getVehicleName(context, activityObject);
        ActivityObjectUtils.getResultId(activityObject);
        String targetId = ActivityObjectUtils.getTargetId(activityObject);
        Region activityLocation = ActivityObjectUtils.getResultLocation(activityObject);
        String summaryText = ActivityObjectUtils.getNameMapString(context, activityObject);

        String object = ActivityObjectUtils.getObjectId(activityObject);
        String objectName = ActivityObjectUtils.getObjectName(activityObject);
        String nameMap = ActivityObjectUtils.getNameFromObjectSummaryMap(context, activityObject);
        Region objectLocation = ActivityObjectUtils.getObjectLocation(activityObject);
        Region vehicleGeoLocation = ActivityObjectUtils.getLocation(activityObject);
        String address = ActivityObjectUtils.getLocationAddress(activityObject);

        // A single timestamp is shared by every branch. Factories taking a Long receive it boxed,
        // so their null checks never trigger on this path.
        long epochTime = ActivityObjectUtils.getTimestamp(context, activityObject);

        // The type is derived from the event itself. A null result skips the switch and falls
        // through to the error log.
        ActivityStreamType activityType = ActivityStreamType.fromActivityObject(context, activityObject);
        if (activityType != null) {
            switch (activityType) {
                case TRIP_STARTED:
                    // Trip start uses the result location, whereas the other location-based alerts
                    // use the event's vehicle location.
                    return newIntentForTripStart(context, vehicleId, vehicleName, activityLocation.getLat(),
                            activityLocation.getLng(), address, epochTime, isNotification);
                case LOW_BATTERY:
                    // The stream event carries no severity here, so low battery is always shown as
                    // HIGH.
                    return newIntentForLowBattery(context, vehicleId, vehicleName, RiskSeverity.HIGH, epochTime,
                            isNotification);
                case DEVICE_UNPLUGGED:
                    return newIntentForDeviceUnplugged(context, vehicleId, vehicleName, vehicleGeoLocation.getLat(),
                            vehicleGeoLocation.getLng(), address, epochTime, isNotification);
                case DTC:
                    // For DTCs the object name is used as the code and the object-summary name as
                    // the summary text.
                    return newIntentForDtc(context, vehicleId, vehicleName, objectName, nameMap, epochTime, isNotification);
                case LOW_FUEL:
                    return newIntentForLowFuel(context, vehicleId, vehicleName, summaryText, epochTime, isNotification);
                case CHECK_ENGINE:
                    return newIntentForEngineLight(context, vehicleId, vehicleName, epochTime, isNotification);
                case HIGH_SPEED:
                    return newIntentForHighSpeed(context, vehicleId, vehicleName, vehicleGeoLocation.getLat(),
                            vehicleGeoLocation.getLng(), address, summaryText, epochTime, isNotification);
                case TOW_ALERT:
                    return newIntentForTowAlert(context, vehicleId, vehicleName, vehicleGeoLocation.getLat(),
                            vehicleGeoLocation.getLng(), address, epochTime, isNotification);
                case DISTURBANCE_ALERT:
                    return newIntentForDisturbanceAlert(context, vehicleId, vehicleName, vehicleGeoLocation.getLat(),
                            vehicleGeoLocation.getLng(), epochTime, isNotification);
                case ENTER_GEOFENCE:
                    // The summary text is used as the geofence name. The object location supplies
                    // the geofence centre, and its radius base value supplies the radius.
                    return newIntentForEnterGeofence(context, vehicleId, vehicleName, vehicleGeoLocation.getLat(),
                            vehicleGeoLocation.getLng(), address, summaryText, objectLocation.getLat(), objectLocation.getLng(),
                            objectLocation.getRadius().getBaseValue(), epochTime, isNotification);
                case EXIT_GEOFENCE:
                    return newIntentForExitGeofence(context, vehicleId, vehicleName, vehicleGeoLocation.getLat(),
                            vehicleGeoLocation.getLng(), address, summaryText, objectLocation.getLat(), objectLocation.getLng(),
                            objectLocation.getRadius().getBaseValue(), epochTime, isNotification);
                case CAR_ADDED:
                    return newIntentForNewCarConnected(context, vehicleId, vehicleName, epochTime, isNotification);
                case RECALL:
                    // The event's object id is passed as the recall's target id, and the screen is
                    // marked non-historical.
                    return newIntentForRecall(context, vehicleId, vehicleName, object, isNotification, false);
                case TMOBILE_SERVICE_MESSAGE:
                    return newIntentForTMobileServiceMessage(context, vehicleId, vehicleName, epochTime, nameMap,
                            isNotification);
                case PARKING:
                    // Parking uses the target id as the reservation id and bypasses this activity
                    // entirely.
                    return newIntentForParkingReservation(context, targetId, isNotification);
            }
        }

        // Reached for a null type or any type without a case. Callers receive null and must not
        // start it.
        Log.e(TAG, "Unmapped activity found for type " + activityType);
        return null;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each value read here was written by newIntent. Intents built elsewhere without these
        // extras get a null fragment name and therefore finish.
        Bundle extraData = getIntent().getBundleExtra(EXTRA_DATA_BUNDLE);
        String fragmentName = getIntent().getStringExtra(EXTRA_FRAGMENT_NAME);
        String vehicleId = getIntent().getStringExtra(EXTRA_VEHICLE_ID);
        boolean isNotification = getIntent().getBooleanExtra(EXTRA_IS_NOTIFICATION, false);
        isHistorical = getIntent().getBooleanExtra(EXTRA_IS_HISTORICAL, true);
        // Opening from a notification makes that vehicle the persisted selection, so the rest of
        // the app follows the vehicle the notification was about.
        if (isNotification) {
            Preference.SELECTED_VEHICLE.setValue(this, vehicleId);
        }

        // Any null or empty fragment name ends the activity immediately, leaving nothing on
        // screen.
        if (fragmentName != null&& !fragmentName.equals("")) {
            // Creates the fragment reflectively from its class name and attaches the bundle as its
            // arguments. The name must therefore be a Fragment subclass with a public no-argument
            // constructor.
            Fragment dtcFragment = Fragment.instantiate(this, fragmentName, extraData);
            addFragment(FRAGMENT_CONTAINER, dtcFragment, false, false);
        } else {
            finish();
        }
    }

    /**
     * Handles the home (up) button by delegating to back navigation.
     *
     * @param item the item the user tapped
     * @return true if the event consumed; otherwise, false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;
        switch (item.getItemId()) {
            // The up arrow behaves exactly like back rather than navigating to a parent screen.
            // The user therefore returns to wherever the detail was opened from.
            case android.R.id.home:
                onBackPressed();
                isConsumed = true;
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
        }
        return isConsumed;
    }

    @Override
    protected boolean shouldShowOfflineState() {
        // Offline state is shown only for non-historical details. From the factories here, that is
        // the DiagnosticCode overload, the stream recall case, and callers passing false.
        return !isHistorical;
    }
}
