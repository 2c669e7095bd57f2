/*
 * Switches the torch through the camera2 CameraManager on the first listed camera and keeps an
 * enabled flag that mirrors the last successful change. Set, toggle and release all run under one
 * lock. Release also detaches the Context, so a repeated release does nothing.
 */
package io.moj.mobile.android.motion.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import io.moj.java.sdk.logging.Log;

public class CameraManagerFlashHelper implements FlashHelper {

    private static final String TAG = CameraManagerFlashHelper.class.getSimpleName();

    private final Object lock = new Object();

    private boolean enabled = false;
    private Context context;

    public CameraManagerFlashHelper(Context context) {
        this.context = context;
    }

    @Override
    @TargetApi(23) // below API 23 the camera 1 helper is used and this is not called
    public void setFlashEnabled(boolean enabled) {
        synchronized (lock) {
            CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                // enabled is updated only after setTorchMode returns, so a CameraAccessException
                // leaves the flag at its previous value.
                cm.setTorchMode(cm.getCameraIdList()[0], enabled);
                this.enabled = enabled;
            } catch (CameraAccessException e) {
                Log.e(TAG, "Error trying to enable torch", e);
            }
        }
    }

    @Override
    public void toggleFlashEnabled() {
        // Java monitors are reentrant, so setFlashEnabled can take the same lock again from here;
        // holding it makes reading and flipping the flag one step.
        synchronized (lock) {
            setFlashEnabled(!enabled);
        }
    }

    @Override
    public void release() {
        synchronized (lock) {
            if (context != null) {
                setFlashEnabled(false);
                context = null;
            }
        }
    }

    @Override
    public boolean isFlashEnabled() {
        return enabled;
    }
}
