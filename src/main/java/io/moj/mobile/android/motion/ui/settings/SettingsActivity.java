/*
 * Hosts every settings screen in one toolbar activity. Static factories build an Intent that names
 * a fragment class and its argument Bundle, and onCreate instantiates that fragment into the
 * content container on a fresh start. From there, screens navigate by calling the on...Selected
 * methods, and each one builds the next fragment and adds it to the same container with both
 * addFragment flags true, while the first screen is added with both flags false. Hosted fragments
 * drive the toolbar's title and subtitle through setTitle and setSubtitle, and the Up arrow goes
 * through back handling.
 */
package io.moj.mobile.android.motion.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.AuthenticatedActivity;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.settings.about.SettingsAboutFragment;
import io.moj.mobile.android.motion.ui.settings.account.SettingsAccountFragment;
import io.moj.mobile.android.motion.ui.settings.car.SettingsCarAppearanceFragment;
import io.moj.mobile.android.motion.ui.settings.car.SettingsCarFragment;
import io.moj.mobile.android.motion.ui.settings.cars.SettingsCarListFragment;
import io.moj.mobile.android.motion.ui.settings.delete_account.DeleteAccountFinalFragment;
import io.moj.mobile.android.motion.ui.settings.delete_account.DeleteAccountPromptFragment;
import io.moj.mobile.android.motion.ui.settings.distracted_driving.SettingsDistractDrivingFragment;
import io.moj.mobile.android.motion.ui.settings.geofence.SettingsEditGeofenceFragment;
import io.moj.mobile.android.motion.ui.settings.geofence.SettingsGeofencesFragment;
import io.moj.mobile.android.motion.ui.settings.merge_vehicle.SettingsMergeVehiclesFragment;
import io.moj.mobile.android.motion.ui.settings.notification.SettingNotification;
import io.moj.mobile.android.motion.ui.settings.notification.SettingsNotificationDisturbanceFragment;
import io.moj.mobile.android.motion.ui.settings.notification.SettingsNotificationFragment;
import io.moj.mobile.android.motion.ui.settings.notification.SettingsNotificationSpeedFragment;
import io.moj.mobile.android.motion.ui.settings.notification.SettingsNotificationsListFragment;
import io.moj.mobile.android.motion.ui.settings.notification.SettingsNotificationsVehicleListFragment;
import io.moj.mobile.android.motion.ui.settings.roadside_assistance.SettingsRoadsideAssistanceFragment;
import io.moj.mobile.android.motion.ui.settings.sos.SettingsEditSosFragment;
import io.moj.mobile.android.motion.ui.settings.sos.SettingsSosFragment;
import io.moj.mobile.android.motion.ui.settings.trip_export.SettingsExportTripFragment;
import io.moj.mobile.android.motion.ui.settings.wifi.SettingsWifiFragment;
import io.moj.mobile.android.motion.ui.settings.wifi.SettingsWifiListFragment;
import io.moj.mobile.android.motion.util.ToolbarUtils;

public class SettingsActivity extends AuthenticatedActivity {

    /**
     * Intent extra keys written by newIntent and read back in onCreate, so both places must use
     * the same pair.
     */
    private static final String EXTRA_ARGS = "EXTRA_ARGS";
    private static final String EXTRA_FRAGMENT_NAME = "EXTRA_FRAGMENT_NAME";
    /**
     * The single container for all settings fragments. getFragment looks up R.id.container_content
     * directly, so it must stay the same view as this constant.
     */
    private static final int CONTENT_RES_ID = R.id.container_content;

    /**
     * Each factory below follows the same pattern: it names the fragment class and takes that
     * fragment's own newArguments Bundle, so the arguments format is owned by the fragment, not by
     * this activity.
     */
    public static Intent newAccountIntent(Context context, String userId) {
        String fragmentName = SettingsAccountFragment.class.getName();
        Bundle args = SettingsAccountFragment.newArguments(userId);
        return newIntent(context, fragmentName, args);
    }

