/*
 * Shows one parking reservation and runs its follow-up actions: navigating to the lot, opening a
 * gate, viewing a pass, cancelling, changing and extending. The reservation is looked up in three
 * steps: the stored past record, then the stored upcoming record, then the server. Each step that
 * finds it ends in onParkingReservationLoaded, which fills both presenters and the
 * parkingReservation field that the actions read. Change and extend run through a picker helper,
 * then a lot search, then a payment or change-list activity whose result brings back a new
 * reservation id. Dialogs, settings screens and those activities report back through
 * onActivityResult, keyed by the REQUEST_CODE constants, and onResume re-binds pending dialogs;
 * network callbacks reach the fragment only through weak references.
 */
package io.moj.mobile.android.motion.ui.parking.reservation;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.model.response.DataResponse;
import io.moj.java.sdk.utils.TimeUtils;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.EmptyCallback;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.model.parking.ParkingPop;
import io.moj.mobile.android.motion.data.model.parking.ParkingReservation;
import io.moj.mobile.android.motion.data.model.parking.PastParkingReservation;
import io.moj.mobile.android.motion.data.model.parking.UpcomingParkingReservation;
import io.moj.mobile.android.motion.helper.DateTimePickerHelper;
import io.moj.mobile.android.motion.helper.DateTimeRangePickerHelper;
import io.moj.mobile.android.motion.ui.FullScreenWebViewActivity;
import io.moj.mobile.android.motion.ui.parking.details.ParkingDetailActivity;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.util.DeviceUtils;
import io.moj.mobile.android.motion.util.MapUtils;
import io.moj.mobile.android.motion.util.ParkingUtils;
import io.moj.mobile.android.motion.util.PermissionUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for the navigation button and for the pass presenter's gate, pass,
 * change, extend and cancel actions.
 */
