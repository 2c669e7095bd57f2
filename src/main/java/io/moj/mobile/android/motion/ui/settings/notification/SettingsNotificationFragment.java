/*
 * Edits one notification setting, the SettingNotification passed in the arguments, for one
 * vehicle, and shows the results through SettingsNotificationPresenter. Three loaders feed it: the
 * vehicle (its name becomes the subtitle), the vehicle activity settings, and the local storage
 * entry "Motion.Sound.Vehicles", which holds a per-vehicle sound map. Turning the setting on or
 * off sends a Settings object with only this setting's flag to the server, then fetches the
 * settings again so they are persisted. Picking a sound plays a preview, reads the stored sound
 * map from the server, changes one entry and writes the whole map back. The network callbacks hold
 * the fragment weakly, and some of them also skip UI work unless the fragment is resumed.
 */
package io.moj.mobile.android.motion.ui.settings.notification;

import android.media.MediaPlayer;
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
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.java.sdk.model.stream.Settings;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.callback.SoundVehicleStorageUpdateDataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.VehicleActivitySettingsDataPersistingCallback;
import io.moj.mobile.android.motion.data.helper.StorageHelper;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.model.SoundSetting;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings;
import io.moj.mobile.android.motion.data.model.VehicleSound;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment;
import io.moj.mobile.android.motion.ui.shared.NotificationSound;
import io.moj.mobile.android.motion.util.ErrorUtils;
import io.moj.mobile.android.motion.util.NotificationUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment to update vehicle notification preferences (detailed, unique settings for each sub setting).
 */
public class SettingsNotificationFragment extends SettingsFragment implements SettingsNotificationPresenter.OnSettingsChangedListener {
    protected static final String ARG_VEHICLE_ID = "ARG_VEHICLE_ID";
    protected static final String ARG_SETTING = "ARG_SETTING";

    /**
     * Carried by UpdateSettingsCallback, so trackRequestAnalytics can choose between the on and
     * the off success or failure events.
     */
    protected static final int REQUEST_CODE_ON = 0;
    protected static final int REQUEST_CODE_OFF = 1;

    /**
     * Loader ids. onCancelRequest and the 403 branches restart loaders by these ids to reload
     * stored state.
     */
    private static final int LOADER_ID_VEHICLE = 0;
    private static final int LOADER_ID_SETTINGS = 1;
    private static final int LOADER_ID_VEHICLE_SOUNDS = 2;

    /**
     * The sound preview player. Only one exists at a time: it is released before a new preview
     * starts and in onPause.
     */
    private MediaPlayer player;
    /**
     * Read from the arguments in onCreate. It selects the title, the screen, the analytics events,
     * and which field of Settings or VehicleSound is read or written.
     */
    protected SettingNotification setting;
    protected String vehicleId;
    /**
     * Created in onCreateView. The loader callbacks call it, and they are only started in
     * onActivityCreated, which runs after the view exists.
     */
    protected SettingsNotificationPresenter presenter;

    private final LoaderManager.LoaderCallbacks<Vehicle> vehicleLoaderCallbacks = new LoaderManager.LoaderCallbacks<Vehicle>() {
        @Override
        public Loader<Vehicle> onCreateLoader(int id, Bundle args) {
            return new EntityLoader<>(getContext(), Vehicle.class, vehicleId);
        }

        @Override
        public void onLoadFinished(Loader<Vehicle> loader, Vehicle data) {
            setSubtitle(VehicleUtils.normalizeVehicleName(getContext(), data));
        }

        @Override
        public void onLoaderReset(Loader<Vehicle> loader) {

        }
    };

    private final LoaderManager.LoaderCallbacks<VehicleActivitySettings> settingsLoaderCallbacks = new LoaderManager.LoaderCallbacks<VehicleActivitySettings>() {
        @Override
        public Loader<VehicleActivitySettings> onCreateLoader(int id, Bundle args) {
            return new EntityLoader<>(getContext(), VehicleActivitySettings.class, vehicleId);
        }

        @Override
        public void onLoadFinished(Loader<VehicleActivitySettings> loader, VehicleActivitySettings data) {
            // The locally persisted settings; the presenter redraws the toggle state from them.
            presenter.setSettings(data);
        }

        @Override
        public void onLoaderReset(Loader<VehicleActivitySettings> loader) {

        }
    };