    public static Intent newIntentForCarList(Context context) {
        String fragmentName = SettingsCarListFragment.class.getName();
        Bundle args = SettingsCarListFragment.newArguments();
        return newIntent(context, fragmentName, args);
    }

    /**
     * Both flags are passed straight into the car fragment's arguments, and this activity never
     * reads them itself.
     */
    public static Intent newCarIntent(Context context, String vehicleId, boolean isLastVehicle, boolean hasConnectingVehicles) {
        String fragmentName = SettingsCarFragment.class.getName();
        Bundle args = SettingsCarFragment.newArguments(vehicleId, isLastVehicle, hasConnectingVehicles);
        return newIntent(context, fragmentName, args);
    }

    public static Intent newCarAppearanceIntent(Context context, String vehicleId) {
        String fragmentName = SettingsCarAppearanceFragment.class.getName();
        Bundle args = SettingsCarAppearanceFragment.newArguments(vehicleId);
        return newIntent(context, fragmentName, args);
    }

    /**
     * This no-argument overload opens the hotspot list, while the three-argument overload below
     * opens the screen for one device and vehicle.
     */
    public static Intent newWifiIntent(Context context) {
        String fragmentName = SettingsWifiListFragment.class.getName();
        Bundle args = SettingsWifiListFragment.newArguments();
        return newIntent(context, fragmentName, args);
    }

    public static Intent newWifiIntent(Context context, String mojioId, String vehicleId) {
        String fragmentName = SettingsWifiFragment.class.getName();
        Bundle args = SettingsWifiFragment.newArguments(mojioId, vehicleId);
        return newIntent(context, fragmentName, args);
    }

    public static Intent newAboutIntent(Context context) {
        String fragmentName = SettingsAboutFragment.class.getName();
        Bundle args = SettingsAboutFragment.newArguments();
        return newIntent(context, fragmentName, args);
    }

    /**
     * This no-argument overload opens the vehicle list for notifications, while the overload
     * taking vehicleId and mojioId opens one vehicle's notification list directly.
     */
    public static Intent newNotificationsIntent(Context context) {
        String fragmentName = SettingsNotificationsVehicleListFragment.class.getName();
        Bundle args = SettingsNotificationsVehicleListFragment.newArguments();
        return newIntent(context, fragmentName, args);
    }

    public static Intent newDistractedDrivingIntent(Context context) {
        String fragmentName = SettingsDistractDrivingFragment.class.getName();
        Bundle args = SettingsDistractDrivingFragment.newArguments();
        return newIntent(context, fragmentName, args);
    }

    /**
     * The terms-accepted flag only goes into the fragment's arguments, and nothing in this
     * activity checks it.
     */
    public static Intent newRoadsideAssistanceIntent(Context context, boolean tosAccepted) {
        String fragmentName = SettingsRoadsideAssistanceFragment.class.getName();
        Bundle args = SettingsRoadsideAssistanceFragment.newArguments(tosAccepted);
        return newIntent(context, fragmentName, args);
    }

    public static Intent newNotificationsIntent(Context context, String vehicleId, String mojioId) {
        String fragmentName = SettingsNotificationsListFragment.class.getName();
        Bundle args = SettingsNotificationsListFragment.newArguments(vehicleId, mojioId);
        return newIntent(context, fragmentName, args);
    }

    public static Intent newGeofencesIntent(Context context) {
        String fragmentName = SettingsGeofencesFragment.class.getName();
        Bundle args = SettingsGeofencesFragment.newArguments();
        return newIntent(context, fragmentName, args);
    }

    public static Intent newSosIntent(Context context) {
        String fragmentName = SettingsSosFragment.class.getName();
        Bundle args = SettingsSosFragment.newArguments();
        return newIntent(context, fragmentName, args);
    }

