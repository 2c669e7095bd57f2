/*
 * Exposes build-configured feature switches, each read fresh from the Context's resources on every
 * call with nothing cached, so the answer follows whichever resource set the build and device
 * configuration select. Most checks return a boolean resource directly. showGenericAboutContainer,
 * showWiFiAccountSettingsUrl and hasAppSite instead report whether a string resource is non-empty,
 * so an empty URL string turns that feature off.
 */
package io.moj.mobile.android.motion.helper;

import android.content.Context;

import io.moj.mobile.android.motion.R;

public class FlavourManager {
    /**
     * Used only for resource reads; its configuration decides which resource values are returned.
     */
    private Context context;

    public FlavourManager(Context context) {
        this.context = context;
    }

    public boolean isFuelEfficiencyAvailable() {
        return context.getResources().getBoolean(R.bool.fuel_efficiency_available);
    }

    public boolean isFuelEfficiencyDialAvailable() {
        return context.getResources().getBoolean(R.bool.fuel_efficiency_dial_available);
    }

    public boolean isFuelPercentageAvailable() {
        return context.getResources().getBoolean(R.bool.fuel_percentage_available);
    }

    public boolean isSpeedVsFuelEfficiencyChartEnabled() {
        return context.getResources().getBoolean(R.bool.show_speed_vs_fuel_efficiency_chart);
    }

    public boolean isRecallEnabled() {
        return context.getResources().getBoolean(R.bool.recall_enabled);
    }

    public boolean isMilEnabled() {
        return context.getResources().getBoolean(R.bool.mil_enabled);
    }

    public boolean isServiceBulletinsEnabled() {
        return context.getResources().getBoolean(R.bool.service_bulletins_enabled);
    }

    public boolean isServiceScheduleAndWarrantiesEnabled() {
        return context.getResources().getBoolean(R.bool.service_schedule_warranty_enabled);
    }

    public boolean isTowAlertEnabled() {
        return context.getResources().getBoolean(R.bool.tow_alert_enabled);
    }

    public boolean isTosAcceptanceRequired() {
        return  context.getResources().getBoolean(R.bool.sign_up_show_tos_checkbox);
    }

    /**
     * Despite the name, no device check happens here: it returns the same flag that controls
     * showing the insert-SIM onboarding screen.
     */
    public boolean isZTEDevice () {
        return context.getResources().getBoolean(R.bool.onboarding_show_insert_sim_screen);
    }

    /**
     * Reads the roadside assistance resource flag. The method name and the resource name differ,
     * so search by the resource name when changing it.
     */
    public boolean supportsRoadsideAssistance() {
        return context.getResources().getBoolean(R.bool.allstate_roadsides_assistance_enabled);
    }

    public boolean supportsParking() {
        return context.getResources().getBoolean(R.bool.parking_enabled);
    }

    public boolean supportsThirdPartyApps() {
        return context.getResources().getBoolean(R.bool.third_party_apps_enabled);
    }

    /**
     * True only when the generic about URL string is non-empty; an empty string in a build's
     * resources hides the container.
     */
    public boolean showGenericAboutContainer() {
        return !context.getString(R.string.about_generic_about_url).isEmpty();
    }

    public boolean showDataPrivacy(){
        return context.getResources().getBoolean(R.bool.nav_data_privacy_enabled);
    }
    public boolean showAboutMojio(){
        return context.getResources().getBoolean(R.bool.about_show_about_mojio);
    }

    public boolean isSOSEnabled() {
        return context.getResources().getBoolean(R.bool.sos_enabled);
    }

    /**
     * Reads only the hotspot config flag and does no device check of its own.
     */
    public boolean showWiFiConfigIfZte() {
        return context.getResources().getBoolean(R.bool.wifi_hotspot_config_enabled);
    }

    public boolean showWiFiAccountSettingsUrl() {
        return !context.getString(R.string.wifi_carrier_account_url).isEmpty();
    }

    public boolean hasAppSite() {
        return !context.getString(R.string.about_product_site_url).isEmpty();
    }

    public boolean isHelpAndFeedbackEnabled() {
        return context.getResources().getBoolean(R.bool.nav_help_feedback_enabled);
    }

    public boolean isAdditionalInfoEnabled() {
        return context.getResources().getBoolean(R.bool.nav_info_enabled);
    }

    /**
     * Same pattern in single-line form: returns the sign-up flag for the sign-in-permanently
     * warning.
     */
    public  boolean showSignInPermanentlyWarning() { return  context.getResources().getBoolean(R.bool.sign_up_show_sign_in_permanently_warning); }

    public boolean isDeleteAccountEnabled() {
        return context.getResources().getBoolean(R.bool.delete_account_enabled);
    }

    public boolean showAboutInfo() {
        return context.getResources().getBoolean(R.bool.about_show_about_info);
    }

}
