/*
 * Drives a barcode scanner on the device camera and reports barcodes of one expected length. The
 * constructor sizes the preview to the display and builds the camera source if camera permission
 * is already held; otherwise it asks for the permission. Each onResume checks the camera and the
 * permission again, builds the source if it is still missing, and starts it in the preview. The
 * detector passes each new barcode through BarcodeTrackerFactory to processBarcode, which filters
 * by length before calling the result listener. The host forwards onPause, which stops the
 * preview, and onDestroy, which releases it.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.shared.camera.CameraSource;
import io.moj.mobile.android.motion.ui.shared.camera.CameraSourcePreview;
import io.moj.mobile.android.motion.util.PermissionUtils;

import java.io.IOException;

public class BarcodeCapturePresenter {
    /**
     * Request code of the constructor's permission request; onResume asks with
     * REQUEST_CODE_REQUEST_PERMISSIONS instead, so a permission result may arrive with either
     * code.
     */
    public static final int RC_HANDLE_CAMERA_PERM = 2;
    public static final int REQUEST_CODE_REQUEST_PERMISSIONS = 0;
    private static final String TAG = BarcodeCapturePresenter.class.getSimpleName();
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * Null until createCameraSource runs, and set back to null when starting fails, which makes
     * the next onResume build a new one.
     */
    private CameraSource cameraSource;
    private CameraSourcePreview sourcePreview;
    private Activity activityContext;
    private OnBarcodeResultListener onBarcodeResultListener;
    private OnCameraPermissionListener onCameraPermissionListener;
    /**
     * Kept so that onResume can rebuild the camera source with the options given to the
     * constructor.
     */
    private boolean useAutoFocus;
    private boolean useFlash;
    private BarcodeType type;


    public BarcodeCapturePresenter(Activity context,
                                   CameraSourcePreview cameraSourcePreview,
                                   boolean autoFocus,
                                   boolean useFlash,
                                   BarcodeType type) {
        activityContext = context;
        this.type = type;
        this.useAutoFocus = autoFocus;
        this.useFlash = useFlash;
        this.sourcePreview = cameraSourcePreview;
        setPreviewSize(sourcePreview);
        int permissionResult = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(autoFocus, useFlash);
        } else {
            requestCameraPermission();
        }
    }


    /**
     * Sets the preview's layout width and height to the display's full size in pixels; the view
     * must already have layout params, because they are read and changed in place.
     */
    private void setPreviewSize(View preview) {
        Display display = activityContext.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int dpWidth = outMetrics.widthPixels;
        int dpHeight = outMetrics.heightPixels;

        ViewGroup.LayoutParams params = preview.getLayoutParams();
        params.width = dpWidth;
        params.height = dpHeight;
        preview.setLayoutParams(params);
    }

    public void setCallBack(OnBarcodeResultListener callBack) {
        this.onBarcodeResultListener = callBack;
    }

    public void setOnCameraPermissionListener(OnCameraPermissionListener onCameraPermissionListener) {
        this.onCameraPermissionListener = onCameraPermissionListener;
    }

    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // Only ask directly when no rationale needs to be shown.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activityContext, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(activityContext, permissions, RC_HANDLE_CAMERA_PERM);
        }
    }

    /**
     * Creates the barcode detector and the camera source that feeds it.
     */
    @SuppressLint("InlinedApi")
    public void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = activityContext;

        // A barcode detector is created to track barcodes. The multi-processor uses the factory
        // to hand each detected barcode to this presenter.
        BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        // The source is still built below even when the detector is not operational; a toast is
        // shown only when storage is low.
        if (!barcodeDetector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage and tell the user about it.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // registerReceiver with a null receiver returns the current sticky broadcast for the
            // filter, so a non-null result means the low-storage broadcast is in effect.
            boolean hasLowStorage = context.registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(context, R.string.camera_low_storage_error, Toast.LENGTH_LONG).show();
                Log.w(TAG, context.getString(R.string.camera_low_storage_error));
            }
        }

        // Asks for the back camera, a 1600 by 1024 preview and 15 frames per second.
        CameraSource.Builder builder = new CameraSource.Builder(activityContext.getApplicationContext(), barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f);

        // Continuous-picture focus is requested only with autoFocus, and the torch only with
        // useFlash; otherwise null is passed.
        builder = builder.setFocusMode(
                autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        cameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                activityContext.getApplicationContext());
        // When Play services are not usable, an error dialog is shown, but the code still goes on
        // to start the camera source.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(activityContext, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (cameraSource != null) {
            try {
                // An IOException releases the source and drops it, so a later onResume builds a
                // fresh one.
                sourcePreview.start(cameraSource);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Called from BarcodeTrackerFactory for each new barcode that has a raw value; the expected
     * length is the integer resource of the chosen type. For example, with a length of 4, "I1234"
     * is cut to "1234" and reported, "1234" is reported as it is, and "12345" or "I12" is dropped.
     */
    void processBarcode(String rawValue) {
        int barcodeLength = activityContext.getResources().getInteger(type.getBarcodeLength());

        // drop a leading 'I' that makes the value one character too long
        if (rawValue.length() == barcodeLength + 1 && rawValue.charAt(0) == 'I') {
            rawValue = rawValue.substring(1);
        }

        // A value of the right length is dropped silently when no listener is set.
        if (rawValue.length() == barcodeLength && onBarcodeResultListener != null) {
            onBarcodeResultListener.onBarcodeResult(rawValue);
        }
    }

    /**
     * Only the preview is stopped; the camera source field is kept for the next onResume.
     */
    public void onPause() {
        if (sourcePreview != null) {
            sourcePreview.stop();
        }
    }

    /**
     * Order on each resume: check that the device has a camera, check permission, report granted,
     * then build a camera source if none exists and start it. A source made in the constructor or
     * on an earlier resume is reused.
     */
    public void onResume() {
        // A device with no camera is reported through the denied callback, and nothing is started.
        if (!activityContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            if (onCameraPermissionListener != null)
                onCameraPermissionListener.onCameraPermissionDenied();
            return;
        }

        final String permission = Manifest.permission.CAMERA;
        // Each time the activity resumes, check to see if the user has granted us permission or not.
        if (!PermissionUtils.hasPermission(activityContext, permission)) {
            // Denial is reported only when the permission manager's request returns false; either
            // way nothing starts on this resume, and the next resume checks again.
            if (!App.getPermissionManager().request((AppCompatActivity) activityContext, REQUEST_CODE_REQUEST_PERMISSIONS, permission)) {
                if (onCameraPermissionListener != null)
                    onCameraPermissionListener.onCameraPermissionDenied();
            }

            return;

        }

        if (onCameraPermissionListener != null) {
            onCameraPermissionListener.onCameraPermissionGranted();
        }

        if (cameraSource == null) {
            createCameraSource(useAutoFocus, useFlash);
        }
        startCameraSource();
    }

    /**
     * Releases the preview; the cameraSource field itself is not cleared here.
     */
    public void onDestroy() {
        if (sourcePreview != null) {
            sourcePreview.release();
        }
    }

    public interface OnBarcodeResultListener {
        void onBarcodeResult(String result);
    }

    public interface OnCameraPermissionListener {
        void onCameraPermissionGranted();

        void onCameraPermissionDenied();
    }

    /**
     * Each type holds the resource id of its expected barcode length, not the length itself;
     * processBarcode resolves it through the activity's resources.
     */
    public enum BarcodeType {
        BARCODE_IMEI(R.integer.barcode_imei_length),
        BARCODE_VIN(R.integer.barcode_vin_length);


        private int barcodeLengthId;

        BarcodeType(int lengthId) {
            this.barcodeLengthId = lengthId;
        }

        public int getBarcodeLength() {
            return this.barcodeLengthId;
        }
    }
}
