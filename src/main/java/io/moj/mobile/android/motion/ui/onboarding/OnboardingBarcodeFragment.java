/*
 * Scans device barcodes with the camera and claims the device whose IMEI it reads, both during
 * first-time onboarding and when adding a car later. The isOnboarding flag chooses which analytics
 * screen and events are reported. BarcodeCapturePresenter drives the camera and calls back with
 * barcodes or with permission changes. Each valid IMEI is handed to the inherited claimMojio flow,
 * and the outcome overrides add analytics before deferring to OnboardingClaimFragment. A
 * scanEnabled flag lets only one scan through at a time. It is turned back on at resume, after a
 * dialog is cancelled, and after a parse failure. The presenter's lifecycle methods are forwarded
 * from onResume, onPause and onDestroy.
 */
package io.moj.mobile.android.motion.ui.onboarding;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.segment.analytics.Properties;

import io.moj.java.sdk.model.Mojio;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.shared.BarcodeCapturePresenter;
import io.moj.mobile.android.motion.ui.shared.ProgressDialogFragment;
import io.moj.mobile.android.motion.ui.shared.camera.CameraSourcePreview;
import io.moj.mobile.android.motion.util.BarcodeUtils;
import io.moj.mobile.android.motion.util.ToolbarUtils;

import java.text.ParseException;

public class OnboardingBarcodeFragment extends OnboardingClaimFragment implements View.OnClickListener, BarcodeCapturePresenter.OnBarcodeResultListener, BarcodeCapturePresenter.OnCameraPermissionListener {
    private static final String TAG = OnboardingBarcodeFragment.class.getSimpleName();

    private static final String ARG_IS_ONBOARDING = "ARG_IS_ONBOARDING";

    /**
     * Tag used only in the dialog lookup in getDialog. No dialog with this tag is shown in this
     * class.
     */
    private static final String TAG_NETWORK_ERROR_DIALOG = "TAG_NETWORK_ERROR_DIALOG";

    /**
     * Passed to the permission manager when the user taps the no-permission panel.
     * onRequestPermissionsResult matches on it.
     */
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 0;

    private boolean isOnboarding;
    /**
     * Gate for onBarcodeResult. It is set false on the first valid scan so that repeated
     * detections of the same code don't start a second claim while one is running.
     */
    private boolean scanEnabled;
    private BarcodeCapturePresenter barcodeCapturePresenter;
    private View noPermissionContainer;
    private View viewFinderContainer;
    private View viewFinder;

    /**
     * Kept so onBarcodeResult can post work to the UI thread through the root view.
     */
    View root;