public class ParkingReservationFragment extends BaseParkingReservationFragment implements View.OnClickListener,
        ParkingPassPresenter.OnClickListener {

    // Location
    private static final String TAG_LOCATIONS_DISABLED_DIALOG = "TAG_LOCATIONS_DISABLED_DIALOG";
    private static final String TAG_LOCATIONS_PERMISSIONS_DISABLED_DIALOG = "TAG_LOCATIONS_PERMISSIONS_DISABLED_DIALOG";

    // Cancel reservation
    private static final String TAG_CONFIRM_CANCELLATION_DIALOG = "TAG_CONFIRM_CANCELLATION_DIALOG";
    private static final String TAG_RESERVATION_CANCELLED_DIALOG = "TAG_RESERVATION_CANCELLED_DIALOG";

    // Change/extend reservation
    private static final String TAG_RESERVATION_EXTENDED_NOT_AVAILABLE_DIALOG = "TAG_RESERVATION_EXTENDED_NOT_AVAILABLE_DIALOG";
    private static final String TAG_RESERVATION_CHANGE_NOT_AVAILABLE_DIALOG = "TAG_RESERVATION_CHANGE_NOT_AVAILABLE_DIALOG";
    private static final String TAG_RESERVATION_NOT_CHANGED_DIALOG = "TAG_RESERVATION_NOT_CHANGED_DIALOG";

    // Open gate
    private static final String TAG_GATE_OPEN_DIALOG = "TAG_GATE_OPEN_DIALOG";

    // Cancel change/extend
    private static final String TAG_RESERVATION_EXTENSION_CANCELLED_DIALOG = "TAG_RESERVATION_EXTENSION_CANCELLED_DIALOG";
    private static final String TAG_RESERVATION_CHANGE_CANCELLED_DIALOG= "TAG_RESERVATION_CHANGE_CANCELLED_DIALOG";

    /**
     * Request codes, all distinct from 0 to 11, tell onActivityResult which dialog or started
     * activity a result belongs to. Every result, whatever its code, is also forwarded to both
     * picker helpers.
     */
    public static final int REQUEST_CODE_LOCATION_DISABLED = 0;
    public static final int REQUEST_CODE_REQUEST_PERMISSIONS = 1;
    public static final int REQUEST_CODE_LOCATION_PERMISSION_DISABLED = 2;
    public static final int REQUEST_CODE_CONFIRM_CANCELLATION = 3;
    public static final int REQUEST_CODE_RESERVATION_CANCELLED = 4;
    public static final int REQUEST_CODE_RESERVATION_CHANGED = 5;
    public static final int REQUEST_CODE_RESERVATION_EXTENDED = 6;
    public static final int REQUEST_CODE_RESERVATION_EXTEND_NOT_AVAILABLE = 7;
    public static final int REQUEST_CODE_RESERVATION_NOT_CHANGED = 8;
    public static final int REQUEST_CODE_RESERVATION_CHANGE_NOT_AVAILABLE = 9;

    public static final int REQUEST_CODE_RESERVATION_EXTENSION_CANCELLED = 10;
    public static final int REQUEST_CODE_RESERVATION_CHANGE_CANCELLED = 11;

    /**
     * Argument keys. BUNDLE_KEY_RESERVATION_ID is also the extra read from the result of a change
     * or extension screen.
     */
    private static final String BUNDLE_KEY_RESERVATION_ID = "BUNDLE_KEY_RESERVATION_ID";
    private static final String BUNDLE_KEY_ORIGINAL_START_TIMESTAMP =  "BUNDLE_KEY_ORIGINAL_START_TIMESTAMP";
    private static final String BUNDLE_KEY_ORIGINAL_END_TIMESTAMP = "BUNDLE_KEY_ORIGINAL_END_TIMESTAMP";

    /**
     * Saved-state keys for the three permission-flow flags, written in onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String EXTRA_UPDATING_LOCATION_PERMISSION = "EXTRA_UPDATING_LOCATION_PERMISSION";
    private static final String EXTRA_REQUESTING_PERMISSION = "EXTRA_REQUESTING_PERMISSION";
    private static final String EXTRA_UPDATING_PERMISSION = "EXTRA_UPDATING_PERMISSION";

    /**
     * The past lookup uses id 1 and the upcoming lookup uses id 0, so both loaders can live in
     * this fragment's loader manager at once.
     */
    private static final int LOADER_ID_UPCOMING_RESERVATION = 0;
    private static final int LOADER_ID_PAST_RESERVATION = LOADER_ID_UPCOMING_RESERVATION + 1;

    /**
     * Scales the default search-radius resource before it is converted to kilometres in
     * onDateTimeRangeSelected.
     */
    private static final int SEARCH_RADIUS_MULTIPLIER = 10;

    /**
     * Starts from the arguments and is replaced by the id returned after a successful change or
     * extension.
     */
    private String reservationId;
    /**
     * Read from the arguments with a default of 0 and passed only to ParkingPassPresenter.
     */
    private long originalStartTimestamp;
    private long originalEndTimestamp;

    /**
     * Null until one of the load paths finishes. Change, extend, cancel and navigation all read
     * it, so they depend on a load having completed.
     */
    private ParkingReservation parkingReservation;
    private ParkingReservationInfoPresenter reservationInfoPresenter;
    private ParkingPassPresenter parkingPassPresenter;

    /**
     * Created in onCreateView, registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver timeTickBroadcastReceiver;

    /**
     * Set when the location-settings screen is opened; the next onResume consumes it and tries
     * navigation again.
     */
    private boolean isUpdatingLocationPermission;
    /**
     * Set when the app-settings screen is opened from the permission dialog; the next onResume
     * consumes it.
     */
    private boolean isUpdatingAppPermission;
    /**
     * Set just before the system permission prompt; the next onResume consumes it, and it takes
     * precedence over isUpdatingAppPermission.
     */
    private boolean isRequestingLocationPermission;

    /**
     * Extend uses this end-only picker, and change uses the range picker below.
     */
    private DateTimePickerHelper dateEndPickerHelper;
    private DateTimeRangePickerHelper dateRangePickerHelper;

    /**
     * Uses the same keys that onCreate reads back. The reservation id is required; the two
     * timestamps only feed the pass presenter.
     */
    public static Bundle newArguments(@NonNull String reservationId, long originalStartTimestamp, long
            originalEndTimestamp) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_RESERVATION_ID, reservationId);
        bundle.putLong(BUNDLE_KEY_ORIGINAL_START_TIMESTAMP, originalStartTimestamp);
        bundle.putLong(BUNDLE_KEY_ORIGINAL_END_TIMESTAMP, originalEndTimestamp);
        return bundle;
    }

    public static ParkingReservationFragment newInstance(@NonNull String reservationId, long originalStartTimestamp,
                                                         long originalEndTimestamp) {
        ParkingReservationFragment fragment = new ParkingReservationFragment();
        fragment.setArguments(newArguments(reservationId, originalStartTimestamp, originalEndTimestamp));
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() has to be non-null here, so the fragment must be built with newInstance
        // or with a bundle from newArguments.
        reservationId = getArguments().getString(BUNDLE_KEY_RESERVATION_ID);
        originalStartTimestamp = getArguments().getLong(BUNDLE_KEY_ORIGINAL_START_TIMESTAMP, 0);
        originalEndTimestamp = getArguments().getLong(BUNDLE_KEY_ORIGINAL_END_TIMESTAMP, 0);

        // Only the permission-flow flags are restored. The reservation itself is found again by
        // the loaders started in onActivityCreated.
        if (savedInstanceState != null) {
            isUpdatingLocationPermission = savedInstanceState.getBoolean(EXTRA_UPDATING_LOCATION_PERMISSION, false);
            isUpdatingAppPermission = savedInstanceState.getBoolean(EXTRA_UPDATING_PERMISSION, false);
            isRequestingLocationPermission = savedInstanceState.getBoolean(EXTRA_REQUESTING_PERMISSION, false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_parking_reservation, container, false);

        reservationInfoPresenter = new ParkingReservationInfoPresenter(root);
        // The pass presenter gets the timestamps from the arguments, not those of the reservation
        // that loads later; its listener is this fragment.
        parkingPassPresenter = new ParkingPassPresenter(root, originalStartTimestamp, originalEndTimestamp);
        parkingPassPresenter.setListener(this);

        // Refreshes the change and cancel buttons once a minute, so they can change state as time
        // passes while the screen stays open.
        timeTickBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(intent.getAction(), Intent.ACTION_TIME_TICK)) {
                    parkingPassPresenter.refreshChangeCancelButtons();
                }
            }
        };

        // Each helper gets its own DateTimeRangeSelectedListener: false with
        // REQUEST_CODE_RESERVATION_CHANGED for change, true with REQUEST_CODE_RESERVATION_EXTENDED
        // for extend.
        dateRangePickerHelper = new DateTimeRangePickerHelper(getFragmentManager(), this);
        dateRangePickerHelper.setListener(new DateTimeRangeSelectedListener(false,
                REQUEST_CODE_RESERVATION_CHANGED));

        dateEndPickerHelper = new DateTimePickerHelper(getFragmentManager(), this);
        dateEndPickerHelper.setListener(new DateTimeRangeSelectedListener(true,
                REQUEST_CODE_RESERVATION_EXTENDED));

        root.findViewById(R.id.start_navigation).setOnClickListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ParkingReservationActivity parkingActivity = getParkingReservationActivity();
        if (parkingActivity != null) {
            parkingActivity.setScreenTitle(R.string.reservation_title);
        }

        // Only the past-reservation loader starts here. The upcoming loader and the server call
        // follow only when the earlier step finds nothing.
        getLoaderManager().initLoader(LOADER_ID_PAST_RESERVATION, null, pastParkingReservationLoaderCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update pending dialogs, if still open
        Fragment locationsDialog = getFragmentManager().findFragmentByTag(TAG_LOCATIONS_DISABLED_DIALOG);
        // The location dialog is re-bound only when it is resumed; the other dialogs below are
        // re-bound whenever they exist.
        if (locationsDialog != null && locationsDialog.isResumed()) {
            locationsDialog.setTargetFragment(this, REQUEST_CODE_LOCATION_DISABLED);
        }

        // Just returned from the location settings screen. Start navigation if a location is now available
        if (isUpdatingLocationPermission) {
            isUpdatingLocationPermission = false;
            // Navigation starts only if a last location is now known; otherwise nothing happens
            // until the user taps the button again.
            Location lastKnownLocation = App.getGoogleApiClientHelper().getLastUserLocation();
            if (lastKnownLocation != null) {
                startNavigateGoogleMap(lastKnownLocation);
            }
        }

        // This branch handles the first resume after requestLocationPermissions set the flag. If
        // the permission is now held but location services are off, the location dialog is shown;
        // navigation itself is not started here.
        if (isRequestingLocationPermission) {
            isRequestingLocationPermission = false;
            if (PermissionUtils.hasLocationPermissions(getContext())) {
                if (!DeviceUtils.isLocationEnabled(getContext())) {
                    showLocationDisabledDialog();
                }
            }
        } else if (isUpdatingAppPermission) {
            // Back from app settings: the explanation dialog that sent the user there is closed,
            // then the same location-services check as above runs.
            isUpdatingAppPermission = false;

            // Dismiss the permission denied dialog
            AlertDialogFragment alertDialog = (AlertDialogFragment) getFragmentManager().findFragmentByTag
                    (TAG_LOCATIONS_PERMISSIONS_DISABLED_DIALOG);
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            if (PermissionUtils.hasLocationPermissions(getContext())) {
                if (!DeviceUtils.isLocationEnabled(getContext())) {
                    showLocationDisabledDialog();
                }
            }
        }

        // Dialogs the fragment manager restored after recreation still point at the old fragment,
        // so each one is pointed at this instance with its matching code. Their button results
        // then reach this onActivityResult.
        Fragment dialog = getFragmentManager().findFragmentByTag(TAG_CONFIRM_CANCELLATION_DIALOG);
        if (dialog != null) {
            dialog.setTargetFragment(this, REQUEST_CODE_CONFIRM_CANCELLATION);
        }

        dialog = getFragmentManager().findFragmentByTag(TAG_RESERVATION_CANCELLED_DIALOG);
        if (dialog != null) {
            dialog.setTargetFragment(this, REQUEST_CODE_RESERVATION_CANCELLED);
        }

        dialog = getFragmentManager().findFragmentByTag(TAG_RESERVATION_EXTENDED_NOT_AVAILABLE_DIALOG);
        if (dialog != null) {
            dialog.setTargetFragment(this, REQUEST_CODE_RESERVATION_EXTEND_NOT_AVAILABLE);
        }

        dialog = getFragmentManager().findFragmentByTag(TAG_RESERVATION_CHANGE_NOT_AVAILABLE_DIALOG);
        if (dialog != null) {
            dialog.setTargetFragment(this, REQUEST_CODE_RESERVATION_CHANGE_NOT_AVAILABLE);
        }

        dialog = getFragmentManager().findFragmentByTag(TAG_RESERVATION_NOT_CHANGED_DIALOG);
        if (dialog != null) {
            dialog.setTargetFragment(this, REQUEST_CODE_RESERVATION_NOT_CHANGED);
        }

        dialog = getFragmentManager().findFragmentByTag(TAG_RESERVATION_EXTENSION_CANCELLED_DIALOG);
        if (dialog != null) {
            dialog.setTargetFragment(this, REQUEST_CODE_RESERVATION_EXTENSION_CANCELLED);
        }

        dialog = getFragmentManager().findFragmentByTag(TAG_RESERVATION_CHANGE_CANCELLED_DIALOG);
        if (dialog != null) {
            dialog.setTargetFragment(this, REQUEST_CODE_RESERVATION_CHANGE_CANCELLED);
        }

        // Both picker helpers need this instance on every resume, so they can rebuild their own
        // dialog wiring after recreation.
        dateRangePickerHelper.onResume(this);
        dateEndPickerHelper.onResume(this);

        // ACTION_TIME_TICK reaches only receivers registered in code, about once a minute. Pairing
        // this call with onPause keeps the refresh limited to the time the screen is resumed.
        getContext().registerReceiver(timeTickBroadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Has to mirror the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getContext().unregisterReceiver(timeTickBroadcastReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK and RESULT_CANCELED are acted on; any other result code just falls
        // through to the helper forwarding at the end.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_LOCATION_DISABLED: { // Dialog - Location disabled, go to settings
                    // The flag makes the next onResume try navigation with whatever location is
                    // known once the user returns from the system location settings.
                    isUpdatingLocationPermission = true;
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
                break;
                case REQUEST_CODE_LOCATION_PERMISSION_DISABLED: { // Dialog - Location permission disabled
                    // The flag makes the next onResume close the explanation dialog and check
                    // location services again.
                    isUpdatingAppPermission = true;
                    startActivity(PermissionUtils.getAppSettingsIntent(getContext()));
                }
                break;
                case REQUEST_CODE_CONFIRM_CANCELLATION: {
                    // Cancelling needs a loaded reservation, so a confirmation that arrives before
                    // loading does nothing. The progress dialog stays up until
                    // DeleteParkingReservationCallback handles the reply.
                    if (parkingReservation != null) {
                        getDialogHelper().showProgress(R.string.reservation_cancelling_reservation);
                        App.getMojioClient().parking().deleteReservation(parkingReservation.getId())
                                .enqueue(new DeleteParkingReservationCallback(this));
                    }
                }
                break;
                case REQUEST_CODE_RESERVATION_CANCELLED: // Kill activity to go back.
                // A positive answer on the change-unavailable dialog, whose button offers a new
                // reservation, also closes this screen.
                case REQUEST_CODE_RESERVATION_CHANGE_NOT_AVAILABLE:
                    getActivity().finish();
                    break;
                case REQUEST_CODE_RESERVATION_CHANGED:
                case REQUEST_CODE_RESERVATION_EXTENDED: {
                    // The payment or change-list activity returns the id of the reservation that
                    // resulted. That id replaces reservationId and the reservation is fetched
                    // fresh from the server; with no id the screen closes.
                    reservationId = data.getStringExtra(BUNDLE_KEY_RESERVATION_ID);
                    if (reservationId != null) {
                        App.getMojioClient().parking().getUpcomingParkingReservation(reservationId)
                                .enqueue(new GetUpcomingParkingReservationCallback(this));
                    } else {
                        getActivity().finish();
                    }
                }
                default:
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            showAlertDialog(requestCode);
        }

        // Both helpers receive every result and code, whatever the switch above did with it.
        dateRangePickerHelper.onActivityResult(requestCode, resultCode, data);
        dateEndPickerHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a settings or permission round trip that recreates the fragment still gets
        // its follow-up in onResume.
        outState.putBoolean(EXTRA_UPDATING_LOCATION_PERMISSION, isUpdatingLocationPermission);
        outState.putBoolean(EXTRA_REQUESTING_PERMISSION, isRequestingLocationPermission);
        outState.putBoolean(EXTRA_UPDATING_PERMISSION, isUpdatingAppPermission);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_navigation:
                onStartNavigationClicked();
                break;
            default:
        }
    }

    @Override
    public Screen getScreen() {
        return null;
    }

    @Override
    public void onOpenGateClicked(String gateId) {
        // The progress dialog is dismissed by showGateOpenSuccessDialog or
        // showGateOpenFailureDialog. OpenGateCallback calls one of them for every outcome while
        // the fragment is still reachable.
        getDialogHelper().showProgress(R.string.reservation_open_gate_progress);
        App.getMojioClient().openGate().withElectricimpGateid(gateId).enqueue(new OpenGateCallback(this));
    }

    @Override
    public void onViewParkingPassClicked(String passUrl) {
        // Started with startActivity, not startActivityForResult, so no result comes back to this
        // fragment.
        getContext().startActivity(FullScreenWebViewActivity.newIntent(getContext(), passUrl, null));
    }

    @Override
    public void onChangeReservationClicked() {
        // Requires a loaded reservation. The picker starts from the current window: a 10:00–12:00
        // booking gives its start and a duration of 7,200,000 ms.
        long startTimestampInMillis = parkingReservation.getStartTimestamp();
        long durationInMillis = parkingReservation.getEndTimestamp() - parkingReservation.getStartTimestamp();

        dateRangePickerHelper.requestDateTimeRange(startTimestampInMillis, durationInMillis);
    }

    @Override
    public void onExtendReservationClicked() {
        // An extension starts at the current end, so only a new end is picked. The proposed
        // duration is the parking_default_duration resource, passed as milliseconds.
        long startTimestampInMillis = parkingReservation.getEndTimestamp();
        long durationInMillis = getContext().getResources().getInteger(R.integer.parking_default_duration);

        dateEndPickerHelper.requestDateTimeEnd(startTimestampInMillis, durationInMillis);
    }

    @Override
    public void onCancelReservationClicked() {
        // Only shows the confirmation dialog; the delete request is sent from onActivityResult
        // after a positive answer.
        showAlertDialog(REQUEST_CODE_CONFIRM_CANCELLATION);
    }

    /**
     * Delivers a lot search started by DateTimeRangeSelectedListener. It is static and holds the
     * fragment weakly, so an in-flight call does not keep a destroyed fragment alive.
     * extendReservation and requestCode are passed back unchanged to onParkingLocationsFound.
     */
    private static class GetParkingPopsCallback implements Callback<DataResponse<ParkingPop>> {
        private WeakReference<ParkingReservationFragment> parentRef;
        private boolean extendReservation;
        private int requestCode;

        GetParkingPopsCallback(ParkingReservationFragment parent, boolean extendReservation, int requestCode) {
            this.parentRef = new WeakReference<>(parent);
            this.extendReservation = extendReservation;
            this.requestCode = requestCode;
        }

        @Override
        public void onResponse(Call<DataResponse<ParkingPop>> call, Response<DataResponse<ParkingPop>> response) {
            ParkingReservationFragment parent = parentRef.get();
            // Results are dropped unless the fragment is still resumed, since they start a new
            // activity or show dialogs; a dropped one closes the progress dialog, so change or
            // extend can be asked again. onFailure reports errors whenever the fragment is still
            // reachable.
            if (parent != null && !parent.isResumed()) {
                parent.getDialogHelper().dismissProgress();
            } else if (parent != null) {
                // An unsuccessful reply, or one with no body, counts as a failed search and is
                // shown as a modal error.
                if (response.isSuccessful() && response.body() != null) {
                    parent.onParkingLocationsFound(response.body().getData(), extendReservation, requestCode);
                } else {
                    parent.onParkingLocationsSearchFailure();
                }
            }
        }

        @Override
        public void onFailure(Call<DataResponse<ParkingPop>> call, Throwable t) {
            ParkingReservationFragment parent = parentRef.get();
            if (parent != null) {
                parent.onNetworkError(t);
            }
        }
    }

    /**
     * Handles the delete request. On success the stored upcoming list is refreshed in the
     * background and the cancelled dialog appears; confirming that dialog finishes the activity
     * through onActivityResult.
     */
    private static class DeleteParkingReservationCallback implements Callback<Void> {
        private WeakReference<ParkingReservationFragment> parentRef;

        DeleteParkingReservationCallback(ParkingReservationFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            ParkingReservationFragment parent = parentRef.get();
            if (parent != null) {
                if (response.isSuccessful()) {
                    parent.getDialogHelper().dismissProgress();
                    parent.refreshUpcomingReservations();
                    parent.showAlertDialog(REQUEST_CODE_RESERVATION_CANCELLED);
                } else {
                    // On an HTTP error the status code goes to the dialog helper; on a transport
                    // failure below, the flag says whether it was a timeout.
                    parent.getDialogHelper().showError(false, response.code());
                }
            }
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            ParkingReservationFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Used both for the server load when neither stored record exists and for the reload after a
     * change or extension returns a new id.
     */
    private static class GetUpcomingParkingReservationCallback implements Callback<UpcomingParkingReservation> {
        private WeakReference<ParkingReservationFragment> parentRef;

        GetUpcomingParkingReservationCallback(ParkingReservationFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<UpcomingParkingReservation> call, Response<UpcomingParkingReservation> response) {
            ParkingReservationFragment parent = parentRef.get();
            if (parent != null) {
                if (!response.isSuccessful()) {
                    parent.getDialogHelper().showError(false, response.code());
                } else {
                    // The body is handed on as is, so this call becomes the new source for both
                    // presenters and for parkingReservation.
                    parent.onParkingReservationLoaded(response.body());
                }

                // Runs after errors as well as after successes.
                parent.reservationInfoPresenter.scrollToTop();
            }
        }

        @Override
        public void onFailure(Call<UpcomingParkingReservation> call, Throwable t) {
            ParkingReservationFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Reports the gate request. The gate counts as opened only when the HTTP call succeeds and the
     * body text matches RESPONSE_SUCCESS exactly, case included.
     */
    private static class OpenGateCallback implements Callback<ResponseBody> {

        private static final String RESPONSE_SUCCESS = "Success";

        private WeakReference<ParkingReservationFragment> parentRef;

        OpenGateCallback(ParkingReservationFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            ParkingReservationFragment parent = parentRef.get();
            if (parent != null) {
                try {
                    // string() reads the whole body; an unsuccessful reply or any other text shows
                    // the failure dialog.
                    if (response.isSuccessful() && TextUtils.equals(RESPONSE_SUCCESS, response.body().string())) {
                        parent.showGateOpenSuccessDialog();
                    } else {
                        parent.showGateOpenFailureDialog();
                    }
                } catch (IOException e) {
                    // An IOException while reading the body is treated like a transport failure,
                    // which also shows the failure dialog.
                    onFailure(call, e);
                }
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            ParkingReservationFragment parent = parentRef.get();
            if (parent != null) {
                parent.showGateOpenFailureDialog();
            }
        }
    }

    /**
     * Second step of the local lookup, started only when no stored past reservation matches.
     * reservationId is read when the loader is created, so it holds the value set in onCreate.
     */
    private LoaderManager.LoaderCallbacks<UpcomingParkingReservation> upcomingParkingReservationLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<UpcomingParkingReservation>() {
                @Override
                public Loader<UpcomingParkingReservation> onCreateLoader(int id, Bundle args) {
                    return new EntityLoader<>(getContext(), UpcomingParkingReservation.class, reservationId);
                }

                @Override
                public void onLoadFinished(Loader<UpcomingParkingReservation> loader, UpcomingParkingReservation data) {
                    if (data != null) {
                        onParkingReservationLoaded(data);
                        // A stored record shows at once with no server call; the view scrolls back
                        // to the top, the same as after a server load.
                        reservationInfoPresenter.scrollToTop();
                    } else { // need to load from server
                        loadReservationFromServer();
                    }
                }

                @Override
                public void onLoaderReset(Loader<UpcomingParkingReservation> loader) {
                    // Do nothing.
                }
            };

    /**
     * First step of the local lookup, started in onActivityCreated. Both loader callbacks are
     * field initializers, but they call getContext() only when a loader is created, after the
     * fragment is attached.
     */
    private LoaderManager.LoaderCallbacks<PastParkingReservation> pastParkingReservationLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<PastParkingReservation>() {
        @Override
        public Loader<PastParkingReservation> onCreateLoader(int id, Bundle args) {
            return new EntityLoader<>(getContext(), PastParkingReservation.class, reservationId);
        }

                @Override
                public void onLoadFinished(Loader<PastParkingReservation> loader, PastParkingReservation data) {
                    if (data != null) {
                        onParkingReservationLoaded(data);
                        reservationInfoPresenter.scrollToTop();
                    } else {
                        // Not found among past reservations, so the upcoming record is tried under
                        // its own loader id.
                        getLoaderManager().initLoader(LOADER_ID_UPCOMING_RESERVATION, null,
                                upcomingParkingReservationLoaderCallbacks);
                    }
                }

        @Override
        public void onLoaderReset(Loader<PastParkingReservation> loader) {
            // Do nothing.
        }
    };

    /**
     * With extendReservation, only the reservation's own location counts, and its availability
     * start is moved to the current end. In change mode, a missing match falls back to the whole
     * result list, at the times the search used. An empty list shows the change-unavailable dialog.
     */
    private void onParkingLocationsFound(List<ParkingPop> parkingPops, boolean extendReservation, int requestCode) {
        // The progress dialog opened by DateTimeRangeSelectedListener closes before any screen or
        // dialog opens.
        getDialogHelper().dismissProgress();

        for (ParkingPop parkingPop : parkingPops) {
            // A match means the reservation's own lot is free in the new window. Its pop goes to
            // the payment screen under requestCode, and that screen's OK result brings back the
            // new reservation id.
            if (parkingPop.getLocationId().equals(parkingReservation.getParkingLocationId())) {
                if (extendReservation) {
                    // The pop is changed in place before it goes into the intent, so the payment
                    // screen receives the adjusted start.
                    parkingPop.getAvailabilityDetails().setStartTime(TimeUtils.convertMillisToTimestamp(
                            parkingReservation.getEndTimestamp()));
                }
                startActivityForResult(ParkingDetailActivity.newIntentForPaymentScreen(getContext(), parkingPop,
                        parkingReservation, extendReservation), requestCode);
                return;
            }
        }

        if (extendReservation) {
            showAlertDialog(REQUEST_CODE_RESERVATION_EXTEND_NOT_AVAILABLE);
        } else {
            if (parkingPops.size() == 0) {
                showAlertDialog(REQUEST_CODE_RESERVATION_CHANGE_NOT_AVAILABLE);
            } else {
                // The change list is started under the same requestCode, so its result reaches the
                // same CHANGED branch in onActivityResult.
                startActivityForResult(ParkingChangeListFragment.newIntentForParkingChangeList(getContext(),
                        parkingPops, parkingReservation), requestCode);
            }
        }
    }

    /**
     * Shown for unsuccessful or body-less replies to the lot search, as a modal error from the
     * dialog helper.
     */
    private void onParkingLocationsSearchFailure() {
        getDialogHelper().showModalError(getString(R.string.dialog_title_network_error),
                getString(R.string.parking_search_failure), true);
    }

    /**
     * Reports only whether the failure was a SocketTimeoutException; the rest of the throwable is
     * not used.
     */
    private void onNetworkError(Throwable t) {
        getDialogHelper().showError(false, t instanceof SocketTimeoutException);
    }

    /**
     * Called when neither stored record exists for reservationId. The reply also scrolls the info
     * view to the top.
     */
    private void loadReservationFromServer() {
        App.getMojioClient().parking().getUpcomingParkingReservation(reservationId)
                .enqueue(new GetUpcomingParkingReservationCallback(this));
    }

    /**
     * Refresh run in the background after a cancellation: EmptyCallback ignores the reply, and the
     * DataPersistingCallback wrapper with withDelete(UpcomingParkingReservation.class) takes care
     * of the stored records. top(Integer.MAX_VALUE) asks for every upcoming reservation in one
     * page.
     */
    private void refreshUpcomingReservations() {
        Request<DataResponse<UpcomingParkingReservation>> requestUpcoming = new Request<>(
                App.getMojioClient().parking().getUpcomingParkingReservations(new Query().top(Integer.MAX_VALUE)))
                .withCallback(DataPersistingCallback.wrap(new EmptyCallback<DataResponse<UpcomingParkingReservation>>())
                        .withDelete(UpcomingParkingReservation.class));
        getRequestHelper().enqueue(requestUpcoming);
    }

    /**
     * Every load path ends here, whether from either loader or from a server callback. Later
     * actions read the field set here, so they depend on one of these loads having finished.
     */
    private void onParkingReservationLoaded(ParkingReservation parkingReservation) {
        this.parkingReservation = parkingReservation;

        reservationInfoPresenter.setParkingReservation(parkingReservation);
        parkingPassPresenter.setParkingReservation(parkingReservation);
    }

    /**
     * Both gate dialogs share TAG_GATE_OPEN_DIALOG and set no target fragment or request code,
     * unlike the other dialogs.
     */
    private void showGateOpenSuccessDialog() {
        getDialogHelper().dismissProgress();

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                getString(R.string.reservation_open_gate_open_success_title),
                getString(R.string.reservation_open_gate_open_success_body),
                getString(R.string.ok), null, null, true, null);
        dialog.show(getFragmentManager(), TAG_GATE_OPEN_DIALOG);
    }

    private void showGateOpenFailureDialog() {
        getDialogHelper().dismissProgress();

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                getString(R.string.reservation_open_gate_open_failure_title),
                getString(R.string.reservation_open_gate_open_failure_body),
                getString(R.string.ok), null, null, true, null);
        dialog.show(getFragmentManager(), TAG_GATE_OPEN_DIALOG);
    }

    /**
     * Order of checks when no location is known: if the permission is held, location services are
     * taken to be off; if it is denied with no rationale to show, the settings explanation
     * appears; otherwise the system prompt is requested.
     */
    private void onStartNavigationClicked() {
        Location lastKnownLocation = App.getGoogleApiClientHelper().getLastUserLocation();
        if (lastKnownLocation == null) {
            if (PermissionUtils.hasLocationPermissions(getContext())) {
                showLocationDisabledDialog();
            } else if (hasLocationPermissionsBeenDeniedForever()) {
                showPermissionExplanationDialog();
            } else {
                requestLocationPermissions();
            }
        } else {
            startNavigateGoogleMap(lastKnownLocation);
        }
    }

    /**
     * Needs parkingReservation loaded with a parking pop and its geolocation. The route runs from
     * the user's last location to the lot and is labelled with the lot name.
     */
    private void startNavigateGoogleMap(Location lastKnownLocation) {
        double sourceLat = lastKnownLocation.getLatitude();
        double sourceLng = lastKnownLocation.getLongitude();
        String sourceTag = getString(R.string.reservation_start_navigation_from_text);

        double destLat = parkingReservation.getParkingPop().getGeolocation().getLatitude();
        double destLng = parkingReservation.getParkingPop().getGeolocation().getLongitude();
        String destTag = parkingReservation.getParkingPop().getName();

        Intent intent = MapUtils.newGoogleMapsNavigationIntent(sourceLat, sourceLng, sourceTag, destLat, destLng,
                destTag);
        startActivity(intent);
    }

    /**
     * Maps a request code to the dialog that reports it. Codes not listed, such as
     * REQUEST_CODE_RESERVATION_EXTENSION_CANCELLED, REQUEST_CODE_RESERVATION_CHANGE_CANCELLED and
     * the permission codes, show nothing.
     */
    private void showAlertDialog(int requestCode) {
        switch (requestCode) {
            case REQUEST_CODE_LOCATION_DISABLED:
                showLocationDisabledDialog();
                break;
            case REQUEST_CODE_CONFIRM_CANCELLATION:
                showConfirmCancelReservationDialog();
                break;
            case REQUEST_CODE_RESERVATION_CANCELLED:
                showCancelReservationSuccessDialog();
                break;
            // A cancelled CHANGED or EXTENDED result means the payment or list screen was left
            // without booking, so a cancelled dialog for that mode is shown.
            case REQUEST_CODE_RESERVATION_CHANGED:
                showChangeCancelledDialog();
                break;
            case REQUEST_CODE_RESERVATION_EXTENDED:
                showExtensionCancelledDialog();
                break;
            case REQUEST_CODE_RESERVATION_EXTEND_NOT_AVAILABLE:
                showExtensionNotAvailableDialog();
                break;
            case REQUEST_CODE_RESERVATION_NOT_CHANGED:
                showReservationNotChangedDialog();
                break;
            case REQUEST_CODE_RESERVATION_CHANGE_NOT_AVAILABLE:
                showChangeReservationUnavailableDialog();
                break;
            default:
                break;
        }
    }

    /**
     * The target code ties the positive button to the settings branch in onActivityResult, and the
     * tag lets onResume find this dialog again.
     */
    private void showLocationDisabledDialog() {
        AlertDialogFragment dialog = AlertDialogFragment
                .newInstance(getString(R.string.reservation_navigation_location_disabled_title),
                        getString(R.string.reservation_navigation_location_disabled_message),
                        getString(R.string.reservation_navigation_location_disabled_go_to_settings),
                        null, getString(R.string.later), true,
                        Screen.RESERVATION_NAVIGATION_LOCATION_REQUIRED);
        dialog.setTargetFragment(this, REQUEST_CODE_LOCATION_DISABLED);
        dialog.show(getFragmentManager(), TAG_LOCATIONS_DISABLED_DIALOG);
    }

    /**
     * A positive answer reaches onActivityResult as REQUEST_CODE_CONFIRM_CANCELLATION and sends
     * the delete request.
     */
    private void showConfirmCancelReservationDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                getString(R.string.reservation_confirm_cancellation_dialog_title),
                getString(R.string.reservation_confirm_cancellation_dialog_body),
                getString(R.string.confirm),
                null, getString(R.string.cancel), true, null);
        dialog.setTargetFragment(this, REQUEST_CODE_CONFIRM_CANCELLATION);
        dialog.show(getFragmentManager(), TAG_CONFIRM_CANCELLATION_DIALOG);
    }

    /**
     * Its Done button returns REQUEST_CODE_RESERVATION_CANCELLED, which finishes the activity.
     */
    private void showCancelReservationSuccessDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                getString(R.string.reservation_cancel_reservation_dialog_title),
                getString(R.string.reservation_cancel_reservation_dialog_body),
                getString(R.string.done),
                null, null, true, null);
        dialog.setTargetFragment(this, REQUEST_CODE_RESERVATION_CANCELLED);
        dialog.show(getFragmentManager(), TAG_RESERVATION_CANCELLED_DIALOG);
    }

    /**
     * Shown when the picked window equals the current one. Its code has no OK branch in
     * onActivityResult.
     */
    private void showReservationNotChangedDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                getString(R.string.reservation_error_not_changed_title),
                getString(R.string.reservation_error_not_changed_start_end_time_body),
                getString(R.string.ok),
                null, null, true, null);
        dialog.setTargetFragment(this, REQUEST_CODE_RESERVATION_NOT_CHANGED);
        dialog.show(getFragmentManager(), TAG_RESERVATION_NOT_CHANGED_DIALOG);
    }

    /**
     * Shown when the extension search does not return the reservation's own lot. Its code has no
     * OK branch in onActivityResult.
     */
    public void showExtensionNotAvailableDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                getString(R.string.reservation_error_extend_not_available_title),
                getString(R.string.reservation_error_extend_or_change_not_available_body),
                getString(R.string.ok),
                null, null, true, null);
        dialog.setTargetFragment(this, REQUEST_CODE_RESERVATION_EXTEND_NOT_AVAILABLE);
        dialog.show(getFragmentManager(), TAG_RESERVATION_EXTENDED_NOT_AVAILABLE_DIALOG);
    }

    /**
     * Its positive button returns REQUEST_CODE_RESERVATION_CHANGE_NOT_AVAILABLE with OK, which
     * finishes the activity. It uses the same body text as the extension dialog.
     */
    private void showChangeReservationUnavailableDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                getString(R.string.reservation_error_unable_to_change_title),
                getString(R.string.reservation_error_extend_or_change_not_available_body),
                getString(R.string.reservation_error_new_reservation),
                null, getString(R.string.cancel), true, null);
        dialog.setTargetFragment(this, REQUEST_CODE_RESERVATION_CHANGE_NOT_AVAILABLE);
        dialog.show(getFragmentManager(), TAG_RESERVATION_CHANGE_NOT_AVAILABLE_DIALOG);
    }

    /**
     * Uses its own code, REQUEST_CODE_RESERVATION_EXTENSION_CANCELLED, which has no branch in
     * either onActivityResult or showAlertDialog.
     */
    private void showExtensionCancelledDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                getString(R.string.reservation_error_extend_canceled_title),
                getString(R.string.reservation_error_not_changed_body),
                getString(R.string.done),
                null, null, true, null);
        dialog.setTargetFragment(this, REQUEST_CODE_RESERVATION_EXTENSION_CANCELLED);
        dialog.show(getFragmentManager(), TAG_RESERVATION_EXTENSION_CANCELLED_DIALOG);
    }

    /**
     * Uses REQUEST_CODE_RESERVATION_CHANGE_CANCELLED, which likewise has no branch in
     * onActivityResult or showAlertDialog.
     */
    private void showChangeCancelledDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                getString(R.string.reservation_error_change_canceled_title),
                getString(R.string.reservation_error_not_changed_body),
                getString(R.string.done),
                null, null, true, null);
        dialog.setTargetFragment(this, REQUEST_CODE_RESERVATION_CHANGE_CANCELLED);
        dialog.show(getFragmentManager(), TAG_RESERVATION_CHANGE_CANCELLED_DIALOG);
    }

    /**
     * True only when neither location permission is held and the system offers no rationale for
     * fine or for coarse location.
     */
    private boolean hasLocationPermissionsBeenDeniedForever() {
        return !PermissionUtils.hasLocationPermissions(getContext()) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The flag is consumed in onResume. REQUEST_CODE_REQUEST_PERMISSIONS has no branch in
     * onActivityResult, since permission results are not delivered there.
     */
    private void requestLocationPermissions() {
        isRequestingLocationPermission = true;
        requestPermissions(PermissionUtils.LOCATION_PERMISSIONS, REQUEST_CODE_REQUEST_PERMISSIONS);
    }

    /**
     * Its positive button returns REQUEST_CODE_LOCATION_PERMISSION_DISABLED, which opens app
     * settings and sets isUpdatingAppPermission for the return.
     */
    private void showPermissionExplanationDialog() {
        AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(
                getString(R.string.reservation_navigation_location_permission_disabled_title),
                getString(R.string.reservation_navigation_location_permission_disabled_message),
                getString(R.string.reservation_navigation_location_permission_disabled_go_to_settings),
                null,
                getString(R.string.cancel),
                true, Screen.RESERVATION_NAVIGATION_LOCATION_PERMISSION);
        alertDialog.setTargetFragment(this, REQUEST_CODE_LOCATION_PERMISSION_DISABLED);
        alertDialog.show(getFragmentManager(), TAG_LOCATIONS_PERMISSIONS_DISABLED_DIALOG);
    }

    /**
     * Inner listener shared by both picker helpers. extendReservation and requestCode pick change
     * or extend behaviour and are passed on to the lot search and the screen it leads to.
     */
    private class DateTimeRangeSelectedListener implements DateTimeRangePickerHelper.OnDateTimeRangeSelectedListener {
        boolean extendReservation;
        int requestCode;

        DateTimeRangeSelectedListener(boolean extendReservation, int requestCode) {
            this.extendReservation = extendReservation;
            this.requestCode = requestCode;
        }

        @Override
        public void onDateTimeRangeSelected(long startTimestampInMillis, long durationInMillis) {
            // The multiplication happens in int before the division truncates: a resource value of
            // 500 gives 500 * 10 / 1000 = 5 km, and 750 gives 7 rather than 7.5.
            int radiusInKm = Math.round(getContext().getResources().getInteger(R.integer
                    .parking_default_search_radius) * SEARCH_RADIUS_MULTIPLIER / 1000);

            // The search is centred on the reserved lot's coordinates, not on the user's location.
            double lat = parkingReservation.getParkingPop().getGeolocation().getLatitude();
            double lng = parkingReservation.getParkingPop().getGeolocation().getLongitude();
            // Both ends of the search window come from the start as adjusted by
            // ParkingUtils.getSafeStartTime. An adjusted start S with 3,600,000 ms gives an end of
            // S plus one hour.
            long safeStartTime = ParkingUtils.getSafeStartTime(getContext(), startTimestampInMillis);
            String startTime = TimeUtils.convertMillisToTimestamp(safeStartTime);
            String endTime = TimeUtils.convertMillisToTimestamp(safeStartTime + durationInMillis);

            // An unchanged window skips the network: choosing 10:00 for two hours on a 10:00–12:00
            // reservation shows the not-changed dialog instead.
            if (safeStartTime == parkingReservation.getStartTimestamp() && safeStartTime + durationInMillis
                    == parkingReservation.getEndTimestamp()) {
                showAlertDialog(REQUEST_CODE_RESERVATION_NOT_CHANGED);
            } else {
                // This progress dialog stays up until GetParkingPopsCallback replies; that
                // callback dismisses it whether it acts on the result or drops it.
                getDialogHelper().showProgress(R.string.loading);

                int maxResults = getContext().getResources()
                        .getInteger(R.integer.parking_default_max_availability_results);
                App.getMojioClient().parking().getParkingPops(lat, lng, radiusInKm, startTime, endTime, maxResults)
                        .enqueue(new GetParkingPopsCallback(ParkingReservationFragment.this, extendReservation,
                                requestCode));
            }
        }

        @Override
        public DateTimeRangePickerHelper.StartDialogTitleProvider getStartTitleProvider() {
            // Only change mode supplies start titles; extend mode returns null here.
            return requestCode == REQUEST_CODE_RESERVATION_CHANGED ? new DateTimeRangePickerHelper.StartDialogTitleProvider() {
                @Override
                public int getStartDateTitleId() {
                    return R.string.parking_time_picker_changing_start_date_title;
                }

                @Override
                public int getStartTimeTitleId() {
                    return R.string.parking_time_picker_changing_start_time_title;
                }
            } : null;
        }

        @Override
        public DateTimeRangePickerHelper.EndDialogTitleProvider getEndTitleProvider() {
            // End titles depend on the mode: changing titles for REQUEST_CODE_RESERVATION_CHANGED,
            // and extension titles for any other code.
            return requestCode == REQUEST_CODE_RESERVATION_CHANGED ? new DateTimeRangePickerHelper.EndDialogTitleProvider() {
                @Override
                public int getEndDateTitleId() {
                    return R.string.parking_time_picker_changing_end_date_title;
                }

                @Override
                public int getEndTimeTitleId() {
                    return R.string.parking_time_picker_changing_end_time_title;
                }
            } : new DateTimeRangePickerHelper.EndDialogTitleProvider() {
                @Override
                public int getEndDateTitleId() {
                    return R.string.parking_time_picker_extension_end_date_title;
                }

                @Override
                public int getEndTimeTitleId() {
                    return R.string.parking_time_picker_extension_end_time_title;
                }
            };
        }
    }

}
