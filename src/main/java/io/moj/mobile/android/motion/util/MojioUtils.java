/*
 * Runs null-tolerant checks on a device model's Wi-Fi radio and location, answering false or null
 * whenever a link in the chain is missing.
 */
package io.moj.mobile.android.motion.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.values.Location;
import io.moj.java.sdk.model.values.WifiRadio;

public class MojioUtils {

    public static boolean hasWifi(@Nullable Mojio mojio) {
        return mojio != null && mojio.getWifiRadio() != null;
    }

    public static boolean isWifiEnabled(@Nullable Mojio mojio) {
        // True only when the radio exists and its status is CONNECTED; any other status, or a null
        // one, gives false.
        return mojio != null && mojio.getWifiRadio() != null
                && mojio.getWifiRadio().getStatus() != null
                && mojio.getWifiRadio().getStatus() == WifiRadio.Status.CONNECTED;
    }

    public static String getWifiSSID(@Nullable Mojio mojio) {
        return mojio != null && mojio.getWifiRadio() != null ? mojio.getWifiRadio().getSSID() : null;
    }

    public static String getWifiPassword(@Nullable Mojio mojio) {
        return mojio != null && mojio.getWifiRadio() != null ? mojio.getWifiRadio().getPassword() : null;
    }

    public static boolean hasLocation(@NonNull Mojio mojio) {
        Location mojioLocation = mojio.getLocation();
        // Needs mojio non-null; the short-circuit means isGPSLocked runs only when
        // SanityUtils.isNull returns false for the location.
        return !SanityUtils.isNull(mojioLocation)
                && LocationUtils.isGPSLocked(mojioLocation);
    }
}