    /**
     * Exposed on its own so callers can build the arguments Bundle without creating the fragment.
     */
    public static Bundle newArguments(boolean isOnboarding) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_ONBOARDING, isOnboarding);
        return bundle;
    }

    public static OnboardingBarcodeFragment newInstance(boolean isOnboarding) {
        Bundle bundle = newArguments(isOnboarding);
        OnboardingBarcodeFragment f = new OnboardingBarcodeFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOnboarding = getArguments().getBoolean(ARG_IS_ONBOARDING);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_onboarding_barcode, container, false);
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        // The third argument is !isOnboarding, so the action bar is set up differently for the
        // add-car flow than for onboarding.
        ToolbarUtils.setupActionBar((AppCompatActivity) getActivity(), toolbar, !isOnboarding, R.string.onboarding_barcode_title);

        root.findViewById(R.id.btn_manual_entry).setOnClickListener(this);
        root.findViewById(R.id.txt_help).setOnClickListener(this);

        // The presenter draws into the CameraSourcePreview from the layout and is limited to IMEI
        // barcodes. This fragment receives both its barcode results and its permission callbacks.
        barcodeCapturePresenter = new BarcodeCapturePresenter(getActivity(), (CameraSourcePreview) root.findViewById(R.id.preview), true, false, BarcodeCapturePresenter.BarcodeType.BARCODE_IMEI);
        barcodeCapturePresenter.setCallBack(this);
        barcodeCapturePresenter.setOnCameraPermissionListener(this);

        noPermissionContainer = root.findViewById(R.id.container_no_permission);
        // The no-permission panel is clickable as a whole. Tapping it asks for camera access
        // again; see onClick.
        noPermissionContainer.setOnClickListener(this);

        viewFinderContainer = root.findViewById(R.id.container_viewfinder);
        viewFinder = viewFinderContainer.findViewById(R.id.viewfinder);

        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The click listener is set on the close item's action view, so taps go to onClick rather
        // than onOptionsItemSelected.
        inflater.inflate(R.menu.menu_close, menu);
        View actionView = menu.findItem(R.id.close).getActionView();
        actionView.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        barcodeCapturePresenter.onResume();
        // Turns scanning back on each time the screen returns. This also clears a gate left closed
        // by a claim that was still running when the fragment paused.
        scanEnabled = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeCapturePresenter.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        barcodeCapturePresenter.onDestroy();
    }

    @Override
    public Screen getScreen() {
        return isOnboarding ? Screen.ONBOARDING_BARCODE : Screen.ADD_CAR_BARCODE;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container_no_permission:
                // forceRequest is used because the user already refused once; otherwise this panel
                // would not be visible.
                App.getPermissionManager().forceRequest(this, REQUEST_CODE_PERMISSION_CAMERA, Manifest.permission.CAMERA);
                break;
            case R.id.txt_help:
                trackEvent(isOnboarding ? Event.ONBOARDING_BARCODE_FIND_IMEI : Event.ADD_CAR_BARCODE_FIND_IMEI);
                getOnboardingActivity().onFindIMEI();
                break;
            case R.id.btn_manual_entry:
                trackEvent(isOnboarding ? Event.ONBOARDING_BARCODE_CLICK_MANUAL : Event.ADD_CAR_BARCODE_CLICK_MANUAL);
                getOnboardingActivity().onManualEntry();
                break;
            case R.id.btn_close:
                trackEvent(isOnboarding ? Event.ONBOARDING_BARCODE_CLICK_CLOSE : Event.ADD_CAR_BARCODE_CLICK_CLOSE);
                getOnboardingActivity().onExit();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_CAMERA:
                // An empty grantResults array, which a cancelled request produces, is treated the
                // same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackEvent(Event.PERMISSION_CAMERA_TAP_YES);
                    onCameraPermissionGranted();
                } else {
                    trackEvent(Event.PERMISSION_CAMERA_TAP_NO);
                    onCameraPermissionDenied();
                }
                break;
            default:
                // Any other code is logged and passed to the parent class unchanged.
                Log.d(TAG, "Got unexpected permission result: " + requestCode);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onDialogCanceled() {
        // Called when the claiming, already-claimed or not-provisioned dialog is cancelled or
        // answered negatively. Clearing the viewfinder and reopening the gate lets the user scan
        // another code.
        super.onDialogCanceled();
        resetViewfinder();
        scanEnabled = true;
    }

    @Override
    protected void onClaimMojioSuccess(Mojio mojio, boolean mojioAlreadyClaimed) {
        Properties properties = new Properties();
        properties.put("barcode", mojio.getIMEI());
        trackEvent(isOnboarding ? Event.ONBOARDING_BARCODE_SCAN_SUCCESS : Event.ADD_CAR_BARCODE_SCAN_SUCCESS, properties);
        super.onClaimMojioSuccess(mojio, mojioAlreadyClaimed);
    }

    @Override
    protected void onAlreadyClaimedBySelf(String imei, boolean isOnboarding) {
        trackEvent(isOnboarding ? Event.ONBOARDING_BARCODE_DEVICE_PREREGISTERED_SELF : Event.ADD_CAR_BARCODE_DEVICE_PREREGISTERED_SELF);
        Properties properties = new Properties();
        properties.put("barcode", imei);
        trackEvent(isOnboarding ? Event.ONBOARDING_BARCODE_SCAN_FAILURE : Event.ADD_CAR_BARCODE_SCAN_FAILURE, properties);
        super.onAlreadyClaimedBySelf(imei, isOnboarding);
    }

    @Override
    protected void onAlreadyClaimedByOther(String imei, boolean isOnboarding) {
        trackEvent(isOnboarding ? Event.ONBOARDING_BARCODE_DEVICE_PREREGISTERED_OTHER : Event.ADD_CAR_BARCODE_DEVICE_PREREGISTERED_OTHER);
        Properties properties = new Properties();
        properties.put("barcode", imei);
        trackEvent(isOnboarding ? Event.ONBOARDING_BARCODE_SCAN_FAILURE : Event.ADD_CAR_BARCODE_SCAN_FAILURE, properties);
        super.onAlreadyClaimedByOther(imei, isOnboarding);
    }

    @Override
    public void onBarcodeResult(String barcode) {
        // The detector can report the same code many times. The flag is cleared before parsing, so
        // later callbacks are ignored unless parsing fails.
        if (scanEnabled) {
            scanEnabled = false;
            try {
                // parseIMEI throws ParseException for a code that isn't a valid IMEI. The catch
                // below reopens the gate, so the next detection is tried.
                final String imei = BarcodeUtils.parseIMEI(barcode);
                Log.d(TAG, "Found valid IMEI: " + imei);
                // Posting to the root view runs the viewfinder change and the claim, which shows a
                // dialog, on the UI thread that owns these views.
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        // Marks the viewfinder as activated while the claim runs. resetViewfinder
                        // clears this mark when the user can scan again.
                        viewFinder.setActivated(true);
                        claimMojio(imei, isOnboarding);
                    }
                });
            } catch (ParseException e) {
                Log.e(TAG, "Parsed " + barcode + " barcode not a valid IMEI ", e);
                scanEnabled = true;
            }
        }
    }

    @Override
    public void onCameraPermissionDenied() {
        // The panel is only shown while the fragment is resumed, so a denial reported after
        // pausing does not change the view.
        if (isResumed()) {
            noPermissionContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCameraPermissionGranted() {
        noPermissionContainer.setVisibility(View.GONE);

        // The viewfinder is left alone while a dialog is up, so an active claim keeps its
        // activated viewfinder. It is reset only when no dialog is found.
        if (getDialog() == null) {
            resetViewfinder();
        }
    }

    @Nullable
    private DialogFragment getDialog() {
        // Looks up dialogs by tag in a fixed order: the progress dialog, then the already-claimed
        // tag, then the network-error tag. It returns the first one found, or null if none of the
        // three is showing.
        DialogFragment dialog = getDialogHelper().getDialog(ProgressDialogFragment.TAG);
        if (dialog == null) {
            dialog = getDialogHelper().getDialog(OnboardingAlreadyClaimedDialogFragment.TAG);
            dialog = dialog != null ? dialog : getDialogHelper().getDialog(TAG_NETWORK_ERROR_DIALOG);
        }
        return dialog;
    }

    private void resetViewfinder() {
        // Clears the activated mark set on a valid scan. It then brings the viewfinder container
        // back above the camera preview and redraws it.
        viewFinder.setActivated(false);
        viewFinderContainer.bringToFront();
        viewFinderContainer.invalidate();
    }
}
