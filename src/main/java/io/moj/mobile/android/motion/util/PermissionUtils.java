package io.moj.mobile.android.motion.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

/**
 * Static helpers for runtime permission checks and for opening this app's system settings page.
 */
public final class PermissionUtils {

    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * see if the specified permission has been granted
     *
     * @param context the context to query
     * @param permission the permission to query
     * @return true if the permission is granted; false otherwise
     */
    public static boolean hasPermission(final Context context, final String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * determine if a permission was granted by a permission callback
     *
     * @param grantResults the grant results from the permission callback
     * @return true if the permission was granted; false otherwise
     */
    public static boolean isPermissionGranted(final int[] grantResults) {
        // Only the first result is read, so each callback should carry one permission. An empty
        // array, as when the request is interrupted, counts as denied.
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * see if both of the location permissions have been granted
     *
     * @param context the context to query
     * @return true if both location permissions have been granted; false otherwise
     */
    public static boolean hasLocationPermissions(final Context context) {
        boolean hasAllPermissions = true;
        // &= does not stop early, so every permission is queried. An empty list would give true.
        for (String permission : LOCATION_PERMISSIONS) {
            hasAllPermissions &= hasPermission(context, permission);
        }
        return hasAllPermissions;
    }

    /**
     * get an intent that opens the system settings screen for this app
     *
     * @param context the context to query
     * @return the app settings intent
     */
    public static Intent getAppSettingsIntent(final Context context) {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI opens this app's own details page rather than the general settings
        // list.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        return intent;
    }

}
