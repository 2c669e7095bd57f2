/*
 * Shows one vehicle's disturbance notification setting and lets the user pick a sensitivity, which
 * is written to the vehicle's device configuration. A loader over the locally persisted
 * configuration drives the displayed threshold, and a server fetch at start refreshes it. A pick
 * first fetches the vehicle and continues only if it is driving. The new threshold is then sent
 * with a 30 s time-to-live and read back, polling every 5 s for up to 45 s when a transaction id
 * is returned. Failure paths restore the loaded threshold, and callbacks hold the fragment weakly
 * so they do nothing once it is gone or detached.
 */
package io.moj.mobile.android.motion.ui.settings.notification;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.JsonSyntaxException;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.java.sdk.model.response.TransactionResponse;
import io.moj.java.sdk.model.stream.Settings;
import io.moj.java.sdk.model.values.DeviceConfiguration;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.callback.VehicleActivitySettingsDataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.VehicleConfigurationDataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.model.DeviceConfigurationLocal;
import io.moj.mobile.android.motion.data.model.ModelStateError;
import io.moj.mobile.android.motion.data.model.VehicleState;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.util.TimeUtils;
import io.moj.mobile.android.motion.util.UnexpectedServerErrorException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsNotificationDisturbanceFragment extends SettingsNotificationFragment
        implements SettingsNotificationDisturbancePresenter.OnDisturbanceSettingsChangedListener, DialogInterface.OnClickListener {

    private static final String TAG = SettingsNotificationDisturbanceFragment.class.getSimpleName();
    private static final String ARG_MOJIO_ID = "ARG_MOJIO_ID";

    /**
     * Identifies the save-sensitivity request for analytics; it shares the value 3 with the loader
     * id below, but request codes and loader ids are separate namespaces.
     */
    private static final int REQUEST_CODE_SET_DISTURBANCE_SENSITIVITY = 3;

    private static final int LOADER_ID_DEVICE_CONFIGURATION = 3;

    /**
     * Length of the window in which the device configuration is re-read after an update that
     * returned a transaction id; 45 s fits easily in an int after the cast.
     */
    private static final int POLL_DURATION_MS = (int) TimeUnit.SECONDS.toMillis(45);
    /**
     * Delay between polls: with a 45 s window this gives about nine follow-up reads at most, fewer
     * when each round trip adds latency.
     */
    private static final int POLL_INTERVAL_MS = (int) TimeUnit.SECONDS.toMillis(5);

    /**
     * Time-to-live attached to each outgoing configuration update.
     */
    private static final Long UPDATE_TTL_MS = TimeUnit.SECONDS.toMillis(30);

    /**
     * The vehicle id and setting are stored under string literals, while the mojio id uses the
     * constant that onCreate reads back, so any code reading the literal keys must use the exact
     * same spelling.
     */
    public static Bundle newArguments(@NonNull String vehicleId, String mojioId, @NonNull SettingNotification setting) {
        final Bundle bundle = new Bundle();
        bundle.putString("ARG_VEHICLE_ID", vehicleId);
        bundle.putString(ARG_MOJIO_ID, mojioId);
        bundle.putSerializable("ARG_SETTING", setting);
        return bundle;
    }

    public static SettingsNotificationDisturbanceFragment newInstance(@NonNull String vehicleId, String mojioId, SettingNotification setting) {
        final SettingsNotificationDisturbanceFragment fragment = new SettingsNotificationDisturbanceFragment();
        fragment.setArguments(newArguments(vehicleId, mojioId, setting));
        return fragment;
    }

    private String mojioId;
    /**
     * Threshold last delivered by the loader; every failure path pushes it back into the presenter
     * to undo the optimistic selection.
     */
    private DeviceConfiguration.DisturbanceThreshold deviceConfiguration;
    /**
     * The user's most recent pick, kept so the retry button of the failure dialog can resend it.
     */
    private DeviceConfiguration.DisturbanceThreshold lastSensitivityValue;

    private SettingsNotificationDisturbancePresenter thresholdPresenter;

    /**
     * Runs delayed poll requests on the thread that created the fragment; it is cleared in
     * onDestroy.
     */
    private Handler pollHandler;

    private final LoaderManager.LoaderCallbacks<DeviceConfigurationLocal> configurationLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<DeviceConfigurationLocal>() {

        @Override
        public Loader<DeviceConfigurationLocal> onCreateLoader(int id, Bundle args) {
            // Loads the locally stored configuration keyed by the mojio id, so persisting
            // callbacks that save fresh server data cause new deliveries here.
            return new EntityLoader<>(getContext(), DeviceConfigurationLocal.class, mojioId);
        }

        @Override
        public void onLoadFinished(Loader<DeviceConfigurationLocal> loader, DeviceConfigurationLocal data) {
            // With no stored configuration the threshold is null, and the presenter then falls
            // back to its default sensitivity.
            deviceConfiguration = data == null ? null : data.getDisturbanceThreshold();
            thresholdPresenter.setSensitivityThreshold(deviceConfiguration);
        }

        @Override
        public void onLoaderReset(Loader<DeviceConfigurationLocal> loader) {

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pollHandler = new Handler();

        mojioId = getArguments().getString(ARG_MOJIO_ID);
    }

    @Override
    public void onDestroy() {
        // Drops any pending poll runnable so no request is started after the fragment is
        // destroyed.
        pollHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings_notification_detailed, container, false);

        view.findViewById(R.id.divider).setVisibility(View.GONE);

        final FrameLayout customContainer = view.findViewById(R.id.container_settings_custom_notification);
        customContainer.setVisibility(View.VISIBLE);

        getLayoutInflater().inflate(R.layout.item_settings_notifications_disturbance_threshold, customContainer);

        // The presenter is built after the custom container has been filled, because its
        // constructor looks up the sensitivity header and list inside that inflated item.
        thresholdPresenter = new SettingsNotificationDisturbancePresenter(view, setting);

        // Assigned to the inherited presenter field as well, so base-class logic drives the same
        // object.
        presenter = thresholdPresenter;

        thresholdPresenter.setOnDisturbanceSettingsChangedListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Shows whatever configuration is already stored locally while the server requests below
        // are in flight.
        getLoaderManager().initLoader(LOADER_ID_DEVICE_CONFIGURATION, null, configurationLoaderCallbacks);

        Callback<Settings> callback = VehicleActivitySettingsDataPersistingCallback.wrap(vehicleId, new GetSettingsCallback(this));
        App.getMojioClient().rest().getVehicleActivitySettings(vehicleId).enqueue(callback);

        // The persisting callback saves the fetched configuration locally, which the loader then
        // picks up; no further handling is attached.
        App.getMojioClient()
                .rest()
                .getDeviceConfiguration(mojioId)
                .enqueue(new VehicleConfigurationDataPersistingCallback(mojioId, null));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive (retry) button acts; cancel just lets the dialog close.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Repeats the flow of a fresh selection with the remembered value, starting again
                // from the vehicle-state check.
                if (lastSensitivityValue != null) {
                    final DeviceConfiguration deviceConfiguration = new DeviceConfiguration();
                    deviceConfiguration.setDisturbanceThreshold(lastSensitivityValue);

                    Request<Vehicle> request = new Request<>(App.getMojioClient().rest().getVehicle(vehicleId))
                            .withCallback(new GetVehicleCallback(this, deviceConfiguration))
                            .withMessage(getString(R.string.settings_notifications_progress_dialog_message));

                    getRequestHelper().enqueue(request);
                }
                break;
        }
    }

    @Override
    public void onDisturbanceSensitivitySelected(DeviceConfiguration.DisturbanceThreshold sensitivity) {
        // Remembered before the request so the retry path after a failure can reuse it.
        lastSensitivityValue = sensitivity;

        DeviceConfiguration disturbanceSensitivity = new DeviceConfiguration();
        disturbanceSensitivity.setDisturbanceThreshold(sensitivity);

        // The vehicle is fetched first; GetVehicleCallback decides from its state whether the
        // threshold update is sent at all.
        Request<Vehicle> request = new Request<>(App.getMojioClient().rest().getVehicle(vehicleId))
                .withCallback(new GetVehicleCallback(this, disturbanceSensitivity))
                .withMessage(getString(R.string.settings_notifications_progress_dialog_message));

        getRequestHelper().enqueue(request);
    }

    @Override
    protected void trackRequestAnalytics(int requestCode, boolean success) {
        super.trackRequestAnalytics(requestCode, success);

        switch (requestCode) {
            case REQUEST_CODE_SET_DISTURBANCE_SENSITIVITY:
                trackEvent(success
                        ? Event.SETTINGS_NOTIFICATIONS_TAP_DISTURBANCE_SENSITIVITY_SAVE_SUCCESS
                        : Event.SETTINGS_NOTIFICATIONS_TAP_DISTURBANCE_SENSITIVITY_SAVE_FAILURE);
                break;
        }
    }

    private void updateDisturbanceThreshold(DeviceConfiguration configuration) {
        // Destroyed so that configuration data persisted during the update and polling cannot
        // reset the presenter to the old threshold mid-flight; every exit path restarts it.
        getLoaderManager().destroyLoader(LOADER_ID_DEVICE_CONFIGURATION);

        configuration.setTimeToLive(UPDATE_TTL_MS);

        Request<TransactionResponse> request = new Request<>(App.getMojioClient()
                .rest()
                .updateDeviceConfiguration(mojioId, configuration))
                .withCallback(new UpdateDisturbanceThresholdCallback(this, mojioId, configuration));

        getRequestHelper().enqueue(request);
    }

    /**
     * Restores the loader and the displayed threshold, then offers a retry dialog whose buttons
     * come back to onClick; the dialog is skipped when the fragment has no context.
     */
    private void onDisturbanceThresholdUpdateFailure() {
        restartLoader();
        getDialogHelper().dismissProgress();

        thresholdPresenter.setSensitivityThreshold(deviceConfiguration);

        final Context context = getContext();
        if (context != null) {
            final AlertDialogFragment dialog = new AlertDialogFragment.Builder(getContext())
                    .title(R.string.settings_wifi_failure_dialog_title)
                    .message(R.string.settings_wifi_failure_dialog_message)
                    .positiveButton(R.string.retry)
                    .negativeButton(R.string.cancel)
                    .build();
            dialog.setOnClickListener(this);
            getDialogHelper().show(dialog);
        }
    }

    /**
     * Used when the update succeeded without a transaction id: the configuration is read once more
     * to persist it, and the callback is created with success already true, so that read finishes
     * as a success.
     */
    private void onDisturbanceThresholdUpdated(DeviceConfiguration configuration) {
        restartLoader();

        App.getMojioClient()
                .rest()
                .getDeviceConfiguration(mojioId)
                .enqueue(new VehicleConfigurationDataPersistingCallback(mojioId, new GetDisturbanceThresholdCallback(this, true, configuration)));
    }

    private void onDisturbanceThresholdUpdateSuccess() {
        restartLoader();
        getDialogHelper().dismissProgress();
    }

    private void restartLoader() {
        getLoaderManager().restartLoader(LOADER_ID_DEVICE_CONFIGURATION, null, configurationLoaderCallbacks);
    }

    /**
     * Handles an unsuccessful update response. The error body is read as JSON; if its model state
     * maps to a known error, that message is shown on the edit dialog. A missing body, unreadable
     * body or bad JSON is logged, and those cases or an unmapped model state fall back to the
     * generic failure dialog.
     */
    private void onError(Response response) {
        restartLoader();

        getDialogHelper().dismissProgress();

        thresholdPresenter.setSensitivityThreshold(deviceConfiguration);

        boolean handled = false;

        try {
            ResponseBody errorBody = response.errorBody();
            if (errorBody == null) {
                // Thrown only to join the catch below, so a missing error body is treated like an
                // unreadable one.
                throw new IOException("Response does not have an error body");
            }
            // Reads and consumes the body, so it can be read only once.
            String strResponse = errorBody.string();

            MessageResponse messageResponse = App.getGson().fromJson(strResponse, MessageResponse.class);
            ModelStateError modelStateError = messageResponse == null
                    ? null
                    : ModelStateError.fromModelState(messageResponse.getModelState());
            if (modelStateError != null) {
                handled = true;
                getDialogHelper().setEditDialogError(modelStateError.getResId());
            }
        } catch (IOException | JsonSyntaxException e) {
            Log.e(TAG, "Error updating Disturbance Threshold settings", e);
        }

        if (!handled) {
            onDisturbanceThresholdUpdateFailure();
        }
    }

    /**
     * Finishes an update by checking a freshly read configuration. The outcome is fixed when
     * success is passed as true; otherwise it is true only when both the requested and reported
     * thresholds are present and identical.
     */
    private static class GetDisturbanceThresholdCallback implements Callback<DeviceConfiguration> {

        private WeakReference<SettingsNotificationDisturbanceFragment> parentRef;

        private boolean success;
        private DeviceConfiguration requestedConfiguration;

        GetDisturbanceThresholdCallback(SettingsNotificationDisturbanceFragment parent,
                                        boolean success,
                                        DeviceConfiguration requestedConfiguration) {
            parentRef = new WeakReference<>(parent);

            this.success = success;
            this.requestedConfiguration = requestedConfiguration;
        }

        @Override
        public void onResponse(Call<DeviceConfiguration> call, Response<DeviceConfiguration> response) {
            SettingsNotificationDisturbanceFragment parent = parentRef.get();
            if (parent == null || parent.getContext() == null) {
                return;
            }

            if (response.isSuccessful()) {
                final DeviceConfiguration updatedConfiguration = response.body();

                final DeviceConfiguration.DisturbanceThreshold requestThreshold
                        = requestedConfiguration == null ? null : requestedConfiguration.getDisturbanceThreshold();

                final DeviceConfiguration.DisturbanceThreshold responseThreshold
                        = updatedConfiguration == null ? null : updatedConfiguration.getDisturbanceThreshold();

                // Example: requested HIGH, reported HIGH gives success; reported null keeps
                // success false and leads to the failure dialog.
                if (!success && requestThreshold != null && responseThreshold != null) {
                    success = requestThreshold == responseThreshold;
                }

                if (success) {
                    parent.onDisturbanceThresholdUpdateSuccess();
                } else {
                    parent.onDisturbanceThresholdUpdateFailure();
                }

                return;
            }

            // A non-2xx reply is turned into an exception and handled like a network failure.
            onFailure(call, UnexpectedServerErrorException.fromResponse(response));
        }

        @Override
        public void onFailure(Call<DeviceConfiguration> call, Throwable t) {
            SettingsNotificationDisturbanceFragment parent = parentRef.get();
            if (parent == null || parent.getContext() == null) {
                return;
            }

            parent.getDialogHelper().showError();
        }
    }

    /**
     * Polls the device configuration after an update that returned a transaction id, until the
     * device reports the requested threshold or the expiration timestamp passes.
     */
    private static class GetUpdatedConfigurationCallback implements Callback<DeviceConfiguration> {

        private WeakReference<SettingsNotificationDisturbanceFragment> parentRef;

        private long expirationTimestamp;
        private String mojioId;
        private DeviceConfiguration configuration;

        GetUpdatedConfigurationCallback(SettingsNotificationDisturbanceFragment parent,
                                        long expirationTimestamp,
                                        String mojioId,
                                        DeviceConfiguration configuration) {
            parentRef = new WeakReference<>(parent);

            this.expirationTimestamp = expirationTimestamp;
            this.mojioId = mojioId;
            this.configuration = configuration;
        }

        @Override
        public void onResponse(final Call<DeviceConfiguration> call, Response<DeviceConfiguration> response) {
            SettingsNotificationDisturbanceFragment parent = parentRef.get();
            if (parent == null || parent.getContext() == null) {
                return;
            }

            boolean success = false;

            if (response.isSuccessful()) {
                final DeviceConfiguration deviceConfiguration = response.body();

                // Thresholds are compared by identity, as with enum constants; an unsuccessful
                // reply leaves success false and only continues or ends the polling.
                success = deviceConfiguration.getDisturbanceThreshold() == configuration.getDisturbanceThreshold();
            }

            // Example: the window ends at t0 + 45000 ms. A mismatching reply at t0 + 12000
            // schedules another read 5 s later, and the first mismatching reply at or after t0 +
            // 45000 ends in failure.
            if (success || TimeUtils.getCurrentLocalTime(parent.getContext()) >= expirationTimestamp) {
                if (success) {
                    parent.onDisturbanceThresholdUpdateSuccess();
                } else {
                    parent.onDisturbanceThresholdUpdateFailure();
                }
            } else {
                // keep polling until the device reports the requested threshold or the poll window expires
                parent.pollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The finished call is cloned because a call can be executed only once;
                        // the same callback instance is reused so the expiration timestamp carries
                        // over.
                        call.clone().enqueue(new VehicleConfigurationDataPersistingCallback(mojioId, GetUpdatedConfigurationCallback.this));
                    }
                }, POLL_INTERVAL_MS);
            }
        }

        @Override
        public void onFailure(Call<DeviceConfiguration> call, Throwable t) {
            SettingsNotificationDisturbanceFragment parent = parentRef.get();
            if (parent == null || parent.getContext() == null) {
                return;
            }

            parent.restartLoader();
            // Shows an error, flagged separately when the failure was a socket timeout; the loader
            // is restarted so the screen returns to the stored value.
            parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
        }
    }

    /**
     * Handles the server's reply to the configuration update and chooses between polling, a single
     * confirming read and error handling.
     */
    private static class UpdateDisturbanceThresholdCallback implements Callback<TransactionResponse> {

        private WeakReference<SettingsNotificationDisturbanceFragment> parentRef;

        private String mojioId;
        private DeviceConfiguration configuration;

        UpdateDisturbanceThresholdCallback(SettingsNotificationDisturbanceFragment parent, String mojioId, DeviceConfiguration configuration) {
            parentRef = new WeakReference<>(parent);

            this.mojioId = mojioId;
            this.configuration = configuration;
        }

        @Override
        public void onResponse(Call<TransactionResponse> call, Response<TransactionResponse> response) {
            SettingsNotificationDisturbanceFragment parent = parentRef.get();
            if (parent == null || parent.getContext() == null) {
                return;
            }

            if (response.isSuccessful()) {
                String transactionId = response.body().getTransactionId();
                if (!TextUtils.isEmpty(transactionId)) {
                    // The poll deadline is measured from the moment the update was acknowledged,
                    // not from when it was sent.
                    long expirationTimestamp = TimeUtils.getCurrentLocalTime(parent.getContext()) + POLL_DURATION_MS;

                    App.getMojioClient()
                            .rest()
                            .getDeviceConfiguration(mojioId)
                            .enqueue(new VehicleConfigurationDataPersistingCallback(mojioId,
                                    new GetUpdatedConfigurationCallback(parent, expirationTimestamp, mojioId, configuration)));
                } else {
                    // An empty or missing transaction id means there is nothing to wait for, so a
                    // single read confirms the update.
                    parent.onDisturbanceThresholdUpdated(configuration);
                }
            } else {
                parent.onError(response);
            }
        }

        @Override
        public void onFailure(Call<TransactionResponse> call, Throwable t) {
            SettingsNotificationDisturbanceFragment parent = parentRef.get();
            if (parent == null || parent.getContext() == null) {
                return;
            }

            parent.restartLoader();
            parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
        }
    }

    /**
     * Gatekeeper for an update: the threshold is sent only when the fetched vehicle is in the
     * driving state; a missing body or any other state shows the failure dialog with retry.
     */
    private static class GetVehicleCallback implements Callback<Vehicle> {

        private WeakReference<SettingsNotificationDisturbanceFragment> parentRef;

        private DeviceConfiguration configuration;

        GetVehicleCallback(SettingsNotificationDisturbanceFragment parent, DeviceConfiguration configuration) {
            parentRef = new WeakReference<>(parent);

            this.configuration = configuration;
        }

        @Override
        public void onResponse(Call<Vehicle> call, Response<Vehicle> response) {
            SettingsNotificationDisturbanceFragment parent = parentRef.get();
            if (parent == null || parent.getContext() == null) {
                return;
            }

            if (response.isSuccessful()) {

                Vehicle vehicle = response.body();
                if (vehicle != null && VehicleState.fromVehicle(parent.getContext(), vehicle) == VehicleState.DRIVING) {
                    parent.updateDisturbanceThreshold(configuration);
                } else {
                    parent.onDisturbanceThresholdUpdateFailure();
                }

                return;
            }

            onFailure(call, UnexpectedServerErrorException.fromResponse(response));
        }

        @Override
        public void onFailure(Call<Vehicle> call, Throwable t) {
            SettingsNotificationDisturbanceFragment parent = parentRef.get();
            if (parent == null || parent.getContext() == null) {
                return;
            }

            // Network or server errors show a generic error instead of the retry dialog; the
            // loader was not destroyed on this path, so the screen still tracks stored data.
            parent.getDialogHelper().showError();
        }
    }
}