    private final LoaderManager.LoaderCallbacks<Storage> soundSettingLoaderCallback = new LoaderManager.LoaderCallbacks<Storage>() {
        @Override
        public Loader<Storage> onCreateLoader(int id, Bundle args) {
            // Uses the same storage key as the remote get and update calls, whose persisting
            // callbacks store the server value locally under that key.
            return new EntityLoader<>(getContext(), Storage.class, "Motion.Sound.Vehicles");
        }

        @Override
        public void onLoadFinished(Loader<Storage> loader, Storage data) {
            // If there is no stored map, or this vehicle has no entry, the presenter receives a
            // null sound.
            Map<String, VehicleSound> vehicleSoundMap = StorageHelper.getVehicleSoundMap(data);
            VehicleSound sound = vehicleSoundMap == null ? null : vehicleSoundMap.get(vehicleId);
            onSoundSettingsLoaded(sound);
        }

        @Override
        public void onLoaderReset(Loader<Storage> loader) {

        }
    };

    /**
     * onCreate reads this bundle back; setting goes in as a Serializable.
     */
    public static Bundle newArguments(@NonNull String vehicleId, @NonNull SettingNotification setting) {
        Bundle args = new Bundle();
        args.putString(ARG_VEHICLE_ID, vehicleId);
        args.putSerializable(ARG_SETTING, setting);
        return args;
    }

    public static SettingsNotificationFragment newInstance(@NonNull String vehicleId, SettingNotification setting) {
        SettingsNotificationFragment f = new SettingsNotificationFragment();
        f.setArguments(newArguments(vehicleId, setting));
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is dereferenced without a check, so the fragment needs arguments from
        // newInstance or newArguments.
        vehicleId = getArguments().getString(ARG_VEHICLE_ID);
        setting = (SettingNotification) getArguments().getSerializable(ARG_SETTING);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_notification_detailed, container, false);
        // The custom-notification section of the shared layout is hidden on this screen.
        root.findViewById(R.id.container_settings_custom_notification).setVisibility(View.GONE);

