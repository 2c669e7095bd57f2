/*
 * Answers quick questions about the device through static methods: the app's version name, whether
 * an active network is connected, and whether GPS or network location is on. Each check reads a
 * system service from the given context and treats a missing service as "no".
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.moj.mobile.android.motion.BuildConfig;

public class DeviceUtils {

    private DeviceUtils() {
        // static utility class, not instantiable
    }

    /**
     * The context is not read; the version comes from the build's generated constant.
     */
    public static String getAppVersion(Context context) {
        return BuildConfig.VERSION_NAME;
    }

    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager and no active network both give false instead of throwing.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when either the GPS or the network location provider is on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
