/*
 * Edits an existing geofence or builds a new one. Three loaders supply the sorted vehicle list,
 * the stored geofence and the user's per-geofence sound map, and setGeofence merges them into one
 * working Geofence that it pushes to a presenter. The presenter owns the views and reports edits
 * back through listener callbacks, each of which sets settingChanged so that back navigation can
 * offer save or discard. Saving sends a create or update call; on success, a chain of callbacks
 * reads the user's remote sound map, patches this geofence's entry, writes the whole map back, and
 * only then closes the fragment. The exiting flag records that a save began from leaving the
 * screen, so the name dialog can resume that save.
 */
package io.moj.mobile.android.motion.ui.settings.geofence;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.moj.java.sdk.Resource;
import io.moj.java.sdk.model.Geofence;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.java.sdk.model.values.Distance;
import io.moj.java.sdk.model.values.Region;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.SoundGeofenceStorageUpdateDataPersistingCallback;
import io.moj.mobile.android.motion.data.helper.StorageHelper;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.data.model.MeasurementUnit;
import io.moj.mobile.android.motion.data.model.SoundSetting;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.CarPickerFragment;
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment;
import io.moj.mobile.android.motion.ui.shared.NotificationSound;
import io.moj.mobile.android.motion.util.ErrorUtils;
import io.moj.mobile.android.motion.util.GeofenceUtils;
import io.moj.mobile.android.motion.util.NotificationUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.VehicleNameComparator;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the presenter's change listener, the save button's click listener, the unsaved-changes
 * dialog's button listener, and the sound picker's listener.
 */
public class SettingsEditGeofenceFragment extends SettingsFragment implements SettingsEditGeofencePresenter.OnSettingsChangedListener, View.OnClickListener, DialogInterface.OnClickListener, SettingsGeofenceSoundSwitchDialogFragment.OnSoundChangedListener {

    /**
     * Argument key for the geofence id; a null or empty id makes the screen create a new geofence.
     */
    private static final String ARG_GEOFENCE_ID = "ARG_GEOFENCE_ID";
    /**
     * Loader ids only need to differ within this fragment's LoaderManager; the callbacks below are
     * registered under them.
     */
    private static final int LOADER_ID_GEOFENCE = 0;
    private static final int LOADER_ID_VEHICLES = 1;
    private static final int LOADER_ID_VEHICLE_SOUNDS = 2;
    /**
     * Target request code of the missing-name alert; onActivityResult answers it by opening an
     * empty name dialog.
     */
    private static final int REQUEST_EDIT_NAME = 0;
    /**
     * Target request code of the name edit dialog, whose trimmed text comes back in the
     * RESULT_TEXT extra.
     */
    private static final int REQUEST_EDIT_NAME_DONE = 1;
    /**
     * Read only by onActivityResult; REQUEST_CREATED_GEOFENCE is read only by setGeofence, so the
     * equal values are never compared in the same switch.
     */
    private static final int REQUEST_CODE_CARS = 3;
    /**
     * Result codes for setGeofence: INITIALIZED only refreshes the display, CREATED also reloads
     * the geofence loader under the new id, and any other code stops after the title.
     */
    private static final int REQUEST_CREATED_GEOFENCE = 3;
    private static final int REQUEST_INITIALIZED_GEOFENCE = 4;
    /**
     * Alert kinds understood by showAlertDialog.
     */
    private static final int ALERT_UNSAVED_CHANGES = 2;
    private static final int ALERT_MISSING_FENCE_NAME = 3;

    private static final String TAG = SettingsEditGeofenceFragment.class.getSimpleName();

    /**
     * States that save() moves through: start the request, finish after success, or reset after
     * failure.
     */
    private static final int REQUEST_SAVE_GEOFENCE = 0;
    private static final int REQUEST_SAVE_DONE = 1;
    private static final int REQUEST_SAVE_FAILED = 2;

    /**
     * Working copy that every edit changes; it stays null until a loader delivers one or
     * setGeofence builds one from a location.
     */
    private Geofence geofence;

    /**
     * Taken from the arguments; for a new geofence it stays empty until setGeofence adopts the id
     * of the created geofence.
     */
    private String geofenceId;
    /**
     * Name of the stored geofence as last loaded, shown as the title on each resume.
     */
    private String lastSavedGeofenceName;
    private SettingsEditGeofencePresenter presenter;
    /**
     * This geofence's entry in the sound map; null when there is no entry, and save then sends
     * NOTIFY.
     */
    private SoundSetting soundSetting;