    /**
     * Shared by every factory. The fragment class travels as a name string and the Bundle is
     * attached as-is, so onCreate can launch any Fragment subclass that Fragment.instantiate can
     * construct by reflection.
     */
    private static Intent newIntent(Context context, String fragmentName, Bundle args) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, fragmentName);
        intent.putExtra(EXTRA_ARGS, args);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain both R.id.toolbar and the content container. The toolbar is set
        // up before any fragment is added, so that the first fragment's onResume can write its
        // title.
        setContentView(R.layout.activity_toolbar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtils.setupActionBar(this, toolbar, true, R.string.settings_title);

        // This runs only on a fresh start. After recreation, the fragment manager restores the
        // fragment stack itself, and adding here again would put a second copy of the first screen
        // on top.
        if (savedInstanceState == null) {
            // Both extras come from newIntent. An intent built any other way lacks them, and
            // instantiation would then get no class name.
            String fragmentName = getIntent().getStringExtra(EXTRA_FRAGMENT_NAME);
            Bundle args = getIntent().getBundleExtra(EXTRA_ARGS);
            // Loads the class by name and attaches args as its arguments. For example,
            // newIntentForCarList yields SettingsCarListFragment with the Bundle from its
            // newArguments().
            Fragment f = Fragment.instantiate(this, fragmentName, args);
            addFragment(CONTENT_RES_ID, f, false, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar's Up arrow is routed through onBackPressed, so Up and the system back
            // key follow the same path.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Activity.setTitle(int) delegates to this overload, so a title resource set in
     * SettingsFragment.onResume also ends here. The action bar is updated explicitly, and the
     * update is skipped when there is none.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Returns whatever fragment currently fills the container, or null before the first one is
     * added. The cast requires every fragment placed there to extend BaseFragment.
     */
    @Override
    public BaseFragment getFragment() {
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_content);
    }

    /**
     * Passing null clears the subtitle. SettingsFragment calls this on every resume, so a screen
     * without a subtitle removes the previous screen's text.
     */
    public void setSubtitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(title);
        }
    }

    /**
     * Navigation methods for Wifi settings.
     *
     * @param mojioId device Id
     * @param vehicleId vehicle Id
     */

    public void onWifiHotspotSelected(String mojioId, String vehicleId) {
        // Every navigation method below follows this pattern: it builds the next screen's fragment
        // and adds it into the same container with both flags true, which differs from the first
        // screen added in onCreate.
        SettingsWifiFragment f = SettingsWifiFragment.newInstance(mojioId, vehicleId);
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    /**
     * Navigation methods for notification settings related to each vehicle.
     *
     * @param vehicle
     */

    public void onVehicleNotificationSelected(Vehicle vehicle) {
        // The vehicle must be non-null, because its id and mojio id are read here and passed on as
        // plain strings.
        SettingsNotificationsListFragment f =
                SettingsNotificationsListFragment.newInstance(vehicle.getId(), vehicle.getMojioId());
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    public void onVehicleTripCompleteNotificationSelected(String vehicleId) {
        // Trip complete, low fuel, towing, check engine, low battery, DTC, recalls and service
        // bulletins all share SettingsNotificationFragment. They differ only in the
        // SettingNotification value passed in.
        SettingsNotificationFragment f =
                SettingsNotificationFragment.newInstance(vehicleId, SettingNotification.TRIP_COMPLETE);
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    public void onVehicleLowFuelNotificationSelected(String vehicleId) {
        SettingsNotificationFragment f =
                SettingsNotificationFragment.newInstance(vehicleId, SettingNotification.LOW_FUEL);
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    public void onVehicleSpeedNotificationSelected(String vehicleId) {
        // Speed limit is the one notification type that uses its own fragment class.
        SettingsNotificationSpeedFragment f =
                SettingsNotificationSpeedFragment.newInstance(vehicleId, SettingNotification.SPEED_LIMIT);
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    public void onVehicleDisturbanceNotificationSelected(String vehicleId, String mojioId) {
        // A boolean resource picks the screen. When it is true, the threshold variant is shown and
        // receives mojioId. When it is false, the generic notification screen is shown and mojioId
        // goes unused.
        boolean thresholdEnabled = getResources().getBoolean(R.bool.disturbance_sensitivity_threshold_enabled);
        SettingsNotificationFragment f;

        if (thresholdEnabled) {
            // This can be assigned to f because the disturbance fragment is a
            // SettingsNotificationFragment.
            f = SettingsNotificationDisturbanceFragment.newInstance(vehicleId, mojioId, SettingNotification.DISTURBANCE);
        } else {
            f = SettingsNotificationFragment.newInstance(vehicleId, SettingNotification.DISTURBANCE);
        }

        addFragment(CONTENT_RES_ID, f, true, true);
    }

    public void onVehicleTowNotificationSelected(String vehicleId) {
        SettingsNotificationFragment f =
                SettingsNotificationFragment.newInstance(vehicleId, SettingNotification.TOWING);
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    public void onVehicleCheckEngineNotificationSelected(String vehicleId) {
        SettingsNotificationFragment f =
                SettingsNotificationFragment.newInstance(vehicleId, SettingNotification.CHECK_ENGINE);
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    public void onVehicleLowBatteryNotificationSelected(String vehicleId) {
        SettingsNotificationFragment f =
                SettingsNotificationFragment.newInstance(vehicleId, SettingNotification.LOW_BATTERY);
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    public void onVehicleDtcNotificationSelected(String vehicleId) {
        SettingsNotificationFragment f =
                SettingsNotificationFragment.newInstance(vehicleId, SettingNotification.DTC);
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    public void onVehicleRecallsNotificationSelected(String vehicleId) {
        SettingsNotificationFragment f =
                SettingsNotificationFragment.newInstance(vehicleId, SettingNotification.RECALLS);
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    public void onVehicleServiceBulletinsNotificationSelected(String vehicleId) {
        SettingsNotificationFragment f =
                SettingsNotificationFragment.newInstance(vehicleId, SettingNotification.SERVICE_BULLETINS);
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    /**
     * Navigation methods for geofence settings.
     *
     * @param geofenceId
     */
    public void onGeofenceSelected(String geofenceId) {
        // The id selects which existing geofence the edit screen opens.
        SettingsEditGeofenceFragment f = SettingsEditGeofenceFragment.newInstance(geofenceId);
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    public void onExportTripSelected() {
        SettingsExportTripFragment f = SettingsExportTripFragment.newInstance();
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    /**
     * Navigation methods for Sos settings.
     */
    public void onSosSelected() {
        // Unlike the other pushes, this instantiates by class name with no Bundle, so the SOS
        // screen gets no arguments here, whereas newSosIntent passes
        // SettingsSosFragment.newArguments().
        SettingsSosFragment f = (SettingsSosFragment) SettingsSosFragment.instantiate(this, SettingsSosFragment.class.getName());
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    /**
     * Two overloads open the same edit screen: this one takes a name and phone number, and the one
     * below takes an existing contact id.
     */
    public void onSosContactSelected(String name, String phone) {
        SettingsEditSosFragment f = SettingsEditSosFragment.newInstance(name, phone);
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    public void onSosContactSelected(String contactId) {
        SettingsEditSosFragment f = SettingsEditSosFragment.newInstance(contactId);
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    /**
     * Navigation methods for merging vehicles.
     *
     * @param vehicleId
     */
    public void onMergeVehicleSelected(String vehicleId) {
        SettingsMergeVehiclesFragment f = SettingsMergeVehiclesFragment.newInstance(vehicleId);
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    /**
     * Navigate to delete account prompt
     */
    public void onDeleteAccountSelected() {
        DeleteAccountPromptFragment f = DeleteAccountPromptFragment.newInstance();
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    /**
     * This is the second step of the delete flow. Like the prompt, it is pushed on top of the
     * screen currently shown.
     */
    public void onConfirmDeleteAccountSelected() {
        DeleteAccountFinalFragment f = DeleteAccountFinalFragment.newInstance();
        addFragment(CONTENT_RES_ID, f, true, true);
    }

    /**
     * Instead of pushing a screen, this ends the whole activity with RESULT_OK and the car list's
     * result intent. A caller that started this activity for a result receives that intent, and
     * any pushed screens close along with the activity.
     */
    public void onMergeVehicleSuccess() {
        Intent result = SettingsCarListFragment.newResultIntent();
        setResult(RESULT_OK, result);
        finish();
    }
}
