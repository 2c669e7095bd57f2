/*
 * Picks a FlashHelper for the device. It returns NoOpFlashHelper when the package manager reports
 * no camera flash; otherwise it returns the CameraManager torch helper from API 23 (M) on and the
 * older Camera helper before that.
 */
package io.moj.mobile.android.motion.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class FlashHelperFactory {

    public static FlashHelper create(Context context) {

        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return new CameraManagerFlashHelper(context);
            } else {
                return new CameraFlashHelper();
            }
        }

        return new NoOpFlashHelper();
    }
}
