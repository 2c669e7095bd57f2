/*
 * Lets the user switch a device's Wi-Fi radio on or off and change its SSID or password, then
 * confirms that the server applied the change. Two loaders read the stored Mojio and then its
 * Vehicle to fill the presenter and the subtitle. Each user action builds a WifiRadio that holds
 * only the changed field and stores it as the retry state. The code first fetches the vehicle and
 * goes on only when VehicleState reports DRIVING. It then sends the update and either polls
 * getMojio until the field matches or checks it once. A failure alert's positive button replays
 * the stored update.
 */
package io.moj.mobile.android.motion.ui.settings.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.google.gson.JsonSyntaxException;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.java.sdk.model.response.TransactionResponse;
import io.moj.java.sdk.model.values.WifiRadio;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.model.ModelStateError;
import io.moj.mobile.android.motion.data.model.VehicleState;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment;
import io.moj.mobile.android.motion.util.MojioUtils;
import io.moj.mobile.android.motion.util.TimeUtils;
import io.moj.mobile.android.motion.util.UnexpectedServerErrorException;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives switch and row taps from SettingsWifiPresenter. It is also the click listener of the
 * failure alert, whose positive button retries the last update.
 */
public class SettingsWifiFragment extends SettingsFragment
        implements SettingsWifiPresenter.OnSettingsChangedListener, DialogInterface.OnClickListener {
    private static final String TAG = SettingsWifiFragment.class.getSimpleName();

    /**
     * Bundle keys that newArguments writes and onCreate reads back; both must use the same
     * constants.
     */
    private static final String ARG_MOJIO_ID = "ARG_MOJIO_ID";
    private static final String ARG_VEHICLE_ID = "ARG_VEHICLE_ID";

    /**
     * Loader ids must differ so that the Mojio and Vehicle loaders are kept apart by the
     * LoaderManager.
     */
    private static final int LOADER_ID_MOJIO = 0;
    private static final int LOADER_ID_VEHICLE = 1;

    /**
     * These codes do two jobs. SSID and PASSWORD are dialog target codes returned in
     * onActivityResult. All four travel with each request so the callbacks know which WifiRadio
     * field to compare and which analytics event to send. ON and OFF are never used as dialog
     * targets.
     */
    private static final int REQUEST_CODE_EDIT_SSID = 0;
    private static final int REQUEST_CODE_EDIT_PASSWORD = 1;
    private static final int REQUEST_CODE_EDIT_ON = 2;
    private static final int REQUEST_CODE_EDIT_OFF = 3;

    /**
     * Sent as the time-to-live of every WifiRadio update, 30 000 ms.
     */
    private static final Long UPDATE_TTL_MS = 30 * 1000L;
    /**
     * With a 5 000 ms interval and a 45 000 ms window, polling stops after at most about ten
     * fetches.
     */
    private static final int POLL_INTERVAL_MS = 5 * 1000;
    private static final int POLL_DURATION_MS = 45 * 1000;


    /**
     * SSID input is plain text; the password input adds the password variation so the typed text
     * is masked.
     */
    private static final int INPUT_TYPE_SSID = EditorInfo.TYPE_CLASS_TEXT;
    private static final int INPUT_TYPE_PASSWORD = EditorInfo.TYPE_CLASS_TEXT
            | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD;


    private String mojioId;
    private String vehicleId;
    private Mojio mojio;
    private SettingsWifiPresenter presenter;
    private Handler pollHandler;

    /**
     * Retry state, overwritten by every new switch or save action. onClick replays these three
     * values when the user taps retry on the failure alert.
     */
    private WifiRadio lastWifiRadioUpdate;
    private int lastWifiRadioUpdateMessageId;
    private int lastRequestCode;


    /**
     * Both ids are stored unchanged; onCreate reads them back without a null check, so these
     * arguments must be present.
     */
    public static Bundle newArguments(String mojioId, String vehicleId) {
        Bundle args = new Bundle();
        args.putString(ARG_MOJIO_ID, mojioId);
        args.putString(ARG_VEHICLE_ID, vehicleId);
        return args;
    }

    /**
     * Factory that attaches the arguments onCreate expects, so the fragment is built through here
     * and not with a bare constructor.
     */
    public static SettingsWifiFragment newInstance(String mojioId, String vehicleId) {
        SettingsWifiFragment fragment = new SettingsWifiFragment();
        Bundle args = newArguments(mojioId, vehicleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mojioId = getArguments().getString(ARG_MOJIO_ID);
        vehicleId = getArguments().getString(ARG_VEHICLE_ID);

        // Created in onCreate, so it posts to the thread that runs the fragment's lifecycle.
        // GetUpdatedMojioCallback uses it to delay each poll.
        pollHandler = new Handler();

        // Fetches the Mojio from the server as soon as the fragment is created. The loaders are
        // started later, in onActivityCreated.
        App.getMojioClient().rest()
                .getMojio(mojioId)
                .enqueue(new DataPersistingCallback<Mojio>());
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_settings_wifi, container, false);

        // A new presenter is bound to each inflated view, so presenter is only usable after
        // onCreateView.
        presenter = new SettingsWifiPresenter(root);
        presenter.setOnSettingsChangedListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The Mojio loader starts first. The vehicle loader starts alongside it but has no vehicle
        // id until the Mojio arrives, and onLoadFinished then restarts it.
        getLoaderManager().initLoader(LOADER_ID_MOJIO, null, mojioLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
    }


    @Override
    public int getTitleResId() {
        return R.string.settings_wifi_title;
    }

    @Override
    public Screen getScreen() {
        return Screen.SETTINGS_WIFI;
    }


    /**
     * Builds a radio that carries only the status: CONNECTED when the switch is on, DISCONNECTED
     * when off. The vehicle is then checked before anything is sent.
     */
    @Override
    public void onMasterSwitchChanged(Mojio mojio, boolean checked) {
        trackEvent(checked ? Event.SETTINGS_WIFI_CAR_TAP_ON : Event.SETTINGS_WIFI_CAR_TAP_OFF);

        WifiRadio wifiRadio = new WifiRadio();
        wifiRadio.setStatus(checked ? WifiRadio.Status.CONNECTED : WifiRadio.Status.DISCONNECTED);
        lastWifiRadioUpdate = wifiRadio;
        lastWifiRadioUpdateMessageId = R.string.settings_wifi_connection_progress_dialog_message;
        // ON or OFF later makes the callbacks compare status rather than SSID or password.
        lastRequestCode = checked ? REQUEST_CODE_EDIT_ON : REQUEST_CODE_EDIT_OFF;

        Call<Vehicle> call = App.getMojioClient().rest().getVehicle(vehicleId);
        Request<Vehicle> request = new Request<>(call)
                .withCallback(new GetVehicleCallback(this, wifiRadio, lastRequestCode))
                .withMessage(getString(R.string.settings_wifi_connection_progress_dialog_message));
        getRequestHelper().enqueue(request);
    }

    @Override
    public void onSSIDClicked(Mojio mojio) {
        trackEvent(Event.SETTINGS_WIFI_CAR_TAP_NAME);
        // Opens the edit dialog prefilled with the current SSID; the result returns to
        // onActivityResult with REQUEST_CODE_EDIT_SSID.
        showEditDialog(
                new EditTextDialogFragment.Builder(getContext())
                        .title(R.string.settings_wifi_ssid_dialog_title)
                        .text(MojioUtils.getWifiSSID(mojio))
                        .target(this, REQUEST_CODE_EDIT_SSID)
                        .inputType(INPUT_TYPE_SSID)
        );
    }

    @Override
    public void onPasswordClicked(Mojio mojio) {
        trackEvent(Event.SETTINGS_WIFI_CAR_TAP_PASSWORD);
        showEditDialog(
                new EditTextDialogFragment.Builder(getContext())
                        .title(R.string.settings_wifi_password_dialog_title)
                        .text(MojioUtils.getWifiPassword(mojio))
                        .target(this, REQUEST_CODE_EDIT_PASSWORD)
                        .inputType(INPUT_TYPE_PASSWORD)
        );
    }

    /**
     * autoDismiss(false) keeps the edit dialog open while the request runs. onError can then put a
     * field error on it, and onWifiUpdateSuccess closes it by tag.
     */
    private void showEditDialog(EditTextDialogFragment.Builder builder) {
        getDialogHelper().show(builder.autoDismiss(false)
                .positiveButton(R.string.save)
                .negativeButton(R.string.cancel)
                .build());
    }

    /**
     * Handles results from EditTextDialogFragment targets. The entered text arrives in the
     * "RESULT_TEXT" extra. A cancelled dialog only sends an analytics event.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_EDIT_SSID:
                if (resultCode == Activity.RESULT_OK) {
                    trackEvent(Event.SETTINGS_WIFI_CAR_SSID_TAP_SAVE);

                    WifiRadio wifiRadio = new WifiRadio();
                    String ssid = data.getStringExtra("RESULT_TEXT");
                    // The SSID is trimmed before sending, while the password below is sent as
                    // typed. The success check later compares this trimmed value with the server's
                    // value.
                    wifiRadio.setSSID(ssid == null ? null : ssid.trim());
                    lastWifiRadioUpdate = wifiRadio;
                    lastWifiRadioUpdateMessageId = R.string.settings_wifi_ssid_progress_dialog_message;
                    lastRequestCode = requestCode;

                    // Same path as the switch: check the vehicle state first, and only a DRIVING
                    // vehicle leads to the actual update.
                    Call<Vehicle> call = App.getMojioClient().rest().getVehicle(vehicleId);
                    Request<Vehicle> request = new Request<>(call)
                            .withCallback(new GetVehicleCallback(this, wifiRadio, requestCode))
                            .withMessage(getString(R.string.settings_wifi_ssid_progress_dialog_message));
                    getRequestHelper().enqueue(request);
                } else {
                    trackEvent(Event.SETTINGS_WIFI_CAR_SSID_TAP_CANCEL);
                }
                break;

            case REQUEST_CODE_EDIT_PASSWORD:
                if (resultCode == Activity.RESULT_OK) {
                    trackEvent(Event.SETTINGS_WIFI_CAR_PASSWORD_TAP_SAVE);

                    WifiRadio wifiRadio = new WifiRadio();
                    wifiRadio.setPassword(data.getStringExtra("RESULT_TEXT"));
                    lastWifiRadioUpdate = wifiRadio;
                    lastWifiRadioUpdateMessageId = R.string.settings_wifi_password_progress_dialog_message;
                    lastRequestCode = requestCode;

                    Call<Vehicle> call = App.getMojioClient().rest().getVehicle(vehicleId);
                    Request<Vehicle> request = new Request<>(call)
                            .withCallback(new GetVehicleCallback(this, wifiRadio, requestCode))
                            .withMessage(getString(R.string.settings_wifi_password_progress_dialog_message));
                    getRequestHelper().enqueue(request);
                } else {
                    trackEvent(Event.SETTINGS_WIFI_CAR_PASSWORD_TAP_CANCEL);
                }
                break;
        }
    }

    /**
     * Restarting the Mojio loader reloads the stored Mojio. Its onLoadFinished then resets the
     * presenter, undoing any shown but unsent change, and restarts the vehicle loader.
     */
    @Override
    public void onCancelRequest() {
        super.onCancelRequest();

        getLoaderManager().restartLoader(LOADER_ID_MOJIO, null, mojioLoaderCallbacks);
    }

    /**
     * Only the failure alert registers this listener. Positive means retry, which re-runs the
     * vehicle check with the stored radio, request code and progress message. The null check
     * covers a click before any update was attempted.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int button) {
        switch (button) {
            case DialogInterface.BUTTON_POSITIVE:
                if (lastWifiRadioUpdate != null) {
                    Call<Vehicle> call = App.getMojioClient().rest().getVehicle(vehicleId);
                    Request<Vehicle> request = new Request<>(call)
                            .withCallback(new GetVehicleCallback(this, lastWifiRadioUpdate, lastRequestCode))
                            .withMessage(getString(lastWifiRadioUpdateMessageId));
                    getRequestHelper().enqueue(request);
                }
                break;
        }
    }


    /**
     * Sets the TTL on the given radio object. It is the same instance held in lastWifiRadioUpdate,
     * so a retry resends it with the TTL already set. The radio is then sent to updateMojioWifi.
     */
    private void updateWifiRadio(WifiRadio wifiRadio, int requestCode) {
        wifiRadio.setTimeToLive(UPDATE_TTL_MS);
        Call<TransactionResponse> call = App.getMojioClient().rest().updateMojioWifi(mojioId, wifiRadio);
        Request<TransactionResponse> request = new Request<>(call)
                .withCallback(new UpdateWifiCallback(this, mojioId, requestCode, wifiRadio));
        getRequestHelper().enqueue(request);
    }

    /**
     * Resets the presenter to the last loaded Mojio, then tries to read a model-state error from
     * the error body. If one maps to a resource, it is shown on the open edit dialog. Otherwise,
     * including when the body is missing or unparsable, the generic failure alert is shown.
     */
    private void onError(Response response) {
        getDialogHelper().dismissProgress();
        presenter.setMojio(mojio);

        boolean error = false;
        try {
            ResponseBody errorBody = response.errorBody();
            // Throwing here sends a missing body down the same logged, non-fatal path as a read or
            // JSON error.
            if (errorBody == null) {
                throw new IOException("Response does not have an error body");
            }

            MessageResponse messageResponse =
                    App.getGson().fromJson(errorBody.string(), MessageResponse.class);
            ModelStateError modelStateError = messageResponse == null
                    ? null
                    : ModelStateError.fromModelState(messageResponse.getModelState());
            if (modelStateError != null) {
                error = true;
                getDialogHelper().setEditDialogError(modelStateError.getResId());
            }
        } catch (IOException | JsonSyntaxException e) {
            Log.e(TAG, "Error updating Mojio WiFi settings", e);
        }

        // A field error already shown on the edit dialog replaces the retry alert, so the user
        // never sees both.
        if (!error) {
            onWifiUpdateFailure();
        }
    }

    /**
     * Used when the update reply carries no transaction id. One fresh fetch is judged by
     * GetMojioCallback, which also sends the success or failure analytics.
     */
    private void onMojioUpdated(boolean success, int requestCode, WifiRadio requestedRadio) {
        Call<Mojio> call = App.getMojioClient().rest().getMojio(mojioId);
        Callback<Mojio> callback = DataPersistingCallback.wrap(new GetMojioCallback(this, success, requestCode, requestedRadio));
        call.enqueue(callback);
    }

    /**
     * Closes the progress indicator and the edit dialog left open by autoDismiss(false).
     */
    private void onWifiUpdateSuccess() {
        getDialogHelper().dismissProgress();
        getDialogHelper().dismiss(EditTextDialogFragment.TAG);
    }

    private void onWifiUpdateFailure() {
        getDialogHelper().dismissProgress();
        // Puts the presenter back to the last loaded Mojio, so a flipped switch shows the
        // unchanged stored state again.
        presenter.setMojio(mojio);

        Context context = getContext();
        // A null context means the fragment is detached; the alert is then skipped, but the
        // presenter has already been reset.
        if (context != null) {
            AlertDialogFragment alertFragment = new AlertDialogFragment.Builder(getContext())
                    .title(R.string.settings_wifi_failure_dialog_title)
                    .message(R.string.settings_wifi_failure_dialog_message)
                    .positiveButton(R.string.retry)
                    .negativeButton(R.string.cancel)
                    .build();
            alertFragment.setOnClickListener(this);
            getDialogHelper().show(alertFragment);
        }
    }


    private final LoaderManager.LoaderCallbacks<Mojio> mojioLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<Mojio>() {
        @Override
        public Loader<Mojio> onCreateLoader(int id, Bundle args) {
            // Loads the stored Mojio for the id taken from the arguments.
            return new EntityLoader<>(getContext(), Mojio.class, mojioId);
        }

        @Override
        public void onLoadFinished(Loader<Mojio> loader, Mojio data) {
            // Kept in the field so onError and onWifiUpdateFailure can restore the presenter to
            // this state later.
            mojio = data;
            presenter.setMojio(data);
            // Now that we have the mojio we can get the vehicle
            getLoaderManager().restartLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
        }

        @Override
        public void onLoaderReset(Loader<Mojio> loader) {}
    };

    private final LoaderManager.LoaderCallbacks<Vehicle> vehicleLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Vehicle>() {

                @Override
                public Loader<Vehicle> onCreateLoader(int id, Bundle args) {
                    // On the first start the Mojio is not loaded yet, so an empty id is used. The
                    // loader is restarted with the real vehicle id once the Mojio arrives.
                    String vehicleId = mojio == null ? null : mojio.getVehicleId();
                    if (vehicleId == null) {
                        vehicleId = "";
                    }

                    return new EntityLoader<>(getContext(), Vehicle.class, vehicleId);
                }

                @Override
                public void onLoadFinished(Loader<Vehicle> loader, Vehicle data) {
                    // With no vehicle loaded, the subtitle is set to null.
                    String subtitle = data == null
                            ? null
                            : VehicleUtils.getTitleName(getContext(), data, false);
                    setSubtitle(subtitle);
                }

                @Override
                public void onLoaderReset(Loader<Vehicle> loader) {}
            };


    /**
     * First step of every update. A weak reference lets the fragment be collected while the
     * request runs; if it is gone, the response is ignored. A missing body or any state other than
     * DRIVING leads straight to the retry alert.
     */
    private static class GetVehicleCallback implements Callback<Vehicle> {
        private WeakReference<SettingsWifiFragment> parentRef;
        private WifiRadio wifiRadio;
        private int requestCode;

        GetVehicleCallback(SettingsWifiFragment parent, WifiRadio wifiRadio, int requestCode) {
            this.parentRef = new WeakReference<>(parent);
            this.wifiRadio = wifiRadio;
            this.requestCode = requestCode;
        }

        @Override
        public void onResponse(Call<Vehicle> call, Response<Vehicle> response) {
            SettingsWifiFragment parent = parentRef.get();
            if (parent != null) {
                if (response.isSuccessful()) {
                    Vehicle vehicle = response.body();
                    if (vehicle != null && VehicleState.fromVehicle(parent.getContext(), vehicle) == VehicleState.DRIVING) {
                        parent.updateWifiRadio(wifiRadio, requestCode);
                    } else {
                        parent.onWifiUpdateFailure();
                    }
                } else {
                    // An HTTP error is turned into an exception and handled like a network
                    // failure, which shows the generic error rather than the retry alert.
                    onFailure(call, UnexpectedServerErrorException.fromResponse(response));
                }
            }
        }

        @Override
        public void onFailure(Call<Vehicle> call, Throwable t) {
            SettingsWifiFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError();
            }
        }
    }

    /**
     * Handles the reply to the Wi-Fi update itself. A success either starts polling or does a
     * single check. An HTTP error goes to onError for field-level parsing.
     */
    private static class UpdateWifiCallback implements Callback<TransactionResponse> {
        private WeakReference<SettingsWifiFragment> parentRef;
        private String mojioId;
        private int requestCode;
        private WifiRadio wifiRadio;

        UpdateWifiCallback(SettingsWifiFragment parent, String mojioId, int requestCode, WifiRadio wifiRadio) {
            this.parentRef = new WeakReference<>(parent);
            this.mojioId = mojioId;
            this.requestCode = requestCode;
            this.wifiRadio = wifiRadio;
        }

        @Override
        public void onResponse(Call<TransactionResponse> call, Response<TransactionResponse> response) {
            SettingsWifiFragment parent = parentRef.get();
            if (parent != null) {
                if (response.isSuccessful()) {
                    // A non-empty transaction id starts polling. An empty or null id skips polling
                    // and does a single fetch through onMojioUpdated, which passes success as
                    // true.
                    String transactionId = response.body().getTransactionId();
                    if (!TextUtils.isEmpty(transactionId)) {
                        // The polling deadline is fixed once, here. For example, if the local time
                        // is T ms, polling stops once a response arrives at or after T + 45 000.
                        long expirationTimestamp = TimeUtils.getCurrentLocalTime(parent.getContext()) + POLL_DURATION_MS;
                        App.getMojioClient().rest()
                                .getMojio(mojioId)
                                .enqueue(DataPersistingCallback.wrap(new GetUpdatedMojioCallback(
                                        parent,
                                        expirationTimestamp,
                                        requestCode,
                                        wifiRadio)));
                    } else {
                        parent.onMojioUpdated(true, requestCode, wifiRadio);
                    }
                } else {
                    // Non-2xx replies get their error body parsed, so a validation message can
                    // appear on the edit dialog.
                    parent.onError(response);
                }
            }
        }

        @Override
        public void onFailure(Call<TransactionResponse> call, Throwable t) {
            SettingsWifiFragment parent = parentRef.get();
            if (parent != null) {
                // Network failures show the error with a flag saying whether the cause was a
                // socket timeout.
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Polls the Mojio until it reflects the requested change or the deadline passes. The
     * comparison depends on requestCode.
     */
    private static class GetUpdatedMojioCallback implements Callback<Mojio> {
        private WeakReference<SettingsWifiFragment> parentRef;
        private long expirationTimestamp;
        private int requestCode;
        private WifiRadio requestedRadio;

        GetUpdatedMojioCallback(SettingsWifiFragment parent, long expirationTimestamp, int requestCode, WifiRadio requestedRadio) {
            this.parentRef = new WeakReference<>(parent);
            this.expirationTimestamp = expirationTimestamp;
            this.requestCode = requestCode;
            this.requestedRadio = requestedRadio;
        }

        @Override
        public void onResponse(final Call<Mojio> call, Response<Mojio> response) {
            SettingsWifiFragment parent = parentRef.get();
            if (parent != null) {
                boolean success = false;
                // An HTTP error response leaves success false, so it is polled again like a
                // mismatch until the deadline.
                if (response.isSuccessful()) {
                    Mojio mojio = response.body();
                    WifiRadio responseRadio = mojio == null ? null : mojio.getWifiRadio();
                    // Only the field this request changed is compared; ON and OFF compare status.
                    // A missing body or missing radio counts as a mismatch.
                    if (requestedRadio != null && responseRadio != null) {
                        switch (requestCode) {
                            case REQUEST_CODE_EDIT_SSID:
                                success = TextUtils.equals(requestedRadio.getSSID(), responseRadio.getSSID());
                                break;

                            case REQUEST_CODE_EDIT_PASSWORD:
                                success = TextUtils.equals(requestedRadio.getPassword(), responseRadio.getPassword());
                                break;

                            case REQUEST_CODE_EDIT_ON:
                            case REQUEST_CODE_EDIT_OFF:
                                success = requestedRadio.getStatus() == responseRadio.getStatus();
                                break;
                        }
                    }
                }

                // Polling continues every 5 seconds until the value matches or 45 seconds after
                // the update was accepted. That allows about nine re-fetches after the first one.
                // A Retrofit Call can run only once, so each retry enqueues a clone. The same
                // callback instance is reused so that expirationTimestamp and the requested radio
                // carry over, wrapped again so each polled mojio is persisted like the first.
                if (!success && (TimeUtils.getCurrentLocalTime(parent.getContext()) < expirationTimestamp)) {
                    parent.pollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            call.clone().enqueue(DataPersistingCallback.wrap(GetUpdatedMojioCallback.this));
                        }
                    }, POLL_INTERVAL_MS);
                } else {
                    // Reached on a match or once the deadline has passed. A mismatch at the
                    // deadline shows the retry alert.
                    if (success) {
                        parent.onWifiUpdateSuccess();
                    } else {
                        parent.onWifiUpdateFailure();
                    }
                }
            }
        }

        /**
         * A network failure ends polling immediately: no further clone is scheduled, and the
         * progress is left to showError.
         */
        @Override
        public void onFailure(Call<Mojio> call, Throwable t) {
            SettingsWifiFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Gives the final verdict after an update without a transaction id. It sends the per-request
     * success or failure analytics, then closes the dialogs or shows the retry alert.
     */
    private static class GetMojioCallback implements Callback<Mojio> {
        private WeakReference<SettingsWifiFragment> parentRef;
        private boolean success;
        private int requestCode;
        private WifiRadio requestedRadio;

        GetMojioCallback(SettingsWifiFragment parent, boolean success, int requestCode, WifiRadio requestedRadio) {
            this.parentRef = new WeakReference<>(parent);
            this.success = success;
            this.requestCode = requestCode;
            this.requestedRadio = requestedRadio;
        }

        @Override
        public void onResponse(Call<Mojio> call, Response<Mojio> response) {
            SettingsWifiFragment parent = parentRef.get();
            if (parent != null) {
                if (response.isSuccessful()) {
                    Mojio mojio = response.body();
                    WifiRadio responseRadio = mojio == null ? null : mojio.getWifiRadio();
                    // The fetched radio is compared only when the verdict passed in was false.
                    // When it was true, as from UpdateWifiCallback, the success path runs without
                    // checking the response.
                    if (!success && requestedRadio != null && responseRadio != null) {
                        switch (requestCode) {
                            case REQUEST_CODE_EDIT_SSID:
                                success = TextUtils.equals(requestedRadio.getSSID(), responseRadio.getSSID());
                                break;

                            case REQUEST_CODE_EDIT_PASSWORD:
                                success = TextUtils.equals(requestedRadio.getPassword(), responseRadio.getPassword());
                                break;

                            case REQUEST_CODE_EDIT_ON:
                            case REQUEST_CODE_EDIT_OFF:
                                success = requestedRadio.getStatus() == responseRadio.getStatus();
                                break;
                        }
                    }

                    // The analytics event is chosen by request code, so each of SSID, password, on
                    // and off has its own success and failure event.
                    if (success) {
                        switch (requestCode) {
                            case REQUEST_CODE_EDIT_SSID:
                                parent.trackEvent(Event.SETTINGS_WIFI_CAR_SSID_SUCCESS);
                                break;

                            case REQUEST_CODE_EDIT_PASSWORD:
                                parent.trackEvent(Event.SETTINGS_WIFI_CAR_PASSWORD_SUCCESS);
                                break;

                            case REQUEST_CODE_EDIT_ON:
                                parent.trackEvent(Event.SETTINGS_WIFI_CAR_ON_SUCCESS);
                                break;

                            case REQUEST_CODE_EDIT_OFF:
                                parent.trackEvent(Event.SETTINGS_WIFI_CAR_OFF_SUCCESS);
                                break;
                        }

                        parent.onWifiUpdateSuccess();

                    } else {
                        switch (requestCode) {
                            case REQUEST_CODE_EDIT_SSID:
                                parent.trackEvent(Event.SETTINGS_WIFI_CAR_SSID_FAILURE);
                                break;

                            case REQUEST_CODE_EDIT_PASSWORD:
                                parent.trackEvent(Event.SETTINGS_WIFI_CAR_PASSWORD_FAILURE);
                                break;

                            case REQUEST_CODE_EDIT_ON:
                                parent.trackEvent(Event.SETTINGS_WIFI_CAR_ON_FAILURE);
                                break;

                            case REQUEST_CODE_EDIT_OFF:
                                parent.trackEvent(Event.SETTINGS_WIFI_CAR_OFF_FAILURE);
                                break;
                        }

                        parent.onWifiUpdateFailure();
                    }
                } else {
                    // An HTTP error on this final fetch shows the generic error, not the retry
                    // alert.
                    onFailure(call, UnexpectedServerErrorException.fromResponse(response));
                }
            }
        }

        @Override
        public void onFailure(Call<Mojio> call, Throwable t) {
            SettingsWifiFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError();
            }
        }
    }
}