        presenter = new SettingsNotificationPresenter(root, setting);
        presenter.setOnSettingsChangedListener(this);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started here rather than in onCreate so that presenter already exists when results
        // arrive.
        getLoaderManager().initLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_SETTINGS, null, settingsLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_VEHICLE_SOUNDS, null, soundSettingLoaderCallback);

        String userId = Preference.PRIMARY_USER.getValue(getContext());
        // The server is asked only when a primary user is stored. The persisting wrapper saves the
        // value locally, and GetSoundSettingsCallback only reports errors.
        if (userId != null) {
            App.getMojioClient().storage().getStorageValue(Resource.USER.getPath(), userId, "Motion.Sound.Vehicles")
                    .enqueue(new SoundVehicleStorageUpdateDataPersistingCallback(App.getContext(), "Motion.Sound.Vehicles", new GetSoundSettingsCallback(this)));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops and frees the preview so that no sound keeps playing after the screen leaves the
        // foreground.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    public int getTitleResId() {
        return setting.titleResId;
    }

    @Override
    public Screen getScreen() {
        return setting.screen;
    }

    // SettingsNotificationPresenter.OnSettingsChangedListener methods

    @Override
    public void onToggle(boolean enabled) {
        // Event for notification setting change
        trackEvent(enabled ? setting.notificationOnEvent : setting.notificationOffEvent);

        // Turn on/off setting
        Settings settings = new Settings();
        // Only the field for this setting is set on a fresh Settings object; the default case
        // sends it with no field set.
        switch (setting) {
            case TRIP_COMPLETE:
                settings.setEnableTripCompletedActivity(enabled);
                break;
            case LOW_FUEL:
                settings.setEnableLowFuelActivity(enabled);
                break;
            case SPEED_LIMIT:
                settings.setEnableSpeedActivity(enabled);
                break;
            case DISTURBANCE:
                settings.setEnableDisturbanceActivity(enabled);
                break;
            case TOWING:
                settings.setEnableTowActivity(enabled);
                break;
            case CHECK_ENGINE:
                settings.setEnableCheckEngineActivity(enabled);
                break;
            case LOW_BATTERY:
                settings.setEnableLowBatteryActivity(enabled);
                break;
            case DTC:
                settings.setEnableDtcActivity(enabled);
                break;
            case RECALLS:
                settings.setEnableRecallActivity(enabled);
                break;
            case SERVICE_BULLETINS:
                settings.setEnableServiceBulletinActivity(enabled);
                break;
            default:
                break;
        }
        // The request code records whether this was an on or an off request for analytics. The
        // message is shown while the request runs.
        Request<MessageResponse> request = new Request<>(App.getMojioClient().rest().updateVehicleActivitySettings(vehicleId, settings))
                .withCallback(new UpdateSettingsCallback(this, enabled ? REQUEST_CODE_ON : REQUEST_CODE_OFF))
                .withMessage(getString(R.string.settings_notifications_progress_dialog_message));
        getRequestHelper().enqueue(request);
    }

    @Override
    public void onCheckedChanged(NotificationSound sound) {
        // Any earlier preview is stopped and freed before a new one is created.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        // DEFAULT plays the system default notification sound, NO_SOUND leaves player null so
        // nothing plays, and any other sound plays its bundled resource.
        if (sound == NotificationSound.DEFAULT) {
            player = MediaPlayer.create(getContext(), android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
        } else if (sound != NotificationSound.NO_SOUND) {
            player = MediaPlayer.create(getContext(), sound.getSoundResId());
        }

        // MediaPlayer.create returns null when it cannot prepare the sound, so this check covers
        // that case as well as NO_SOUND.
        if (player != null) {
            player.start();
        }

        // fetch the current stored sound settings before updating them
        getDialogHelper().showProgress(R.string.updating);
        // Read-modify-write: the stored map is fetched first, so that writing the whole map back
        // keeps other vehicles' and other settings' sounds.
        String userId = Preference.PRIMARY_USER.getValue(getContext());
        App.getMojioClient().storage().getStorageValue(Resource.USER.getPath(), userId, "Motion.Sound.Vehicles").enqueue(new PrePutSoundSettingsCallback(this, sound, vehicleId));
    }

    @Override
    public void onCancelRequest() {
        super.onCancelRequest();
        // Reloads the stored settings, so the presenter shows the last persisted state instead of
        // the unsent change.
        getLoaderManager().restartLoader(LOADER_ID_SETTINGS, null, settingsLoaderCallbacks);
    }

    // Protected methods

    protected void trackRequestAnalytics(int requestCode, boolean success) {
        // Request codes other than on or off are ignored.
        switch (requestCode) {
            case REQUEST_CODE_ON:
                trackEvent(success ? setting.notificationOnSuccessEvent : setting.notificationOnFailureEvent);
                break;
            case REQUEST_CODE_OFF:
                trackEvent(success ? setting.notificationOffSuccessEvent : setting.notificationOffFailureEvent);
                break;
            default:
                // Do nothing
                break;
        }
    }

    protected void onSoundSettingsLoaded(VehicleSound vehicleSound) {
        // The dismissal is posted through handler so it runs after the loader callback returns;
        // the support library does not allow fragment dialog transactions inside onLoadFinished.
        handler.post(new DismissProgressRunnable(this));
        presenter.setSound(vehicleSound);
    }

    // Static methods

    public static SoundSetting getSettingsSpecificSound(SettingNotification setting, VehicleSound vehicleSound) {
        // vehicleSound is dereferenced directly, so it must not be null. The method returns null
        // when that sub-setting was never stored, and callers substitute
        // SoundSetting.newDefault().
        switch (setting) {
            case TRIP_COMPLETE:
                return vehicleSound.getTripComplete();
            case LOW_FUEL:
                return vehicleSound.getLowFuel();
            case SPEED_LIMIT:
                return vehicleSound.getSpeed();
            case DISTURBANCE:
                return vehicleSound.getDisturbance();
            case TOWING:
                return vehicleSound.getTowing();
            case CHECK_ENGINE:
                return vehicleSound.getCheckEngine();
            case LOW_BATTERY:
                return vehicleSound.getLowBattery();
            case DTC:
                return vehicleSound.getDtc();
            case RECALLS:
                return vehicleSound.getRecalls();
            case SERVICE_BULLETINS:
                return vehicleSound.getServiceBulletins();
            default:
                return null;
        }
    }

    // Private methods

    private void setSettingsSpecificSound(VehicleSound vehicleSound, SettingNotification setting, SoundSetting soundSetting) {
        // The write-side counterpart of getSettingsSpecificSound; it changes vehicleSound in
        // place, which is an entry of the map that is written back.
        switch (setting) {
            case TRIP_COMPLETE:
                vehicleSound.setTripComplete(soundSetting);
                break;
            case LOW_FUEL:
                vehicleSound.setLowFuel(soundSetting);
                break;
            case SPEED_LIMIT:
                vehicleSound.setSpeed(soundSetting);
                break;
            case DISTURBANCE:
                vehicleSound.setDisturbance(soundSetting);
                break;
            case TOWING:
                vehicleSound.setTowing(soundSetting);
                break;
            case CHECK_ENGINE:
                vehicleSound.setCheckEngine(soundSetting);
                break;
            case LOW_BATTERY:
                vehicleSound.setLowBattery(soundSetting);
                break;
            case DTC:
                vehicleSound.setDtc(soundSetting);
                break;
            case RECALLS:
                vehicleSound.setRecalls(soundSetting);
                break;
            case SERVICE_BULLETINS:
                vehicleSound.setServiceBulletins(soundSetting);
                break;
            default:
                break;
        }
    }

    // Inner classes

    private static class PrePutSoundSettingsCallback implements Callback<String> {
        /**
         * First step of saving a sound choice. It reads the current storage value, changes this
         * setting's entry and enqueues the update. The fragment is held weakly so a pending call
         * does not keep it alive.
         */
        private WeakReference<SettingsNotificationFragment> parentRef;
        private NotificationSound notificationSound;
        private String vehicleId;

        PrePutSoundSettingsCallback(SettingsNotificationFragment parent, NotificationSound notificationSound, String vehicleId) {
            parentRef = new WeakReference<>(parent);
            this.notificationSound = notificationSound;
            this.vehicleId = vehicleId;
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            SettingsNotificationFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                // A 404 is handled like a success rather than as an error, so the update goes
                // ahead from whatever NotificationUtils makes of the body.
                if (response.isSuccessful() || response.code() == 404) {
                    try {
                        Map<String, VehicleSound> vehicleSoundMap = NotificationUtils.getVehicleSoundMap(response.body());
                        VehicleSound vehicleSound = NotificationUtils.getVehicleSound(vehicleSoundMap, vehicleId);
                        SoundSetting soundSetting = SettingsNotificationFragment.getSettingsSpecificSound(parent.setting, vehicleSound);
                        // A sub-setting that was never stored starts from the default.
                        if (soundSetting == null) {
                            soundSetting = SoundSetting.newDefault();
                        }
                        // For DEFAULT, only useDefault is turned on and the previously stored
                        // sound stays. For example, with a stored CHIME, choosing DEFAULT keeps
                        // CHIME but sets useDefault to true; any other choice clears useDefault
                        // and stores the chosen sound.
                        if (notificationSound == NotificationSound.DEFAULT) {
                            soundSetting.setUseDefault(true);
                        } else {
                            soundSetting.setUseDefault(false);
                            soundSetting.setSound(notificationSound);
                        }
                        parent.setSettingsSpecificSound(vehicleSound, parent.setting, soundSetting);

                        // The whole map is serialized and sent, replacing the stored value.
                        // PutSoundSettingsCallback later dismisses the progress dialog shown in
                        // onCheckedChanged.
                        String value = App.getGson().toJson(vehicleSoundMap);
                        String userId = Preference.PRIMARY_USER.getValue(parent.getContext());
                        App.getMojioClient().storage().updateStorage(Resource.USER.getPath(), userId, "Motion.Sound.Vehicles", value)
                                .enqueue(new SoundVehicleStorageUpdateDataPersistingCallback(App.getContext(), "Motion.Sound.Vehicles", new PutSoundSettingsCallback(parent)));
                    } catch (JsonSyntaxException e) {
                        // A body that cannot be parsed is reported with status 400.
                        parent.getDialogHelper().showError(false, 400);
                    }
                } else {
                    parent.getDialogHelper().showError(false, response.code());
                }
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            SettingsNotificationFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                // The timeout flag lets the dialog helper tell a timeout apart from other network
                // failures.
                parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
            }
        }
    }

    protected static class PutSoundSettingsCallback implements Callback<String> {
        /**
         * Second step of saving a sound. It dismisses the progress on success and reports errors
         * otherwise, but only while the fragment is resumed.
         */
        private WeakReference<SettingsNotificationFragment> parentRef;

        PutSoundSettingsCallback(SettingsNotificationFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            SettingsNotificationFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                if (response.isSuccessful()) {
                    parent.getDialogHelper().dismissProgress();
                } else if (response.code() == 403) {
                    parent.getDialogHelper().showModalError(R.string.dialog_title_network_error, ErrorUtils.getErrorResId(App.getGson(), response, R.string.error_unauthorized), true);
                    parent.getLoaderManager().restartLoader(LOADER_ID_VEHICLE_SOUNDS, null, parent.soundSettingLoaderCallback);
                } else {
                    parent.getDialogHelper().showError(false, response.code());
                }
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            SettingsNotificationFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
            }
        }
    }

    protected static class GetSoundSettingsCallback implements Callback<String> {
        /**
         * Handles the remote fetch made in onActivityCreated. Its persisting wrapper stores the
         * value locally, so this callback only reports errors other than 404, which means nothing
         * is stored yet.
         */
        private WeakReference<SettingsNotificationFragment> parentRef;

        GetSoundSettingsCallback(SettingsNotificationFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            SettingsNotificationFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                if (!response.isSuccessful() && response.code() != 404) {
                    parent.getDialogHelper().showError(false, response.code());
                }
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            SettingsNotificationFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
            }
        }
    }

    protected static class UpdateSettingsCallback implements Callback<MessageResponse> {
        /**
         * Handles the result of turning a setting on or off. Unlike the sound callbacks, it does
         * not check isResumed. On success, the progress dialog stays open until
         * GetSettingsCallback dismisses it.
         */
        private WeakReference<SettingsNotificationFragment> parentRef;
        private int requestCode;

        UpdateSettingsCallback(SettingsNotificationFragment parent, int requestCode) {
            parentRef = new WeakReference<>(parent);
            this.requestCode = requestCode;
        }

        @Override
        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
            SettingsNotificationFragment parent = parentRef.get();
            if (parent != null) {
                if (response.isSuccessful()) {
                    // The refetch is wrapped so that the returned settings are persisted for
                    // vehicleId, and the settings loader then reflects the change.
                    Callback<Settings> callback = VehicleActivitySettingsDataPersistingCallback.wrap(parent.vehicleId, new GetSettingsCallback(parent));
                    App.getMojioClient().rest().getVehicleActivitySettings(parent.vehicleId).enqueue(callback);
                } else if (response.code() == 403) {
                    parent.getDialogHelper().showModalError(R.string.dialog_title_network_error, ErrorUtils.getErrorResId(App.getGson(), response, R.string.error_unknown), true);
                    // Reloads the stored settings so the toggle goes back to its persisted state
                    // after a 403.
                    parent.getLoaderManager().restartLoader(LOADER_ID_SETTINGS, null, parent.settingsLoaderCallbacks);
                } else {
                    parent.getDialogHelper().showError(false, response.code());
                }
                // Runs for every HTTP response, success or not; onFailure tracks no event.
                parent.trackRequestAnalytics(requestCode, response.isSuccessful());
            }
        }

        @Override
        public void onFailure(Call<MessageResponse> call, Throwable t) {
            SettingsNotificationFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showModalError(true);
            }
        }
    }

    protected static class GetSettingsCallback implements Callback<Settings> {
        /**
         * Final step of turning a setting on or off: once the refetched settings arrive, it closes
         * the edit-text dialog, if one is open, and the progress dialog.
         */
        private WeakReference<SettingsNotificationFragment> parentRef;

        GetSettingsCallback(SettingsNotificationFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<Settings> call, Response<Settings> response) {
            SettingsNotificationFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().dismiss(EditTextDialogFragment.TAG);
                parent.getDialogHelper().dismissProgress();
            }
        }

        @Override
        public void onFailure(Call<Settings> call, Throwable t) {
            SettingsNotificationFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showModalError(true);
            }
        }
    }

}