    /**
     * Pass null to open the editor for a new geofence.
     */
    public static SettingsEditGeofenceFragment newInstance(@Nullable final String geofenceId) {
        SettingsEditGeofenceFragment fragment = new SettingsEditGeofenceFragment();
        fragment.setArguments(SettingsEditGeofenceFragment.newArguments(geofenceId));
        return fragment;
    }

    public static Bundle newArguments(final String geofenceId) {
        Bundle args = new Bundle();
        args.putString(ARG_GEOFENCE_ID, geofenceId);
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on arguments having been set, as newInstance does.
        geofenceId = getArguments().getString(ARG_GEOFENCE_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_geofence_edit, container, false);
        // The presenter is built here, before onActivityCreated starts the loaders, because their
        // callbacks call setGeofence, which writes to it.
        presenter = new SettingsEditGeofencePresenter(root,
                App.getUnitConversionManager(), getChildFragmentManager());
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //initialize loader and get all vehicle data
        getLoaderManager().initLoader(LOADER_ID_VEHICLES, null,
                vehiclesLoaderCallbacks);
        // Both the vehicle and geofence loads end in setGeofence, so the display is rebuilt by
        // whichever of them finishes last.
        getLoaderManager().initLoader(LOADER_ID_GEOFENCE, null, geofenceLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_VEHICLE_SOUNDS, null, soundSettingLoaderCallback);
        String userId = Preference.PRIMARY_USER.getValue(getContext());

        // Asks the server for the user's sound-map value; GetSoundSettingsCallback only reports
        // errors other than 404, and the shown sound comes from the sound loader.
        App.getMojioClient().storage()
                .getStorageValue(Resource.USER.getPath(), userId, "Motion.Sound.Geofences")
                .enqueue(new SoundGeofenceStorageUpdateDataPersistingCallback(
                        App.getContext(), "Motion.Sound.Geofences", new GetSoundSettingsCallback(this)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dialog results arrive here through each dialog's target request code.
        switch (requestCode) {
            case REQUEST_EDIT_NAME:
                // OK on the missing-name alert opens an empty name dialog; dismissing the alert
                // ends any exit flow.
                if (resultCode == Activity.RESULT_OK) {
                    showEditNameDialog("");
                } else {
                    exiting = false;
                }
                break;
            case REQUEST_EDIT_NAME_DONE:
                if (resultCode == Activity.RESULT_OK) {
                    String result = data == null ? null : data.getStringExtra("RESULT_TEXT");
                    // The name is trimmed before the check, so "  abc  " counts as 3 characters
                    // against geofence_name_max_length.
                    result = result==null?result:result.trim();
                    // A name that is too long leaves the dialog open with an error, since it is
                    // built with autoDismiss(false), and cancels the exit flow.
                    if(result!=null&&result.length()>getResources().getInteger(R.integer.geofence_name_max_length)){
                        getDialogHelper().setEditDialogError(R.string.error_max_length);
                        exiting = false;
                        break;
                    }
                    // The name goes to both the view and the geofence; even an empty name marks
                    // the screen as changed.
                    presenter.setGeofenceName(result);
                    geofence.setName(result);
                    settingChanged = true;

                    getDialogHelper().dismiss(EditTextDialogFragment.TAG);

                    // The save resumes only if the name was asked for while leaving the screen and
                    // the name is non-empty; otherwise the exit flow ends here.
                    if (result != null && !TextUtils.isEmpty(result) && exiting) {
                        save(REQUEST_SAVE_GEOFENCE);
                    } else {
                        exiting = false;
                    }
                } else {
                    exiting = false;
                }
                break;
            case REQUEST_CODE_CARS:
                if (resultCode == Activity.RESULT_OK) {
                    List<String> newVehicleIdList = CarPickerFragment.getSelectedVehicles(data);
                    // The old and new selections are compared as sets, with null treated as empty,
                    // so [a, b] against [b, a] is not a change.
                    Set<String> newSelectedVehicles = newVehicleIdList == null ? Collections.<String>emptySet() : new HashSet<>(newVehicleIdList);
                    Set<String> selectedVehicles = vehicleIdList == null ? Collections.<String>emptySet() : new HashSet<>(vehicleIdList);
                    settingChanged = settingChanged || !newSelectedVehicles.equals(selectedVehicles);

                    // The new list replaces the selection that save() later writes into the
                    // geofence.
                    vehicleIdList = newVehicleIdList;
                    presenter.setSelectedVehicleNames(vehicleIdList, vehicleList);
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
        // After the fragment is recreated, the restored name dialog is pointed at this instance
        // with its old request code, so its result still arrives here.
        EditTextDialogFragment f = (EditTextDialogFragment) getDialogHelper().getDialog(EditTextDialogFragment.TAG);
        if (f != null) {
            f.setTargetFragment(this, f.getTargetRequestCode());
        }

        // Set by the geofence loader; null while the geofence is new, leaving the default title.
        if (lastSavedGeofenceName != null) {
            getActivity().setTitle(lastSavedGeofenceName);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops and frees any sound preview, so it does not keep playing while the screen is
        // hidden.
        if(player != null) {
            player.stop();
            player.release();
            player = null;
        }

        presenter.onPause();
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_geofences_edit_title;
    }

    @Override
    public Screen getScreen() {
        return Screen.SETTINGS_GEOFENCE_EDIT;
    }

    @Override
    public void onNameChanged(String name) {
        showEditNameDialog(name);
    }

    @Override
    public void onAlertChanged(boolean enabled) {
        settingChanged = true;
        // The switch maps to ALWAYS or NEVER; the value is sent to the server only on save.
        geofence.setNotificationSetting(enabled ? Geofence.State.ALWAYS : Geofence.State.NEVER);
        trackEvent(enabled ? Event.SETTINGS_GEOFENCE_TAP_ON : Event.SETTINGS_GEOFENCE_TAP_OFF);
    }

    /**
     * Only reports the swipe direction and flags a change; it does nothing before a geofence
     * exists.
     */
    @Override
    public void onRadiusChanged(int meters) {
        if (geofence != null) {
            Distance radius = GeofenceUtils.getRadius(geofence);
            if (!SanityUtils.isNull(radius)) {
                // Converts the geofence's stored radius to whole meters, truncated by the cast;
                // for example 0.5 km gives 500, so a new value of 600 is tracked as SWIPE_RIGHT.
                int iniMeters = (int) SanityUtils.getUnit(radius)
                        .convertTo(DistanceUnit.METERS)
                        .convert(SanityUtils.getValue(radius));
                trackEvent(meters > iniMeters ? Event.SETTINGS_GEOFENCE_SWIPE_RIGHT : Event.SETTINGS_GEOFENCE_SWIPE_LEFT);
            }
            settingChanged = true;
        }
    }

    @Override
    public void onCenterChanged() {
        settingChanged = true;
    }

    @Override
    public void onGeofenceSoundClicked() {
        // The picker opens on the sound currently set for this geofence.
        SettingsGeofenceSoundSwitchDialogFragment dialogFragment = SettingsGeofenceSoundSwitchDialogFragment.newInstance(NotificationUtils.getGeofenceSoundNotification(soundSetting));
        dialogFragment.setListener(this);
        dialogFragment.show(getFragmentManager(), SettingsGeofenceSoundSwitchDialogFragment.TAG);
    }

    /**
     * The sound preview player; at most one is kept, and each new preview or commit releases the
     * previous one.
     */
    private MediaPlayer player;

    /**
     * Called while the user browses sounds, to play a preview rather than to store a choice.
     */
    @Override
    public void onSoundChanged(NotificationSound sound) {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        if (sound == NotificationSound.DEFAULT) {
            // DEFAULT plays the system notification sound, and NO_SOUND leaves the player null, so
            // nothing plays.
            player = MediaPlayer.create(getContext(), Settings.System.DEFAULT_NOTIFICATION_URI);
        } else if (sound != NotificationSound.NO_SOUND) {
            player = MediaPlayer.create(getContext(), sound.getSoundResId());
        }
        // MediaPlayer.create returns null when it fails, so start is guarded.
        if (player != null) {
            player.start();
        }
    }

    /**
     * The user's committed choice; it stops any preview first.
     */
    @Override
    public void onSoundSet(NotificationSound sound) {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        // Choosing the sound already set is not counted as a change.
        if (NotificationUtils.getGeofenceSoundNotification(soundSetting) != sound) {
            settingChanged = true;

            // With no stored entry, a default SoundSetting is created lazily to hold the choice.
            if (soundSetting == null) {
                soundSetting = SoundSetting.newDefault();
            }

            soundSetting.setSound(sound);
        }

        presenter.setSound(sound);
    }


    @Override
    public void onCarsClicked() {
        // The picker starts on the current selection and returns its result to onActivityResult
        // under REQUEST_CODE_CARS.
        CarPickerFragment dialog =
                CarPickerFragment.newInstance(getString(R.string.settings_geofences_car_picker_description), vehicleIdList, null);
        dialog.setTargetFragment(this, REQUEST_CODE_CARS);
        dialog.setVehicles(vehicleList);
        dialog.show(getFragmentManager(), CarPickerFragment.TAG);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_save, menu);
        // onClick only saves when the clicked view's id is btn_save, so the action view in
        // menu_save must carry that id.
        View actionView = menu.findItem(R.id.save).getActionView();
        actionView.setOnClickListener(this);
    }

    @Override
    public boolean onBackPressed() {
        // With unsaved changes, back opens the save, discard or cancel dialog and sets exiting, so
        // that naming the geofence during this flow saves at once.
        boolean handled = true;
        if (settingChanged) {
            showAlertDialog(ALERT_UNSAVED_CHANGES);
            exiting = true;
        } else {
            handled = super.onBackPressed();
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                // A save started from the button is not an exit flow, so after naming the geofence
                // from the missing-name alert the user presses save again.
                exiting = false;
                if (presenter.hasGeofenceName()) {
                    save(REQUEST_SAVE_GEOFENCE);
                } else {
                    showAlertDialog(ALERT_MISSING_FENCE_NAME);
                }
                break;
            default:
                break;
        }
    }

    /**
     * True while leaving with unsaved changes; a name confirmed in the name dialog then triggers
     * the save directly.
     */
    private boolean exiting = false;

    /**
     * Set by every edit callback and cleared only after a successful save; onBackPressed reads it.
     */
    private boolean settingChanged = false;
    /**
     * Sorted by vehicle name in the vehicles loader; it feeds the picker and the default
     * selection.
     */
    private List<Vehicle> vehicleList = new ArrayList<>();
    /**
     * Selected vehicle ids, copied into the geofence on save.
     */
    private List<String> vehicleIdList = new ArrayList<>();

    public void exit() {
        // Isn't safe or necessary to execute FragmentTransactions when we aren't alive any more
        if (isResumed()) {
            // Pops back to and including the back stack entry named TAG, so this fragment must
            // have been added under that name.
            getSettingsActivity().getSupportFragmentManager().popBackStackImmediate(TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * With a fence, it fixes the region, adopts the id and title, and refreshes the presenter.
     * With no fence and no id, it builds a new geofence once vehicles are loaded, then calls
     * itself again.
     */
    private void setGeofence(Geofence fence, int result) {
        if (fence != null) {
            geofence = fence;
            // GEOFENCE RADIUS CHECK-- IF REGION IS MISSING, GIVE IT DEFAULTS
            if (geofence.getRegion() == null
                    || geofence.getRegion().getLat() == 0 && geofence.getRegion().getLng() == 0) {
                geofence.setRegion(createNewGeofence().getRegion());
            } else if (geofence.getRegion().getRadius() == null || geofence.getRegion().getRadius().getValue() == 0) {

                // A missing or zero radius gets the default radius and keeps the existing center.
                Region region = createNewGeofence().getRegion();
                region.setLat(geofence.getRegion().getLat());
                region.setLng(geofence.getRegion().getLng());
                geofence.setRegion(region);
            }
            // Adopting the id of a newly created geofence lets the geofence loader and the sound
            // lookup use it.
            if (TextUtils.isEmpty(geofenceId)) {
                geofenceId = geofence.getId();
            }

            if (!TextUtils.isEmpty(geofence.getName())) {
                getActivity().setTitle(geofence.getName());
            }

            // Any other code returns here. For example, UpdateGeofenceCallback passes
            // REQUEST_SAVE_GEOFENCE (0) when an update gets 201, and only the region and title
            // change.
            switch (result) {
                case REQUEST_INITIALIZED_GEOFENCE:
                    break;
                case (REQUEST_CREATED_GEOFENCE):
                    // onCreateLoader reads geofenceId, so recreating the loader makes it load the
                    // geofence under its newly adopted id.
                    getLoaderManager().destroyLoader(LOADER_ID_GEOFENCE);
                    getLoaderManager().initLoader(LOADER_ID_GEOFENCE, null, geofenceLoaderCallbacks);
                    break;
                default:
                    return;

            }

            if (!TextUtils.isEmpty(geofence.getName())) {
                presenter.setGeofenceName(geofence.getName());
            }

            // The selection is rebuilt from the stored vehicle ids; a geofence without ids starts
            // with every loaded vehicle selected, while an empty array selects none.
            vehicleIdList.clear();

            if (geofence.getVehicleIds() != null) {
                vehicleIdList.addAll(Arrays.asList(geofence.getVehicleIds()));
            } else {
                if (!vehicleList.isEmpty()) {
                    for (Vehicle vehicle : vehicleList) {
                        vehicleIdList.add(vehicle.getId());
                    }
                }
            }

            presenter.setGeofence(geofence);
            presenter.setSelectedVehicleNames(vehicleIdList, vehicleList);
            // Edits reach this fragment only after the geofence has been pushed to the presenter.
            presenter.setOnSettingsChangedListener(this);
        } else if (geofence == null && TextUtils.isEmpty(geofenceId)) {
            // A new geofence waits for the vehicle list, so it is built on the vehicles loader's
            // call rather than the geofence loader's.
            if (!vehicleList.isEmpty()) {
                // Location order: the user's last position, then the selected vehicle's location,
                // then the fixed fallback below.
                LatLng toFence = App.getGoogleApiClientHelper().getLastUserLatLng();
                if (toFence != null) {
                    geofence = GeofenceUtils.fromLocation((float) toFence.latitude, (float) toFence.longitude, getDefaultGeofenceRadius());
                }
                if (geofence == null) {
                    String vehicleId = Preference.SELECTED_VEHICLE.getValue(getContext());

                    for (Vehicle vehicle : vehicleList) {
                        // The selected vehicle is matched case-insensitively; one without a
                        // location is skipped, which leads to the fallback.
                        if (vehicle.getId().equalsIgnoreCase(vehicleId)) {
                            if (vehicle.getLocation() != null) {
                                geofence = GeofenceUtils.fromLocation(vehicle.getLocation(), getDefaultGeofenceRadius());
                                break;
                            }
                        }
                    }
                }
                if (geofence == null) {
                    // Fallback location if we have no user or vehicle location available
                    float GHQ_LATITUDE = 49.278828f;
                    float GHQ_LONGITUDE = -123.12726f;
                    geofence = GeofenceUtils.fromLocation(GHQ_LATITUDE, GHQ_LONGITUDE, getDefaultGeofenceRadius());
                }
                // New geofences start with alerts on.
                geofence.setNotificationSetting(Geofence.State.ALWAYS);
                // Now that the geofence is set, this call takes the first branch and fills the
                // presenter.
                setGeofence(geofence, REQUEST_INITIALIZED_GEOFENCE);

            }
        }

    }

    /**
     * setGeofence uses only its region, as a default center and radius. The user's location comes
     * first, then the selected vehicle's, then the fixed fallback point.
     */
    private Geofence createNewGeofence() {
        Geofence editedGeofence = null;

        LatLng userLatLng = App.getGoogleApiClientHelper().getLastUserLatLng();

        // We want our initial geofence to be at the location of the user
        if (userLatLng == null) {
            // if we don't have a user's current location, we'll fall back to the current vehicle's location
            String vehicleId = Preference.SELECTED_VEHICLE.getValue(getContext());
            for (Vehicle vehicle : vehicleList) {
                if (vehicle.getId().equalsIgnoreCase(vehicleId)) {
                    editedGeofence = GeofenceUtils.fromLocation(vehicle.getLocation(), getDefaultGeofenceRadius());
                    break;
                }
            }
        } else {
            editedGeofence = GeofenceUtils.fromLocation((float) userLatLng.latitude, (float) userLatLng.longitude, getDefaultGeofenceRadius());
        }

        if (editedGeofence == null) {
            // Fallback location if we have no user or vehicle location available
            float GHQ_LATITUDE = 49.278828f;
            float GHQ_LONGITUDE = -123.12726f;
            editedGeofence = GeofenceUtils.fromLocation(GHQ_LATITUDE, GHQ_LONGITUDE, getDefaultGeofenceRadius());
        }

        return editedGeofence;
    }

    /**
     * Non-metric users get the geofence_default_radius_meters_for_miles resource instead of the
     * metric one.
     */
    private int getDefaultGeofenceRadius() {
        return getResources().getInteger(
                MeasurementUnit.fromKey(Preference.MEASUREMENT_UNIT.getValue(getContext()))
                        == MeasurementUnit.METRIC ?
                        R.integer.geofence_default_radius_meters :
                        R.integer.geofence_default_radius_meters_for_miles);
    }

    /**
     * REQUEST_SAVE_GEOFENCE starts the request; the callbacks call back in with DONE or FAILED,
     * and both close the progress dialog opened at the start.
     */
    private void save(int status) {
        switch (status) {
            case REQUEST_SAVE_FAILED:
                getDialogHelper().dismissProgress();
                exiting = false;
                break;
            case REQUEST_SAVE_DONE:
                getDialogHelper().dismissProgress();
                // Clearing the flag before exit means a later back press goes straight to the
                // superclass.
                settingChanged = false;
                exit();
                break;
            case REQUEST_SAVE_GEOFENCE:
                int geofenceOperation = REQUEST_SAVE_GEOFENCE;
                getDialogHelper().showProgress(R.string.updating, false);

                // The selection is written into the geofence just before sending, so vehicle picks
                // never touch the geofence before a save.
                String[] vehicleIds = new String[vehicleIdList.size()];
                vehicleIdList.toArray(vehicleIds);
                geofence.setVehicleIds(vehicleIds);

                // A geofence without a server id is created; any other is updated under its id.
                if (TextUtils.isEmpty(geofence.getId())) {
                    geofenceOperation = REQUEST_CREATED_GEOFENCE;
                }

                Call<Geofence> geofenceCall;

                if (geofenceOperation == REQUEST_SAVE_GEOFENCE) {
                    geofenceCall = App.getMojioClient().rest().updateGeofence(geofence.getId(), geofence);
                } else {
                    geofenceCall = App.getMojioClient().rest().createGeofence(geofence);
                }

                // A geofence with no stored sound entry is saved with NOTIFY.
                NotificationSound sound = soundSetting == null ? NotificationSound.NOTIFY : soundSetting.getSound();
                // UpdateGeofenceCallback carries the operation and sound so it can run the
                // sound-map step after the geofence is saved.
                final Callback<Geofence> callback = DataPersistingCallback.wrap(new UpdateGeofenceCallback(this,
                        geofenceOperation, sound));
                getRequestHelper().enqueue(geofenceCall, callback);

                break;
        }
    }

    /**
     * The dialog stays open until the name is accepted, because onActivityResult may reject a name
     * that is too long; UpdateGeofenceCallback also dismisses it after a save.
     */
    private void showEditNameDialog(String name) {
        new EditTextDialogFragment.Builder(getContext())
                .title(R.string.settings_geofences_name_title)
                .text(name)
                .positiveButton(R.string.save)
                .negativeButton(R.string.cancel)
                .autoDismiss(false)
                .target(this, REQUEST_EDIT_NAME_DONE)
                .show(getFragmentManager(), EditTextDialogFragment.TAG);
    }

    /**
     * The unsaved-changes alert sends its buttons to onClick(DialogInterface, int); the
     * missing-name alert answers through onActivityResult under REQUEST_EDIT_NAME.
     */
    private void showAlertDialog(int type) {
        AlertDialogFragment dialog = null;
        switch (type) {
            case ALERT_UNSAVED_CHANGES:
                dialog = new AlertDialogFragment.Builder(getContext())
                        .title(R.string.settings_geofences_unsaved_changes_title)
                        .message(R.string.settings_geofences_unsaved_changes_message)
                        .positiveButton(R.string.save)
                        .negativeButton(R.string.discard)
                        .neutralButton(R.string.cancel)
                        .target(this, ALERT_UNSAVED_CHANGES)
                        .build();
                dialog.setOnClickListener(this);
                break;
            case ALERT_MISSING_FENCE_NAME:
                dialog = new AlertDialogFragment.Builder(getContext())
                        .title(R.string.settings_geofences_missing_fence_name_title)
                        .message(R.string.settings_geofences_missing_fence_name_message)
                        .positiveButton(R.string.ok)
                        .target(this, REQUEST_EDIT_NAME)
                        .build();
                break;
        }

        getDialogHelper().show(dialog);
    }

    /**
     * Buttons of the unsaved-changes alert. Save needs a name, otherwise the missing-name alert
     * opens; exiting is still true then, so confirming a name saves at once.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (presenter.hasGeofenceName()) {
                    save(REQUEST_SAVE_GEOFENCE);
                } else {
                    showAlertDialog(ALERT_MISSING_FENCE_NAME);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Discard pops the fragment without saving, dropping all local edits.
                exit();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                // do nothing, closes already
                break;
        }
    }

    /**
     * Each delivery replaces the vehicle list and runs setGeofence again with the current
     * geofence.
     */
    private final LoaderManager.LoaderCallbacks<List<Vehicle>> vehiclesLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Vehicle>>() {
                @Override
                public Loader<List<Vehicle>> onCreateLoader(int id, Bundle args) {
                    return new ListLoader<>(getContext(), Vehicle.class);
                }

                @Override
                public void onLoadFinished(Loader<List<Vehicle>> loader, List<Vehicle> data) {
                    if (data != null) {
                        // Sorting the loaded list in place gives the picker and default selection
                        // name order.
                        Collections.sort(data, new VehicleNameComparator(getContext()));
                        vehicleList.clear();
                        vehicleList.addAll(data);
                        // With no geofence yet and an id set, this call does nothing, and the
                        // geofence loader fills the screen.
                        setGeofence(geofence, REQUEST_INITIALIZED_GEOFENCE);
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<Vehicle>> loader) {
                }
            };

    private final LoaderManager.LoaderCallbacks<Geofence> geofenceLoaderCallbacks = new LoaderManager.LoaderCallbacks<Geofence>() {
        @Override
        public Loader<Geofence> onCreateLoader(int id, Bundle args) {
            // A new geofence loads under an empty id, and a null result leads setGeofence into the
            // new-geofence branch.
            String id1 = geofenceId == null ? "" : geofenceId;
            return new EntityLoader<>(getContext(), Geofence.class, id1);
        }

        @Override
        public void onLoadFinished(Loader<Geofence> loader, Geofence data) {
            lastSavedGeofenceName = data == null ? null : data.getName();
            // A reload, such as one after a failed save, replaces the edited geofence with the
            // stored copy when one exists.
            setGeofence(data, REQUEST_INITIALIZED_GEOFENCE);
        }

        @Override
        public void onLoaderReset(Loader<Geofence> loader) {

        }
    };

    private final LoaderManager.LoaderCallbacks<Storage> soundSettingLoaderCallback
            = new LoaderManager.LoaderCallbacks<Storage>() {
        @Override
        public Loader<Storage> onCreateLoader(int id, Bundle args) {
            // Reads the locally stored sound map and picks this geofence's entry by id.
            return new EntityLoader<>(getContext(), Storage.class, "Motion.Sound.Geofences");
        }

        @Override
        public void onLoadFinished(Loader<Storage> loader, Storage data) {
            Map<String, SoundSetting> geofenceSoundMap = StorageHelper.getGeofenceSoundMap(data);

            soundSetting = geofenceSoundMap == null ?
                    null : geofenceSoundMap.get(geofenceId);

            onSoundSettingsLoaded(soundSetting);
        }

        @Override
        public void onLoaderReset(Loader<Storage> loader) {

        }
    };

    /**
     * Closes any open progress dialog and shows the loaded sound, or the choice NotificationUtils
     * makes for a null setting.
     */
    private void onSoundSettingsLoaded(SoundSetting sound) {
        getDialogHelper().dismissProgress();
        presenter.setSound(NotificationUtils.getGeofenceSoundNotification(sound));
    }

    /**
     * Holds the fragment weakly so a pending call does not keep it alive; responses that arrive
     * while it is not resumed are ignored.
     */
    private static class GetSoundSettingsCallback implements Callback<String> {
        private WeakReference<SettingsEditGeofenceFragment> parentRef;

        GetSoundSettingsCallback(SettingsEditGeofenceFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            SettingsEditGeofenceFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                // 404 Not Found is valid, if the storage key does not exist
                if (!response.isSuccessful() && response.code() != 404) {
                    parent.getDialogHelper().showError(false, response.code());
                }
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            SettingsEditGeofenceFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Read-modify-write of the whole sound map: it fetches the current map, changes this
     * geofence's entry, and writes the full JSON back, so other geofences' entries are kept.
     */
    private static class PrePutSoundSettingsCallback implements Callback<String> {
        private WeakReference<SettingsEditGeofenceFragment> parentRef;
        private NotificationSound notificationSound;
        private String geofenceId;

        PrePutSoundSettingsCallback(SettingsEditGeofenceFragment parent,
                                    NotificationSound notificationSound,
                                    String geofenceId) {
            parentRef = new WeakReference<>(parent);
            this.notificationSound = notificationSound;
            this.geofenceId = geofenceId;
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            SettingsEditGeofenceFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                // 404 Not Found is valid, if the storage key does not exist
                if (response.isSuccessful() || response.code() == 404) {
                    try {
                        Map<String, SoundSetting> geofenceSoundMap = NotificationUtils
                                .getGeofenceSoundMap(response.body());
                        SoundSetting soundSetting = NotificationUtils
                                .getGeofenceSound(geofenceSoundMap, geofenceId);

                        // DEFAULT only sets the use-default flag and keeps the stored sound; any
                        // other choice clears the flag and stores the sound.
                        if (notificationSound == NotificationSound.DEFAULT) {
                            soundSetting.setUseDefault(true);
                        } else {
                            soundSetting.setUseDefault(false);
                            soundSetting.setSound(notificationSound);
                        }

                        Gson gson = App.getGson();
                        String value = gson.toJson(geofenceSoundMap);
                        String userId = Preference.PRIMARY_USER.getValue(parent.getContext());

                        App.getMojioClient().storage()
                                .updateStorage(Resource.USER.getPath(), userId, "Motion.Sound.Geofences", value)
                                .enqueue(new SoundGeofenceStorageUpdateDataPersistingCallback(
                                        App.getContext(), "Motion.Sound.Geofences", new PutSoundSettingsCallback(parent)));
                    } catch (JsonSyntaxException e) {
                        // A sound map that cannot be parsed is reported as error 400.
                        parent.getDialogHelper().showError(false, 400);
                    }
                } else {
                    parent.getDialogHelper().showError(false, response.code());
                }
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            SettingsEditGeofenceFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Last step of the save chain: a successful write finishes the save and closes the screen.
     */
    private static class PutSoundSettingsCallback implements Callback<String> {
        private WeakReference<SettingsEditGeofenceFragment> parentRef;

        PutSoundSettingsCallback(SettingsEditGeofenceFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            SettingsEditGeofenceFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                if (response.isSuccessful()) {
                    parent.save(REQUEST_SAVE_DONE);
                } else {
                    parent.getDialogHelper().showError(false, response.code());
                }
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            SettingsEditGeofenceFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
            }
        }
    }


    /**
     * The first callback after the geofence request. On success, it dismisses the name dialog,
     * adopts a created geofence, then runs the sound-map chain or finishes. On failure, it resets
     * the save and reloads stored data.
     */
    private static class UpdateGeofenceCallback implements Callback<Geofence> {

        private WeakReference<SettingsEditGeofenceFragment> parentRef;
        private int requestCode;
        private NotificationSound sound;

        UpdateGeofenceCallback(SettingsEditGeofenceFragment parent, int requestCode, NotificationSound sound) {
            parentRef = new WeakReference<>(parent);
            this.requestCode = requestCode;
            this.sound = sound;
        }

        @Override
        public void onResponse(Call<Geofence> call, Response<Geofence> response) {
            SettingsEditGeofenceFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                if (response.isSuccessful()) {
                    parent.getDialogHelper().dismiss(EditTextDialogFragment.TAG);
                    // A 201 response hands the created geofence to setGeofence with requestCode;
                    // for a create, that adopts the id and reloads the geofence loader.
                    if (response.code() == 201) {
                        parent.setGeofence(response.body(), requestCode);
                    }

                    if (sound != null) {
                        String userId = Preference.PRIMARY_USER.getValue(parent.getContext());

                        App.getMojioClient().storage()
                                .getStorageValue(Resource.USER.getPath(), userId, "Motion.Sound.Geofences")
                                .enqueue(new PrePutSoundSettingsCallback(parent, sound, response.body().getId()));
                    } else {
                        parent.save(REQUEST_SAVE_DONE);
                    }
                } else {
                    parent.save(REQUEST_SAVE_FAILED);

                    // A 403 defaults to an unauthorized message; ErrorUtils may pick a message
                    // from the response body instead.
                    int errorResId = response.code() == 403 ? R.string.error_unauthorized : R.string.error_unknown;
                    parent.getDialogHelper().showModalError(R.string.dialog_title_network_error, ErrorUtils.getErrorResId(App.getGson(), response, errorResId), true);
                    // Restarting both loaders reloads the stored geofence and sound, which
                    // replaces the unsaved edits on screen.
                    parent.getLoaderManager().restartLoader(LOADER_ID_GEOFENCE, null, parent.geofenceLoaderCallbacks);
                    parent.getLoaderManager().restartLoader(LOADER_ID_VEHICLE_SOUNDS, null, parent.soundSettingLoaderCallback);
                }
            }
        }

        @Override
        public void onFailure(Call<Geofence> call, Throwable t) {
            SettingsEditGeofenceFragment parent = parentRef.get();
            // Unlike onResponse, this path runs even when the fragment is not resumed.
            if (parent != null) {
                parent.save(REQUEST_SAVE_FAILED);
                parent.getDialogHelper().showModalError(true);
            }
        }
    }
}
