package io.moj.mobile.android.motion.helper;

import android.hardware.Camera;
import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Simple helper class that wraps functionality for using the Android Camera to control the torch light on the phone. This class is used
 * for versions of Android prior to 23. From 23 on, CameraManagerFlashHelper is used.
 */
@Deprecated
public class CameraFlashHelper implements FlashHelper {

    private Camera camera;
    private final Object lock = new Object();
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Records the requested state before the background task runs, so it can read true while the
     * camera is still opening.
     */
    private boolean enabled = false;

    /**
     * Attempt set flash enabled or disabled.
     *
     * @param enabled whether the torch should be on
     */
    @Override
    public void setFlashEnabled(boolean enabled) {
        this.enabled = enabled;
        // All camera work runs on one single-thread executor, so open and release steps run in the
        // order they were requested.
        new SetFlashTask(enabled).executeOnExecutor(executor);
    }

    /**
     * Toggle enabled state
     */
    @Override
    public synchronized void toggleFlashEnabled() {
        // Toggles on whether a camera is currently held, not on the enabled field, so a task that
        // is queued but not yet run is not taken into account.
        synchronized (lock) {
            setFlashEnabled(camera == null);
        }
    }

    @Override
    public void release() {
        setFlashEnabled(false);
    }

    @Override
    public boolean isFlashEnabled() {
        return enabled;
    }

    private class SetFlashTask extends AsyncTask<Void, Void, Void> {

        private boolean enabled;

        public SetFlashTask(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Shares the lock with toggleFlashEnabled, so the toggle sees the camera either fully
            // set up or null.
            synchronized (lock) {
                if (enabled) {
                    if (camera != null) {
                        return null;
                    }
                    camera = Camera.open();
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    camera.startPreview();
                } else {
                    // Disabling with no camera held does nothing, so release may be called more
                    // than once.
                    if (camera != null) {
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }
                }
            }

            return null;
        }
    }
}
