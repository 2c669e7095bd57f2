/*
 * Defines the drawer entries in display order, each with a title resource, an icon resource and a
 * flag for the reduced menu. A resource ID of 0 means "none", and the two checks derive the row
 * kind from that: a title with no icon is a header, and neither title nor icon is a divider.
 * NavigationFragment filters these values and reads the flag to build the list.
 */
package io.moj.mobile.android.motion.ui.home;

import android.content.Context;

import io.moj.mobile.android.motion.R;

public enum NavigationItem {
    HEADER_SERVICES(R.string.nav_category_services, false),
    PARKING(R.string.nav_parking, R.drawable.ic_parking_24dp, false),
    ROADSIDE_ASSISTANCE(R.string.nav_roadside_assistance, R.drawable.ic_tow_black_24dp, false),
    HEADER_SETTINGS(R.string.nav_category_settings, false),
    CARS(R.string.nav_cars, R.drawable.ic_car_settings_black_24dp, false),
    WIFI(R.string.nav_wifi, R.drawable.ic_signal_wifi_4_bar_black_24dp, false),
    GEOFENCES(R.string.nav_geofences, R.drawable.ic_geofences_24dp, false),
    NOTIFICATIONS(R.string.nav_notifications, R.drawable.ic_notifications_black_24dp, false),
    DISTRACTED_DRIVING(R.string.nav_distracted_driving, R.drawable.ic_remove_circle_black_24dp, false),
    DIVIDER_OTHER(false),
    THIRD_PARTY_APPS(R.string.nav_third_party_apps, R.drawable.ic_apps_black_24dp, true),
    HELP_AND_FEEDBACK(R.string.nav_help, R.drawable.ic_help_black_24dp, true),
    ADDITIONAL_INFO(R.string.nav_info, R.drawable.ic_help_black_24dp, true),
    DATA_PRIVACY(R.string.nav_data_privacy, R.drawable.ic_data_privacy_black_24dp, true),
    ABOUT(R.string.nav_about, R.drawable.ic_info_black_24dp, true),
    FAQ(R.string.nav_faq, R.drawable.ic_help_black_24dp, true);

    private final int titleResId;
    private final int iconResId;
    private final boolean isInFullMenu;

    NavigationItem(boolean isInFullMenu) {
        // Divider form: title and icon both 0.
        this(0, isInFullMenu);
    }

    NavigationItem(int titleResId, boolean isInFullMenu) {
        // Header form: icon 0, so isHeader returns true.
        this(titleResId, 0, isInFullMenu);
    }

    NavigationItem(int titleResId, int iconResId, boolean isInFullMenu) {
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.isInFullMenu = isInFullMenu;
    }

    public int getIconResId() {
        return iconResId;
    }

    /**
     * Returns the stored title resource.
     */
    public int getTitleResId(Context context) {
        return titleResId;
    }

    public boolean isInFullMenu() {
        return isInFullMenu;
    }

    /**
     * Of the declared constants only DIVIDER_OTHER passes this check, so getDividerCount currently
     * returns 1.
     */
    public boolean isDivider() {
        return titleResId == 0 && iconResId == 0;
    }

    public boolean isHeader() {
        return titleResId != 0 && iconResId == 0;
    }

    public static int getDividerCount() {
        int count = 0;
        for (NavigationItem item : values()) {
            if (item.isDivider()) {
                count++;
            }
        }
        return count;
    }
}
