/*
 * Shows and edits one vehicle's notification settings. A presenter built on the inflated layout
 * draws the switches and reports toggles and row taps back through OnSettingChangedListener. Three
 * loaders feed it from the local database: the vehicle title, the vehicle activity settings, and
 * the user storage record that holds a sound entry for each vehicle. Network calls read and write
 * the same data on the server. Two DataSyncStateMachine instances record the database and server
 * results, one for activity settings and one for sounds; when activity settings come back empty,
 * createNewSettings writes an all-enabled default.
 */
package io.moj.mobile.android.motion.ui.settings.notification;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonSyntaxException;

import io.moj.java.sdk.Resource;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.java.sdk.model.stream.Settings;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.callback.SoundVehicleStorageUpdateDataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.VehicleActivitySettingsDataPersistingCallback;
import io.moj.mobile.android.motion.data.helper.StorageHelper;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings;
import io.moj.mobile.android.motion.data.model.VehicleSound;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.ui.shared.DataSyncStateMachine;
import io.moj.mobile.android.motion.util.NotificationUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsNotificationsListFragment extends SettingsFragment implements SettingsNotificationsListPresenter.OnSettingChangedListener {
    /* ------------------------------------------------------------------------------------------
     * Private class variables
     * ------------------------------------------------------------------------------------------ */
    private static final String TAG = SettingsNotificationsListFragment.class.getSimpleName();

    /**
     * Bundle keys read back in onCreate. The vehicle id is required; the mojio id may be null and
     * is read only by onDisturbanceClicked.
     */
    private static final String ARG_VEHICLE_ID = "ARG_VEHICLE_ID";
    private static final String ARG_MOJIO_ID = "ARG_MOJIO_ID";

    /**
     * Loader ids must be distinct within this fragment's LoaderManager. LOADER_ID_SETTINGS is also
     * restarted with settingsLoaderCallbacks from onCancelRequest and from a failed
     * UpdateSettingsCallback.
     */
    private static final int LOADER_ID_VEHICLE = 0;
    private static final int LOADER_ID_SETTINGS = 1;
    private static final int LOADER_ID_VEHICLE_SOUNDS = 2;

    private String vehicleId;
    private String mojioId;
    /**
     * This vehicle's entry from the storage map, cached by the storage loader. It stays null until
     * that loader delivers, and also when the map or the entry is absent. The settings loader
     * callback reads it.
     */
    private VehicleSound vehicleSound = null;

    /**
     * Created in onCreateView, which runs before onActivityCreated starts the loaders, so every
     * loader callback finds it non-null.
     */
    private SettingsNotificationsListPresenter presenter;

    /**
     * The settings machine gets its database result from settingsLoaderCallbacks and its server
     * result from GetSettingsCallback. The sound machine is fed by soundSettingLoaderCallback and
     * GetVehicleSoundStorageCallback.
     */
    private DataSyncStateMachine settingsSyncStateMachine = new DataSyncStateMachine();
    private DataSyncStateMachine soundSettingsSyncStateMachine = new DataSyncStateMachine();

    private final LoaderManager.LoaderCallbacks<Vehicle> vehicleLoaderCallbacks = new LoaderManager.LoaderCallbacks<Vehicle>() {
        @Override
        public Loader<Vehicle> onCreateLoader(int i, Bundle bundle) {
            // Loads the locally stored Vehicle whose id is vehicleId.
            return new EntityLoader<>(getContext(), Vehicle.class, vehicleId);
        }

        @Override
        public void onLoadFinished(Loader<Vehicle> loader, Vehicle vehicle) {
            // A null vehicle leaves the subtitle unchanged.
            if (vehicle != null) {
                setSubtitle(VehicleUtils.getTitleName(getContext(), vehicle, false));
            }
        }

        @Override
        public void onLoaderReset(Loader<Vehicle> loader) {
        }
    };

    private final LoaderManager.LoaderCallbacks<VehicleActivitySettings> settingsLoaderCallbacks = new LoaderManager.LoaderCallbacks<VehicleActivitySettings>() {
        @Override
        public Loader<VehicleActivitySettings> onCreateLoader(int i, Bundle bundle) {
            return new EntityLoader<>(getContext(), VehicleActivitySettings.class, vehicleId);
        }

        @Override
        public void onLoadFinished(Loader<VehicleActivitySettings> loader, VehicleActivitySettings data) {
            // Records the database side before the presenter sees the data; the presenter is
            // handed null as well when nothing is stored.
            settingsSyncStateMachine.loadedFromDatabase(data != null);
            presenter.setSettings(data);

            // Creation from the database side. For example, if the server GET completed first and
            // the loader now delivers null, the machine can report fully synced and the defaults
            // are written here; the opposite order is handled in GetSettingsCallback.
            if(settingsSyncStateMachine.isDataFullySynced() && data == null) {
                createNewSettings();
            }

            // Re-applies the cached sound entry after every settings load. It uses whatever the
            // storage loader last cached, which may still be null.
            onSoundSettingsLoaded(vehicleSound);
        }

        @Override
        public void onLoaderReset(Loader<VehicleActivitySettings> loader) {
        }
    };

    private final LoaderManager.LoaderCallbacks<Storage> soundSettingLoaderCallback = new LoaderManager.LoaderCallbacks<Storage>() {
        @Override
        public Loader<Storage> onCreateLoader(int id, Bundle args) {
            // This storage key is shared with the server GET and PUT in this class: one record
            // holds the sound entries for all of the user's vehicles.
            return new EntityLoader<>(getContext(), Storage.class, "Motion.Sound.Vehicles");
        }

        @Override
        public void onLoadFinished(Loader<Storage> loader, Storage data) {
            soundSettingsSyncStateMachine.loadedFromDatabase(data != null);
            // The map is keyed by vehicle id. A null map, or no entry for this vehicle, leaves
            // vehicleSound null.
            Map<String, VehicleSound> vehicleSoundMap = StorageHelper.getVehicleSoundMap(data);
            vehicleSound = vehicleSoundMap == null ? null : vehicleSoundMap.get(vehicleId);

            // Only the two loader callbacks push sound settings to the presenter. The server
            // callbacks just update the sync machine.
            onSoundSettingsLoaded(vehicleSound);
        }

        @Override
        public void onLoaderReset(Loader<Storage> loader) {
        }
    };

    /* ------------------------------------------------------------------------------------------
     * Factory methods
     * ------------------------------------------------------------------------------------------ */
    public static Bundle newArguments(@NonNull String vehicleId, @Nullable String mojioId) {
        // Either mojio id value, including null, is stored as given; onCreate reads both keys
        // back.
        Bundle bundle = new Bundle();
        bundle.putString(ARG_VEHICLE_ID, vehicleId);
        bundle.putString(ARG_MOJIO_ID, mojioId);
        return bundle;
    }

    public static SettingsNotificationsListFragment newInstance(@NonNull String vehicleId, @Nullable String mojioId) {
        // Instances must come through here or newArguments, because onCreate calls getArguments
        // without a null check.
        SettingsNotificationsListFragment f = new SettingsNotificationsListFragment();
        f.setArguments(newArguments(vehicleId, mojioId));
        return f;
    }

    /* ------------------------------------------------------------------------------------------
     * Inherited lifecycle methods
     * ------------------------------------------------------------------------------------------ */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments bundle set by newInstance.
        vehicleId = getArguments().getString(ARG_VEHICLE_ID);
        mojioId = getArguments().getString(ARG_MOJIO_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_notifications_list, container, false);
        presenter = new SettingsNotificationsListPresenter(root);
        presenter.setOnSettingChangedListener(this);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each loader's onLoadFinished may fire right away if data is already cached. That is why
        // the presenter has to exist before this point.
        getLoaderManager().initLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_SETTINGS, null, settingsLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_VEHICLE_SOUNDS, null, soundSettingLoaderCallback);
        // Fetches the user's "Motion.Sound.Vehicles" storage value from the server. The primary
        // user id comes from preferences.
        String userId = Preference.PRIMARY_USER.getValue(getContext());
        // The wrapper receives the storage key, with GetVehicleSoundStorageCallback as its inner
        // callback.
        App.getMojioClient().storage().getStorageValue(Resource.USER.getPath(), userId, "Motion.Sound.Vehicles")
                .enqueue(new SoundVehicleStorageUpdateDataPersistingCallback(
                        App.getContext(), "Motion.Sound.Vehicles", new GetVehicleSoundStorageCallback(this)));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The progress dialog shown here is dismissed by GetSettingsCallback, on success and on an
        // error response alike.
        getDialogHelper().showProgress(R.string.refreshing);
        // refresh also runs in onResume, so the first display issues two settings GETs.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-fetches the settings each time the screen returns to the foreground.
        refresh();
    }

    /* ------------------------------------------------------------------------------------------
     * Overridable method implementations
     * ------------------------------------------------------------------------------------------ */
    @Override
    public int getTitleResId() {
        return R.string.settings_notifications_title;
    }

    @Override
    public Screen getScreen() {
        return Screen.SETTINGS_NOTIFICATIONS;
    }

    /* ------------------------------------------------------------------------------------------
     * Async callback classes
     * ------------------------------------------------------------------------------------------ */
    /**
     * An Async callback class to GET vehicle sound preference
     */
    private static class GetVehicleSoundStorageCallback implements Callback<String> {
        /**
         * Holds the fragment weakly, so a pending call does not keep it reachable; once it is
         * collected, the response is dropped. The other callback classes below use the same
         * pattern.
         */
        private WeakReference<SettingsNotificationsListFragment> parentRef;

        GetVehicleSoundStorageCallback(SettingsNotificationsListFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            SettingsNotificationsListFragment parent = parentRef.get();
            // A response that arrives while the fragment is paused is ignored entirely, so the
            // sync machine is not updated for it.
            if (parent == null || !parent.isResumed()) {
                return;
            }
            // A 404 counts as loaded. Retrofit leaves body null for non-2xx responses, so a 404
            // records loadedFromServer(false), meaning nothing is stored.
            if (response.isSuccessful() || response.code() == 404) {
                parent.soundSettingsSyncStateMachine.loadedFromServer(response.body() != null);
            } else {
                // Any other HTTP status is shown as a non-modal error with its code, and the sync
                // machine is left unchanged.
                parent.getDialogHelper().showError(false, response.code());
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            SettingsNotificationsListFragment parent = parentRef.get();
            if (parent == null || !parent.isResumed()) {
                return;
            }
            // Transport failures are shown as a non-modal error, flagged as a timeout only for
            // SocketTimeoutException.
            parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
        }
    }

    /**
     * An Async callback class to PUT vehicle sound preference
     */
    private static class PutSoundSettingsCallback implements Callback<String> {
        private WeakReference<SettingsNotificationsListFragment> parentRef;

        PutSoundSettingsCallback(SettingsNotificationsListFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            SettingsNotificationsListFragment parent = parentRef.get();
            if (parent == null || !parent.isResumed()) {
                return;
            }
            // Success closes the progress dialog opened by onContextualSoundsToggle. The
            // presenter's switch was set before the request and is not changed by either outcome
            // here.
            if (response.isSuccessful()) {
                parent.getDialogHelper().dismissProgress();
            } else {
                parent.getDialogHelper().showError(false, response.code());
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            SettingsNotificationsListFragment parent = parentRef.get();
            if (parent == null || !parent.isResumed()) {
                return;
            }
            parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
        }
    }

    /**
     * An Async callback class to GET and PUT vehicle sound preference - the two calls are nested for sequential execution
     */
    private static class PrePutSoundSettingsCallback implements Callback<String> {
        private WeakReference<SettingsNotificationsListFragment> parentRef;
        private boolean notificationsEnabled;
        private String vehicleId;

        PrePutSoundSettingsCallback(SettingsNotificationsListFragment parent, boolean notificationsEnabled, String vehicleId) {
            parentRef = new WeakReference<>(parent);
            this.notificationsEnabled = notificationsEnabled;
            this.vehicleId = vehicleId;
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            SettingsNotificationsListFragment parent = parentRef.get();
            if (parent == null || !parent.isResumed()) {
                return;
            }
            if (response.isSuccessful() || response.code() == 404) { // NOT_FOUND code indicates that the record hasn't been created yet
                try {
                    // On a 404 the body is null, so the map helper receives null in that case.
                    Map<String, VehicleSound> vehicleSoundMap = NotificationUtils.getVehicleSoundMap(response.body());
                    VehicleSound vehicleSound = NotificationUtils.getVehicleSound(vehicleSoundMap, vehicleId);
                    // The stored flag is inverted: enabled true writes isDisabled false.
                    vehicleSound.setIsDisabled(!notificationsEnabled);
                    // The whole map is serialized and written back, so entries for other vehicles
                    // are sent along with the changed one.
                    String value = App.getGson().toJson(vehicleSoundMap);
                    String userId = Preference.PRIMARY_USER.getValue(parent.getContext());

                    // The PUT is started from inside the GET response, so the written map is built
                    // from the server copy just read rather than from the local cache.
                    App.getMojioClient().storage().updateStorage(Resource.USER.getPath(), userId, "Motion.Sound.Vehicles", value)
                            .enqueue(new SoundVehicleStorageUpdateDataPersistingCallback(
                                    App.getContext(), "Motion.Sound.Vehicles", new PutSoundSettingsCallback(parent)));
                } catch (JsonSyntaxException e) {
                    // A body that cannot be parsed as the sound map is reported as if the server
                    // had answered 400, and no PUT is sent.
                    parent.getDialogHelper().showError(false, 400);
                }
            } else {
                parent.getDialogHelper().showError(false, response.code());
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            SettingsNotificationsListFragment parent = parentRef.get();
            if (parent == null || !parent.isResumed()) {
                return;
            }
            parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
        }
    }

    /**
     * An Async callback class to update vehicle activity settings
     */
    private static class UpdateSettingsCallback implements Callback<MessageResponse> {
        private WeakReference<SettingsNotificationsListFragment> parentRef;
        /**
         * A null setting marks the bulk update from createNewSettings; enabled is the value that
         * was requested.
         */
        private SettingNotification setting;
        private boolean enabled;

        UpdateSettingsCallback(SettingsNotificationsListFragment parent, SettingNotification setting, boolean enabled) {
            parentRef = new WeakReference<>(parent);
            this.setting = setting;
            this.enabled = enabled;
        }

        @Override
        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
            SettingsNotificationsListFragment parent = parentRef.get();
            // Unlike the sound callbacks, this one only checks for a collected fragment, so it
            // also runs while the fragment is paused.
            if (parent == null) {
                return;
            }
            // Progress is dismissed before branching, for both success and error responses.
            parent.getDialogHelper().dismissProgress();

            if (response.isSuccessful()) {
                // After a successful update the settings are re-fetched through the same wrapped
                // callback that refresh uses.
                Callback<Settings> callback = VehicleActivitySettingsDataPersistingCallback.wrap(parent.vehicleId, new GetSettingsCallback(parent));
                App.getMojioClient().rest().getVehicleActivitySettings(parent.vehicleId).enqueue(callback);
            } else {
                parent.getDialogHelper().showError(response);
                // getLoaderManager needs an attached fragment, so the reload is skipped once the
                // fragment has been removed.
                if (parent.isAdded()) {
                    // Reloading the stored settings makes the presenter show the database values
                    // again instead of the state the user toggled.
                    parent.getLoaderManager().restartLoader(LOADER_ID_SETTINGS, null, parent.settingsLoaderCallbacks);
                }
            }

            // Analytics run for both outcomes. A bulk update logs each SettingNotification value,
            // and values with no case in trackRequestAnalytics, such as CONTEXTUAL_SOUNDS, log
            // nothing.
            if (setting != null) {
                parent.trackRequestAnalytics(setting, enabled, response.isSuccessful());
            } else {
                for (SettingNotification settingNotification : SettingNotification.values()) {
                    parent.trackRequestAnalytics(settingNotification, enabled, response.isSuccessful());
                }
            }
        }

        @Override
        public void onFailure(Call<MessageResponse> call, Throwable t) {
            SettingsNotificationsListFragment parent = parentRef.get();
            if (parent == null) {
                return;
            }
            // Transport failures show a modal error only: no reload and no analytics.
            parent.getDialogHelper().showModalError(true);
        }
    }

    /**
     * An Async callback class to GET vehicle activity settings
     */
    private static class GetSettingsCallback implements Callback<Settings> {
        private WeakReference<SettingsNotificationsListFragment> parentRef;

        GetSettingsCallback(SettingsNotificationsListFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<Settings> call, Response<Settings> response) {
            SettingsNotificationsListFragment parent = parentRef.get();
            if (parent == null) {
                return;
            }
            // Progress is dismissed whether or not the GET succeeded.
            parent.getDialogHelper().dismissProgress();
            if (!response.isSuccessful()) {
                parent.getDialogHelper().showError(response);
            } else {
                // Marks the server side of the settings sync. Together with the database load,
                // this decides whether createNewSettings runs: here when the database answered first.
                boolean synced = parent.settingsSyncStateMachine.isDataFullySynced();
                parent.settingsSyncStateMachine.loadedFromServer(response.body()!=null);
                // For example, if the loader delivered null earlier, synced is false here; if this
                // body is null too and the machine reports the data guaranteed empty, defaults are
                // created from this side. When the machine already reported synced beforehand,
                // creation is skipped here.
                if (!synced && parent.settingsSyncStateMachine.isDataGuaranteedEmpty()) {
                    parent.createNewSettings();
                }
            }

        }

        @Override
        public void onFailure(Call<Settings> call, Throwable t) {
            SettingsNotificationsListFragment parent = parentRef.get();
            if (parent == null) {
                return;
            }
            // A transport failure leaves the sync machine untouched, so no defaults can be created
            // from this call.
            parent.getDialogHelper().showError();
        }
    }
    /**
     * Sets the switch at once, then runs a storage GET whose callback performs the PUT.
     * PutSoundSettingsCallback or an error path ends the progress dialog.
     */
    public void onContextualSoundsToggle(boolean enabled) {
        presenter.setContextualSwitchEnabled(enabled);
        getDialogHelper().showProgress(R.string.updating);

        String userId = Preference.PRIMARY_USER.getValue(getContext());
        App.getMojioClient().storage().getStorageValue(Resource.USER.getPath(), userId, "Motion.Sound.Vehicles")
                .enqueue(new PrePutSoundSettingsCallback(this, enabled, vehicleId));
    }

    @Override
    public void onSettingToggled(SettingNotification set, boolean enabled) {
        // Only the TRIP_START branch fills this object; the default branch nulls it so nothing is
        // saved.
        Settings settings = new Settings();
        Event event;
        switch (set) {
            // Contextual sounds are stored in user storage rather than activity settings, so the
            // method returns before saveSettings.
            case CONTEXTUAL_SOUNDS:
                event = enabled ? Event.SETTINGS_NOTIFICATIONS_TAP_CONTEXTUAL_SOUNDS_ON : Event.SETTINGS_NOTIFICATIONS_TAP_CONTEXTUAL_SOUNDS_OFF;
                trackEvent(event);
                onContextualSoundsToggle(enabled);

                return;

            case TRIP_START:
                event = enabled ? Event.SETTINGS_NOTIFICATIONS_TAP_TRIP_START_ON : Event.SETTINGS_NOTIFICATIONS_TAP_TRIP_START_OFF;
                trackEvent(event);
                // The request carries only the trip-start flag. The tap event was tracked before
                // the request outcome is known.
                settings.setEnableTripStartActivity(enabled);

                break;

            // Any other value is only logged, and no request is sent.
            default:
                settings = null;
                Log.w(TAG, "Don't know how to toggle unmapped setting " + set + " to " + enabled);
        }
        if (settings != null) {
            saveSettings(settings, set, enabled);
        }
    }

    /**
     * The set and enabled values travel to UpdateSettingsCallback for analytics. The request
     * helper and its progress message come from the parent fragment.
     */
    private void saveSettings(Settings settings, SettingNotification set, boolean enabled) {
        Call<MessageResponse> call = App.getMojioClient().rest().updateVehicleActivitySettings(vehicleId, settings);
        Request<MessageResponse> request = new Request<>(call)
                .withCallback(new UpdateSettingsCallback(this, set, enabled))
                .withMessage(getString(R.string.settings_notifications_progress_dialog_message));
        getRequestHelper().enqueue(request);
    }

    private void createNewSettings() {
        Settings settings = new Settings();
        boolean enabled = true;
        //contextual sound
        onContextualSoundsToggle(enabled);
        // Two independent requests follow: the storage GET/PUT started above for sounds, and the
        // activity settings update below, with every flag set to true.
        settings.setEnableTripStartActivity(enabled);
        settings.setEnableTripCompletedActivity(enabled);
        settings.setEnableLowFuelActivity(enabled);
        settings.setEnableSpeedActivity(enabled);
        settings.setEnableTowActivity(enabled);
        settings.setEnableCheckEngineActivity(enabled);
        settings.setEnableDtcActivity(enabled);
        settings.setEnableLowBatteryActivity(enabled);
        settings.setEnableRecallActivity(enabled);
        settings.setEnableServiceBulletinActivity(enabled);

        // A null setting makes UpdateSettingsCallback log analytics for every SettingNotification
        // value.
        saveSettings(settings, null, enabled);
    }

    @Override
    public void onTripCompleteClicked() {
        trackEvent(Event.SETTINGS_NOTIFICATIONS_TAP_TRIP_END);
        // Each row tap records an event and passes navigation to the settings activity, keyed by
        // this vehicle's id.
        getSettingsActivity().onVehicleTripCompleteNotificationSelected(vehicleId);
    }

    @Override
    public void onLowFuelClicked() {
        trackEvent(Event.SETTINGS_NOTIFICATIONS_TAP_LOW_FUEL);
        getSettingsActivity().onVehicleLowFuelNotificationSelected(vehicleId);
    }

    @Override
    public void onSpeedClicked() {
        trackEvent(Event.SETTINGS_NOTIFICATIONS_TAP_SPEED);
        getSettingsActivity().onVehicleSpeedNotificationSelected(vehicleId);
    }

    @Override
    public void onDisturbanceClicked() {
        trackEvent(Event.SETTINGS_NOTIFICATIONS_TAP_DISTURBANCE);
        // The disturbance screen also receives the mojio id, which may be null.
        getSettingsActivity().onVehicleDisturbanceNotificationSelected(vehicleId, mojioId);
    }

    @Override
    public void onTowClicked() {
        trackEvent(Event.SETTINGS_NOTIFICATIONS_TAP_TOW);
        getSettingsActivity().onVehicleTowNotificationSelected(vehicleId);
    }

    @Override
    public void onCheckEngineClicked() {
        trackEvent(Event.SETTINGS_NOTIFICATIONS_TAP_ENGINE_LIGHT);
        getSettingsActivity().onVehicleCheckEngineNotificationSelected(vehicleId);
    }

    @Override
    public void onLowBatteryClicked() {
        trackEvent(Event.SETTINGS_NOTIFICATIONS_TAP_BATTERY);
        getSettingsActivity().onVehicleLowBatteryNotificationSelected(vehicleId);
    }

    @Override
    public void onDtcClicked() {
        trackEvent(Event.SETTINGS_NOTIFICATIONS_TAP_DTC);
        getSettingsActivity().onVehicleDtcNotificationSelected(vehicleId);
    }

    @Override
    public void onRecallsClicked() {
        trackEvent(Event.SETTINGS_NOTIFICATIONS_TAP_RECALLS);
        getSettingsActivity().onVehicleRecallsNotificationSelected(vehicleId);
    }

    @Override
    public void onServiceBulletinsClicked() {
        trackEvent(Event.SETTINGS_NOTIFICATIONS_TAP_RECALLS);
        getSettingsActivity().onVehicleServiceBulletinsNotificationSelected(vehicleId);
    }

    /* ------------------------------------------------------------------------------------------
    * User-input event methods
    * ------------------------------------------------------------------------------------------ */
    @Override
    public void onCancelRequest() {
        super.onCancelRequest();
        // Reloads the stored settings, so the presenter shows the database values instead of the
        // state the cancelled request was setting.
        getLoaderManager().restartLoader(LOADER_ID_SETTINGS, null, settingsLoaderCallbacks);
    }

    /* ------------------------------------------------------------------------------------------
     * Private instance methods
     * ------------------------------------------------------------------------------------------ */
    private void refresh() {
        // Called from onViewCreated and onResume. The same wrapped GET is also built by
        // UpdateSettingsCallback after a successful update.
        Callback<Settings> callback = VehicleActivitySettingsDataPersistingCallback.wrap(vehicleId, new GetSettingsCallback(this));
        App.getMojioClient().rest().getVehicleActivitySettings(vehicleId).enqueue(callback);
    }

    /**
     * Picks one of four events from enabled and success. For example, TOWING with enabled false
     * and success true tracks TOW_OFF_SUCCESS.
     */
    private void trackRequestAnalytics(SettingNotification setting, boolean enabled, boolean success) {
        Event trackEvent;
        switch (setting) {
            case TRIP_START:
                if (enabled) {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_TRIP_START_ON_SUCCESS : Event.SETTINGS_NOTIFICATIONS_TRIP_START_ON_FAILURE;
                } else {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_TRIP_START_OFF_SUCCESS : Event.SETTINGS_NOTIFICATIONS_TRIP_START_OFF_FAILURE;
                }
                trackEvent(trackEvent);

                break;

            case TRIP_COMPLETE:
                if (enabled) {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_TRIP_END_ON_SUCCESS : Event.SETTINGS_NOTIFICATIONS_TRIP_END_ON_FAILURE;
                } else {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_TRIP_END_OFF_SUCCESS : Event.SETTINGS_NOTIFICATIONS_TRIP_END_OFF_FAILURE;
                }
                trackEvent(trackEvent);

                break;

            case LOW_FUEL:
                if (enabled) {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_LOW_FUEL_ON_SUCCESS : Event.SETTINGS_NOTIFICATIONS_LOW_FUEL_ON_FAILURE;
                } else {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_LOW_FUEL_OFF_SUCCESS : Event.SETTINGS_NOTIFICATIONS_LOW_FUEL_OFF_FAILURE;
                }
                trackEvent(trackEvent);

                break;

            case TOWING:
                if (enabled) {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_TOW_ON_SUCCESS : Event.SETTINGS_NOTIFICATIONS_TOW_ON_FAILURE;
                } else {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_TOW_OFF_SUCCESS : Event.SETTINGS_NOTIFICATIONS_TOW_OFF_FAILURE;
                }
                trackEvent(trackEvent);

                break;

            case CHECK_ENGINE:
                if (enabled) {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_ENGINE_LIGHT_ON_SUCCESS : Event.SETTINGS_NOTIFICATIONS_ENGINE_LIGHT_ON_FAILURE;
                } else {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_ENGINE_LIGHT_OFF_SUCCESS : Event.SETTINGS_NOTIFICATIONS_ENGINE_LIGHT_OFF_FAILURE;
                }
                trackEvent(trackEvent);

                break;

            case DTC:
                if (enabled) {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_DTC_ON_SUCCESS : Event.SETTINGS_NOTIFICATIONS_DTC_ON_FAILURE;
                } else {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_DTC_OFF_SUCCESS : Event.SETTINGS_NOTIFICATIONS_DTC_OFF_FAILURE;
                }
                trackEvent(trackEvent);

                break;

            case LOW_BATTERY:
                if (enabled) {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_BATTERY_ON_SUCCESS : Event.SETTINGS_NOTIFICATIONS_BATTERY_ON_FAILURE;
                } else {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_BATTERY_OFF_SUCCESS : Event.SETTINGS_NOTIFICATIONS_BATTERY_OFF_FAILURE;
                }
                trackEvent(trackEvent);

                break;

            case RECALLS:
                if (enabled) {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_RECALLS_ON_SUCCESS : Event.SETTINGS_NOTIFICATIONS_RECALLS_ON_FAILURE;
                } else {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_RECALLS_OFF_SUCCESS : Event.SETTINGS_NOTIFICATIONS_RECALLS_OFF_FAILURE;
                }
                trackEvent(trackEvent);
                break;

            case SERVICE_BULLETINS:
                if (enabled) {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_BULLETINS_ON_SUCCESS : Event.SETTINGS_NOTIFICATIONS_BULLETINS_ON_FAILURE;
                } else {
                    trackEvent = success ? Event.SETTINGS_NOTIFICATIONS_BULLETINS_OFF_SUCCESS : Event.SETTINGS_NOTIFICATIONS_BULLETINS_OFF_FAILURE;
                }
                trackEvent(trackEvent);
                break;

            // Values without a case, such as CONTEXTUAL_SOUNDS, track nothing.
            default:
                break;
        }
    }

    private void onSoundSettingsLoaded(VehicleSound sound) {
        // Sound settings reach the presenter only once the sound machine reports fully synced.
        // Until then, loader deliveries update only the cached vehicleSound.
        if(soundSettingsSyncStateMachine.isDataFullySynced()) {
            presenter.setSoundSettings(sound);
        }
    }
}
