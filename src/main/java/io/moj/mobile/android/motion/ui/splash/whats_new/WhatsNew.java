/*
 * Maps the installed app's major.minor version to a release-notes entry that holds title and
 * heading string resource ids and a content layout id. get reads the version name, parses its
 * first two dot-separated parts, and hands them to fromVersion. fromVersion scans the constants
 * for an exact match. Both methods return null when the version is missing, cannot be parsed or
 * has no entry.
 */
package io.moj.mobile.android.motion.ui.splash.whats_new;

import android.content.Context;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.DeviceUtils;

public enum WhatsNew {
    VERSION_2_1(2, 1, R.string.whats_new_title_2_1, R.string.whats_new_heading_2_1, R.layout.view_whats_new_content_2_1);

    private int majorVersion;
    private int minorVersion;
    private int titleStringResId;
    private int headingStringResId;
    private int contentLayoutResId;

    private WhatsNew(int majorVersion, int minorVersion, int titleStringResId, int headingStringResId, int contentLayoutResId) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.titleStringResId = titleStringResId;
        this.headingStringResId = headingStringResId;
        this.contentLayoutResId = contentLayoutResId;
    }

    public int getContentLayoutResId() {
        return contentLayoutResId;
    }

    public int getTitleStringResId() {
        return titleStringResId;
    }

    public int getHeadingStringResId() {
        return headingStringResId;
    }

    public static WhatsNew get(Context context) {
        String appVersion = DeviceUtils.getAppVersion(context);
        if (appVersion != null) {
            // Splits on literal dots: "2.1.3" gives major 2 and minor 1, so it returns
            // VERSION_2_1; "2" has one part and returns null; "2.1-beta" makes Integer.valueOf
            // throw, so it also returns null.
            String[] split = appVersion.split("\\.");
            if (split.length > 1) {
                try {
                    int majorVersion = Integer.valueOf(split[0]);
                    int minorVersion = Integer.valueOf(split[1]);
                    return fromVersion(majorVersion, minorVersion);
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        }
        return null;
    }

    private static WhatsNew fromVersion(int majorVersion, int minorVersion) {
        // Only major and minor are compared, so 2.1.0 and 2.1.7 both map to VERSION_2_1.
        for (WhatsNew wn : WhatsNew.values()) {
            if (wn.majorVersion == majorVersion && wn.minorVersion == minorVersion) {
                return wn;
            }
        }
        return null;
    }
}
