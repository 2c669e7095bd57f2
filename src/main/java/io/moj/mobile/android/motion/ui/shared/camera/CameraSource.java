package io.moj.mobile.android.motion.ui.shared.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.List;

/**
 * Opens the camera with the requested facing, preview size, frame rate, focus and flash modes and
 * shows its preview on a surface. Settings the camera does not support are left at its defaults.
 * Preview frames are not passed to the detector: the builder takes it only to match its callers.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private final Object cameraLock = new Object();

    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requestedPreviewWidth;
    private int requestedPreviewHeight;
    private float requestedFps;
    private String focusMode;
    private String flashMode;

    private Camera camera;

    /**
     * Opens the camera and starts its preview on the given surface. Does nothing if already started.
     *
     * @throws IOException if no camera with the requested facing exists or the surface can't be used
     */
    public void start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return;
            }
            camera = openCamera();
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        }
    }

    /**
     * Stops the preview and frees the camera. The source can be started again.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }

    public void release() {
        stop();
    }

    private Camera openCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId == -1; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
            }
        }
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }

        Camera openedCamera = Camera.open(cameraId);
        Camera.Parameters parameters = openedCamera.getParameters();

        Camera.Size previewSize = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (previewSize == null || sizeDiff(size) < sizeDiff(previewSize)) {
                    previewSize = size;
                }
            }
        }
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }

        int fps = (int) (requestedFps * 1000f);
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        if (fpsRanges != null) {
            for (int[] range : fpsRanges) {
                if (range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] <= fps && fps <= range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]) {
                    parameters.setPreviewFpsRange(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                    break;
                }
            }
        }

        if (focusMode != null && isSupported(focusMode, parameters.getSupportedFocusModes())) {
            parameters.setFocusMode(focusMode);
        }
        if (flashMode != null && isSupported(flashMode, parameters.getSupportedFlashModes())) {
            parameters.setFlashMode(flashMode);
        }
        try {
            openedCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            openedCamera.release();
            throw e;
        }
        return openedCamera;
    }

    private int sizeDiff(Camera.Size size) {
        return Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
    }

    private static boolean isSupported(String mode, List<String> supported) {
        return supported != null && supported.contains(mode);
    }

    public static class Builder {

        private final CameraSource cameraSource;

        public Builder(Context context, BarcodeDetector detector) {
            cameraSource = new CameraSource();
        }

        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        /**
         * A null mode keeps the camera's default.
         */
        public Builder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        /**
         * A null mode keeps the camera's default.
         */
        public Builder setFlashMode(String flashMode) {
            cameraSource.flashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }
}
