/*
 * Shows and edits the settings of one vehicle. A loader supplies the vehicle and its paired
 * device, and a presenter renders them and reports taps back to this fragment. Each field edit
 * opens a text dialog whose result returns through onActivityResult; there it is validated and
 * sent as a vehicle holding only the changed field. Removal refreshes the vehicle, asks for
 * confirmation, deletes it, reloads the vehicle list and then navigates away. The show-on-map
 * toggle chains three calls (list vehicles, read the user's stored vehicle preferences, write them
 * back) and enforces a limit on shown vehicles. Each network callback is a static nested class
 * holding a weak reference to the fragment, so a response that arrives after the fragment is gone
 * is ignored.
 */
package io.moj.mobile.android.motion.ui.settings.car;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.Resource;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.java.sdk.model.values.Odometer;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.StorageUpdateDataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.AbstractLoader;
import io.moj.mobile.android.motion.data.loader.DecoratedVehicleMojioMapLoader;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.data.model.DecoratedVehicleMojioMap;
import io.moj.mobile.android.motion.data.model.ModelStateError;
import io.moj.mobile.android.motion.data.model.VehicleState;
import io.moj.mobile.android.motion.data.model.VehiclesStorage;
import io.moj.mobile.android.motion.ui.home.HomeActivity;
import io.moj.mobile.android.motion.ui.settings.SettingsActivity;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.ErrorUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;
import io.moj.mobile.android.motion.util.VehiclesStorageUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives the presenter's click and toggle callbacks. It must be created with the arguments built
 * by newArguments, because onCreate reads them unconditionally.
 */
public class SettingsCarFragment extends SettingsFragment implements SettingsCarPresenter.OnClickListener {

    /**
     * One id is used by initLoader, restartLoader and getLoader, so every reload and the
     * unregister after deletion act on the same loader.
     */
    private static final int LOADER_ID_VEHICLE = 0;

    /**
     * These codes are set as the dialogs' target request codes and come back in onActivityResult.
     * UpdateVehicleCallback also uses them to choose the success or failure analytics event for
     * each field.
     */
    private static final int REQUEST_CODE_EDIT_LICENSE_PLATE = 1;
    private static final int REQUEST_CODE_EDIT_ODOMETER = 2;
    private static final int REQUEST_CODE_EDIT_VIN = 3;
    private static final int REQUEST_CODE_REMOVE_CAR = 4;
    private static final int REQUEST_CODE_MAX_MAP_LIMIT_REACHED = 5;

    /**
     * Plate and VIN ask the keyboard for capital letters. The VIN check in onActivityResult
     * rejects lowercase, so this hint avoids needless errors. The odometer field gets a numeric
     * keyboard.
     */
    private static final int INPUT_TYPE_LICENSE_PLATE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
    private static final int INPUT_TYPE_ODOMETER = InputType.TYPE_CLASS_NUMBER;
    private static final int INPUT_TYPE_VIN = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;

    /**
     * Bundle keys written by newArguments and read back in onCreate.
     */
    private static final String ARG_VEHICLE_ID = "ARG_VEHICLE_ID";
    private static final String ARG_IS_LAST_VEHICLE = "ARG_IS_LAST_VEHICLE";
    private static final String ARG_HAS_CONNECTING_VEHICLES = "ARG_HAS_CONNECTING_VEHICLES";

    /**
     * Tag of the map-limit alert, which is shown straight through the fragment manager rather than
     * through the dialog helper.
     */
    private static final String TAG_ALERT_DIALOG_MAP_LIMIT = "TAG_ALERT_DIALOG_MAP_LIMIT";

    private SettingsCarPresenter presenter;
    private String vehicleId;
    /**
     * Hides the merge menu item when true. It is also copied into the post-deletion callback to
     * decide where the user goes next.
     */
    private boolean isLastVehicle;
    private boolean hasConnectingVehicles;
    /**
     * Set by onLoadFinished, and replaced by the freshly fetched copy just before the removal
     * dialog is built. It may be null when the loaded data has no matching vehicle.
     */
    private Vehicle vehicle;
    private UnitConversionManager unitManager;

    /**
     * Builds the bundle that onCreate reads back. newInstance uses it, and it also serves callers
     * that need only the bundle.
     */
    public static Bundle newArguments(String vehicleId, boolean isLastVehicle, boolean hasConnectingVehicles) {
        Bundle args = new Bundle();
        args.putString(ARG_VEHICLE_ID, vehicleId);
        args.putBoolean(ARG_IS_LAST_VEHICLE, isLastVehicle);
        args.putBoolean(ARG_HAS_CONNECTING_VEHICLES, hasConnectingVehicles);
        return args;
    }

    public static SettingsCarFragment newInstance(String vehicleId, boolean isLastVehicle, boolean hasConnectingVehicles) {
        SettingsCarFragment fragment = new SettingsCarFragment();
        Bundle args = newArguments(vehicleId, isLastVehicle, hasConnectingVehicles);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced without a check, so a fragment created without arguments
        // fails here. A missing last-vehicle flag defaults to true, which hides the merge item.
        vehicleId = getArguments().getString(ARG_VEHICLE_ID);
        isLastVehicle = getArguments().getBoolean(ARG_IS_LAST_VEHICLE, true);
        hasConnectingVehicles = getArguments().getBoolean(ARG_HAS_CONNECTING_VEHICLES, false);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_car, container, false);
        // A new presenter is built for each view inflation and registers this fragment as its
        // listener. The unit manager is kept for converting and labelling odometer values.
        unitManager = App.getUnitConversionManager();
        presenter = new SettingsCarPresenter(root, unitManager);
        presenter.setOnSettingsChangedListener(this);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The progress shown here is dismissed in onLoadFinished, so the screen stays busy until
        // the first load result arrives.
        getDialogHelper().showProgress(R.string.loading);
        // initLoader reuses an existing loader across recreation and redelivers its last result,
        // instead of starting a new load.
        getLoaderManager().initLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An edit dialog that survived recreation is pointed at this instance with its original
        // request code. Its Save or Cancel result then still reaches onActivityResult here.
        EditTextDialogFragment editDialog = (EditTextDialogFragment) getDialogHelper().getDialog(EditTextDialogFragment.TAG);
        if (editDialog != null) {
            editDialog.setTargetFragment(this, editDialog.getTargetRequestCode());
        }
        // Refresh the user's storage data.
        String userId = Preference.PRIMARY_USER.getValue(getContext());
        // Nothing here reads the response; the callback has no handler of its own from this class.
        App.getMojioClient().storage().getStorage(Resource.USER.getPath(), userId).enqueue(new DataPersistingCallback<String>());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_settings_car, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem shareLocationItem = menu.findItem(R.id.menu_merge_car);
        // Merging needs another vehicle to merge with, so the item shows only when this is not the
        // last vehicle.
        shareLocationItem.setVisible(!isLastVehicle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_merge_car:
                getSettingsActivity().onMergeVehicleSelected(vehicleId);
                break;
            case R.id.menu_remove_car:
                // Refresh the vehicle before showing the removal dialog.
                Request<Vehicle> request = new Request<>(App.getMojioClient().rest().getVehicle(vehicleId))
                    .withMessage(getString(R.string.refreshing))
                    .withCallback(DataPersistingCallback.wrap(new GetVehicleForDeletionCallback(this)));
                getRequestHelper().enqueue(request);
                break;
            default:
                // Items this fragment does not own fall through to the superclass, whose answer is
                // returned.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_cars_title;
    }

    @Override
    public Screen getScreen() {
        return Screen.SETTINGS_CAR;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing intent or extra gives null. Trimming turns whitespace-only input into an empty
        // string, so "   " is treated the same as "".
        String result = data == null ? null : data.getStringExtra("RESULT_TEXT");
        if (result != null) {
            result = result.trim();
        }
        switch (requestCode) {
            case REQUEST_CODE_EDIT_LICENSE_PLATE:
                if (resultCode == Activity.RESULT_OK) {
                    trackEvent(Event.SETTINGS_CARS_CAR_LICENSE_PLATE_TAP_SAVE);
                    // TextUtils.isEmpty also covers null. The dialog is built with
                    // autoDismiss(false), so this error appears in the still-open dialog.
                    if (TextUtils.isEmpty(result)) {
                        getDialogHelper().setEditDialogError(R.string.settings_car_license_plate_empty_name);
                    } else {
                        // The vehicle sent carries only the license plate, so the update names
                        // just that field.
                        Vehicle vehicle = new Vehicle();
                        vehicle.setLicensePlate(result);
                        updateVehicle(vehicle, requestCode);
                    }
                } else {
                    trackEvent(Event.SETTINGS_CARS_CAR_LICENSE_PLATE_TAP_CANCEL);
                }
                break;
            case REQUEST_CODE_EDIT_ODOMETER:
                if (resultCode == Activity.RESULT_OK) {
                    trackEvent(Event.SETTINGS_CARS_CAR_ODOMETER_TAP_SAVE);
                    // A null result does nothing: no error and no request.
                    if (result != null) {
                        if (result.isEmpty()) {
                            getDialogHelper().setEditDialogError(R.string.settings_car_odometer_error_empty);
                        } else if (result.length() > 6) {
                            getDialogHelper().setEditDialogError(R.string.settings_car_odometer_error_to_long);
                        } else if (!result.matches("[0-9]{1,6}")) {
                            getDialogHelper().setEditDialogError(R.string.settings_car_odometer_error_non_number);
                        } else {
                            try
                            {
                                // The number is taken in the user's current distance unit, and
                                // that unit is stored with it. For example, "1500" saved while the
                                // unit is miles becomes an odometer of 1500 in miles.
                                Float odometerValue = Float.parseFloat(result);
                                Odometer odometer = new Odometer();
                                odometer.setValue(odometerValue);
                                odometer.setDistanceUnit(unitManager.getDistanceUnit());

                                Vehicle vehicle = new Vehicle();
                                vehicle.setOdometer(odometer);

                                updateVehicle(vehicle, requestCode);
                            } catch (NumberFormatException e) {
                                getDialogHelper().setEditDialogError(R.string.settings_car_odometer_error_non_number);
                            }
                        }
                    }
                } else {
                    trackEvent(Event.SETTINGS_CARS_CAR_ODOMETER_TAP_CANCEL);
                }
                break;
            case REQUEST_CODE_EDIT_VIN:
                if (resultCode == Activity.RESULT_OK) {
                    trackEvent(Event.SETTINGS_CARS_CAR_VIN_TAP_SAVE);
                    if (result != null) {
                        String errorMessage = null;
                        // Characters are checked before length, so a lowercase VIN reports bad
                        // characters even when it is also the wrong length. The empty string
                        // passes the character check and fails the length check. A 16-character
                        // uppercase value fails only on length.
                        if (!result.matches("[0-9A-Z]*")) {
                            errorMessage = getString(R.string.settings_car_vin_invalid_characters);
                        } else if (!result.matches(".{17}")) {
                            errorMessage = getString(R.string.settings_car_vin_error_length);
                        }
                        if (errorMessage != null) {
                            getDialogHelper().setEditDialogError(errorMessage);
                        } else {
                            Vehicle vehicle = new Vehicle();
                            vehicle.setVIN(result);
                            updateVehicle(vehicle, requestCode);
                        }
                    }
                } else {
                    trackEvent(Event.SETTINGS_CARS_CAR_VIN_TAP_CANCEL);
                }
                break;
            case REQUEST_CODE_REMOVE_CAR:
                // Only the confirmable dialog from onVehicleRefreshedForDeletion targets this
                // code, so a delete can only follow an OK on it.
                if (resultCode == Activity.RESULT_OK) {
                    Request<MessageResponse> request = new Request<>(App.getMojioClient().rest().deleteVehicle(vehicleId))
                        .withMessage(getString(R.string.settings_car_dialog_message_removing_car))
                        .withCallback(new DeleteVehicleCallback(this));
                    getRequestHelper().enqueue(request);
                }
                break;
            case REQUEST_CODE_MAX_MAP_LIMIT_REACHED:
                if (resultCode == Activity.RESULT_OK) {
                    // After the limit alert's OK, the loader reloads so the toggle goes back to
                    // the stored value. The change that was refused is never saved.
                    getLoaderManager().restartLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
                }
                break;
        }
    }

    @Override
    public void onEditClicked(Vehicle vehicle) {
        // Taps are ignored while the presenter has no vehicle. The same guard appears in each edit
        // handler.
        if (vehicle != null) {
            trackEvent(Event.SETTINGS_CARS_CAR_TAP_VEHICLE_NAME);
            startActivity(SettingsActivity.newCarAppearanceIntent(getContext(), vehicleId));
        }
    }

    @Override
    public void onLicensePlateClicked(Vehicle vehicle) {
        if (vehicle != null) {
            trackEvent(Event.SETTINGS_CARS_CAR_TAP_LICENSE_PLATE);
            showEditDialog(REQUEST_CODE_EDIT_LICENSE_PLATE, getContext().getString(R.string.settings_car_dialog_title_license_plate), vehicle.getLicensePlate(), INPUT_TYPE_LICENSE_PLATE);
        }
    }

    @Override
    public void onOdometerClicked(Vehicle vehicle) {
        if (vehicle != null) {
            trackEvent(Event.SETTINGS_CARS_CAR_TAP_ODOMETER);
            // The dialog title carries the unit label. The current value is converted to the
            // user's unit and rounded, so a converted 1234.6 shows as "1235". A null odometer
            // gives empty text.
            String label = getContext().getString(ContentUtils.getLabel(unitManager.getDistanceUnit()));
            Odometer odometer = vehicle.getOdometer();
            String odometerText = SanityUtils.isNull(odometer) ? "" : String.valueOf(Math.round(unitManager.convert(odometer)));
            showEditDialog(REQUEST_CODE_EDIT_ODOMETER, getContext().getString(R.string.settings_car_dialog_title_odometer_format, label), odometerText, INPUT_TYPE_ODOMETER);
        }
    }

    @Override
    public void onVinClicked(Vehicle vehicle) {
        if (vehicle != null) {
            trackEvent(Event.SETTINGS_CARS_CAR_TAP_VIN);
            showEditDialog(REQUEST_CODE_EDIT_VIN, getContext().getString(R.string.settings_car_dialog_title_vin), vehicle.getVIN(), INPUT_TYPE_VIN);
        }
    }

    @Override
    public void onShowOnMapToggled(Vehicle vehicle, boolean isChecked) {
        // Uses the id of the vehicle passed in, not the fragment's vehicleId field.
        saveShowOnMapSetting(vehicle.getId(), isChecked);
    }

    /**
     * Kept as a field so that the same instance goes to initLoader and restartLoader, including
     * restarts made by the static callbacks through parent.vehicleLoaderCallbacks.
     */
    private final LoaderManager.LoaderCallbacks<DecoratedVehicleMojioMap> vehicleLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<DecoratedVehicleMojioMap>() {
                @Override
                public Loader<DecoratedVehicleMojioMap> onCreateLoader(int id, Bundle args) {
                    return new DecoratedVehicleMojioMapLoader(getContext());
                }

                @Override
                public void onLoadFinished(Loader<DecoratedVehicleMojioMap> loader, DecoratedVehicleMojioMap data) {
                    // Dismissal is posted to the handler rather than done inline, because the
                    // support library rejects fragment transactions run from inside
                    // onLoadFinished.
                    handler.post(new DismissProgressRunnable(SettingsCarFragment.this));

                    // Set vehicle and [IMEI, MSISDN] strings.
                    DecoratedVehicle decoratedVehicle = data == null ? null : data.getVehicle(vehicleId);
                    vehicle = decoratedVehicle == null ? null : decoratedVehicle.getVehicle();
                    Mojio mojio = data == null ? null : data.getMojioWithVehicleId(vehicleId);
                    String imei = mojio != null ? mojio.getIMEI() : null;
                    // The phone number is passed only when the show_device_phone_number resource
                    // flag is on. Otherwise it is always null.
                    String msisdn = getResources().getBoolean(R.bool.show_device_phone_number) && mojio != null ? mojio.getMSISDN() : null;
                    presenter.setVehicle(decoratedVehicle, imei, msisdn);
                    setSubtitle(VehicleUtils.getTitleName(getContext(), vehicle, false));

                    // The toggle is left unchanged when no decorated vehicle was found.
                    updateShowOnMap(decoratedVehicle);
                }

                @Override
                public void onLoaderReset(Loader<DecoratedVehicleMojioMap> loader) { }
            };

    /**
     * Runs after GetVehicleForDeletionCallback has put the fresh vehicle in the field. A null
     * context means the fragment has detached, and then no dialog is shown.
     */
    private void onVehicleRefreshedForDeletion() {
        getDialogHelper().dismissProgress();
        Context context = getContext();
        if (context != null) {
            // Active vehicles with a device get a different message than offline ones.
            VehicleState vehicleState = VehicleState.fromVehicle(context, vehicle);
            DialogFragment dialog;
            // An offline vehicle, or one with no device id, gets a confirm dialog targeted at
            // REQUEST_CODE_REMOVE_CAR. Otherwise the dialog has only an OK button and no target,
            // so closing it never triggers a delete.
            if (VehicleUtils.isOfflineState(vehicleState) || vehicle.getMojioId() == null) {
                String vehicleName = VehicleUtils.normalizeVehicleName(getContext(), vehicle);
                dialog = new AlertDialogFragment.Builder(getContext())
                    .title(getString(R.string.settings_car_dialog_title_remove_car, vehicleName))
                    .message(R.string.settings_car_dialog_message_remove_car)
                    .positiveButton(R.string.settings_car_dialog_button_positive)
                    .negativeButton(R.string.settings_car_dialog_button_negative)
                    .target(this, REQUEST_CODE_REMOVE_CAR)
                    .build();
            } else {
                dialog = new AlertDialogFragment.Builder(getContext())
                    .title(R.string.settings_car_dialog_title_remove_car_active)
                    .message(R.string.settings_car_dialog_message_remove_car_active)
                    .positiveButton(R.string.settings_car_dialog_button_positive_remove_car_active)
                    .build();
            }
            getDialogHelper().show(dialog);
        }
    }

    /**
     * First step of removal. A successful body replaces the fragment's vehicle before the dialog
     * is chosen. A non-success response shows an error from that response instead.
     */
    private static class GetVehicleForDeletionCallback implements Callback<Vehicle> {

        private WeakReference<SettingsCarFragment> parentRef;

        GetVehicleForDeletionCallback(SettingsCarFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<Vehicle> call, Response<Vehicle> response) {
            SettingsCarFragment parent = parentRef.get();
            if (parent != null) {
                if (response.isSuccessful()) {
                    parent.vehicle = response.body();
                    parent.onVehicleRefreshedForDeletion();
                } else {
                    parent.getDialogHelper().showError(response, true);
                }
            }
        }

        @Override
        public void onFailure(Call<Vehicle> call, Throwable t) {
            SettingsCarFragment parent = parentRef.get();
            if (parent != null) {
                // The error helper is told whether the failure was a socket timeout.
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Runs once the delete call succeeds. The loader is unregistered first, before the vehicle
     * list is refreshed.
     */
    private void onVehicleDeleted() {
        // Stop the vehicle loader before refreshing the vehicle list.
        ((AbstractLoader)getLoaderManager().getLoader(LOADER_ID_VEHICLE)).unregister();

        // Refresh vehicles and finish or redirect to appropriate activity state.
        Query query = new Query().top(getResources().getInteger(R.integer.vehicles_to_sync));
        Request<ListResponse<Vehicle>> request = new Request<>(App.getMojioClient().rest().getVehicles(query))
                .withCallback(DataPersistingCallback.wrap(new GetVehiclesAfterDeletionCallback(this, isLastVehicle, hasConnectingVehicles))
                    .withDelete(Vehicle.class));
        getRequestHelper().enqueue(request);
    }

    private static class DeleteVehicleCallback implements Callback<MessageResponse> {

        private WeakReference<SettingsCarFragment> parentRef;

        DeleteVehicleCallback(SettingsCarFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
            SettingsCarFragment parent = parentRef.get();
            if (parent != null) {
                if (response.isSuccessful()) {
                    parent.onVehicleDeleted();
                } else {
                    parent.getDialogHelper().showError(response, true);
                }
            }
        }

        @Override
        public void onFailure(Call<MessageResponse> call, Throwable t) {
            SettingsCarFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * The flags come from the callback, captured when the request was made. Last vehicle with
     * other vehicles still connecting opens the home selector state. Last vehicle with none opens
     * the empty state. Otherwise the activity finishes and the user returns to the previous
     * screen.
     */
    private void onVehiclesRefreshedAfterDeletion(boolean isLastVehicle, boolean hasConnectingVehicles) {
        if (isLastVehicle) {
            if (hasConnectingVehicles) {
                startActivity(HomeActivity.newSelectorStateIntent(getContext()));
            } else {
                startActivity(HomeActivity.newEmptyStateIntent(getContext(), false));
            }
        } else {
            getActivity().finish();
        }
    }

    /**
     * Reaches onVehiclesRefreshedAfterDeletion on any HTTP response, successful or not. Only a
     * transport failure shows an error instead of navigating.
     */
    private static class GetVehiclesAfterDeletionCallback implements Callback<ListResponse<Vehicle>> {

        private WeakReference<SettingsCarFragment> parentRef;
        private boolean isLastVehicle;
        private boolean hasConnectingVehicles;

        GetVehiclesAfterDeletionCallback(SettingsCarFragment parent, boolean isLastVehicle, boolean hasConnectingVehicles) {
            parentRef = new WeakReference<>(parent);
            this.isLastVehicle = isLastVehicle;
            this.hasConnectingVehicles = hasConnectingVehicles;
        }

        @Override
        public void onResponse(Call<ListResponse<Vehicle>> call, Response<ListResponse<Vehicle>> response) {
            SettingsCarFragment parent = parentRef.get();
            if (parent != null) {
                parent.onVehiclesRefreshedAfterDeletion(isLastVehicle, hasConnectingVehicles);
            }
        }

        @Override
        public void onFailure(Call<ListResponse<Vehicle>> call, Throwable t) {
            SettingsCarFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Sends a vehicle holding only the edited field, for vehicleId. The request code goes along so
     * the callback can report the right analytics event. The edit dialog stays open until the
     * callback decides.
     */
    private void updateVehicle(Vehicle vehicle, int requestCode) {
        Request<Vehicle> request = new Request<>(App.getMojioClient().rest().updateVehicle(vehicleId, vehicle))
                .withCallback(DataPersistingCallback.wrap(new UpdateVehicleCallback(this, requestCode)))
                .withMessage(getString(R.string.settings_account_dialog_message_updating));
        getRequestHelper().enqueue(request);
    }

    private static class UpdateVehicleCallback implements Callback<Vehicle> {

        private WeakReference<SettingsCarFragment> parentRef;
        private int requestCode;

        UpdateVehicleCallback(SettingsCarFragment parent, int requestCode) {
            parentRef = new WeakReference<>(parent);
            this.requestCode = requestCode;
        }

        @Override
        public void onResponse(Call<Vehicle> call, Response<Vehicle> response) {
            SettingsCarFragment parent = parentRef.get();
            if (parent != null) {
                // Progress is dismissed for every response, before success and failure take their
                // separate paths.
                parent.getDialogHelper().dismissProgress();
                if (response.isSuccessful()) {
                    switch (requestCode) {
                        case REQUEST_CODE_EDIT_LICENSE_PLATE:
                            parent.trackEvent(Event.SETTINGS_CARS_CAR_LICENSE_PLATE_SAVE_SUCCESS);
                            break;
                        case REQUEST_CODE_EDIT_ODOMETER:
                            parent.trackEvent(Event.SETTINGS_CARS_CAR_ODOMETER_SAVE_SUCCESS);
                            break;
                        case REQUEST_CODE_EDIT_VIN:
                            parent.trackEvent(Event.SETTINGS_CARS_CAR_VIN_SAVE_SUCCESS);
                            break;
                    }
                    // The edit dialog closes only on success. On failure it stays open with the
                    // error set below.
                    parent.getDialogHelper().dismiss(EditTextDialogFragment.TAG);
                } else {
                    switch (requestCode) {
                        case REQUEST_CODE_EDIT_LICENSE_PLATE:
                            parent.trackEvent(Event.SETTINGS_CARS_CAR_LICENSE_PLATE_SAVE_FAILURE);
                            break;
                        case REQUEST_CODE_EDIT_ODOMETER:
                            parent.trackEvent(Event.SETTINGS_CARS_CAR_ODOMETER_SAVE_FAILURE);
                            break;
                        case REQUEST_CODE_EDIT_VIN:
                            parent.trackEvent(Event.SETTINGS_CARS_CAR_VIN_SAVE_FAILURE);
                            break;
                    }
                    // The error body is parsed as a model-state validation error. An EXACT_LENGTH
                    // error shows the VIN length message whichever field was edited. Any other
                    // parsed error uses its own string resource, and an unparsed body uses
                    // error_unknown.
                    ModelStateError validationError = ErrorUtils.getModelStateError(App.getGson(), response);
                    int defaultErrorResId = validationError == null ? R.string.error_unknown : validationError.getResId();
                    // Vehicle VIN validation errors.
                    int errorResId = validationError != null && validationError == ModelStateError.EXACT_LENGTH ? R.string.settings_car_vin_error_length : defaultErrorResId;
                    parent.getDialogHelper().setEditDialogError(errorResId);
                }
            }
        }

        @Override
        public void onFailure(Call<Vehicle> call, Throwable t) {
            SettingsCarFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    private void updateShowOnMap(DecoratedVehicle decoratedVehicle) {
        if (decoratedVehicle != null) {
            // The toggle takes its value from the loaded data, so each restart of the loader
            // resets it to the saved state.
            presenter.setShowOnMapStatus(decoratedVehicle.isShowOnMap());
        }
    }

    /**
     * Step one of three in saving the toggle: list the vehicles, read stored preferences, write
     * them back. The progress shown here is dismissed by the limit alert or by a successful save.
     */
    private void saveShowOnMapSetting(String vehicleId, boolean showOnMap) {
        // Add/update off-vehicle storage (user preferences).
        getDialogHelper().showProgress(R.string.updating);
        Query allVehicles = new Query().top(getResources().getInteger(R.integer.vehicles_to_sync));
        App.getMojioClient().rest().getVehicles(allVehicles).enqueue(new GetAllVehiclesCallback(this, vehicleId, showOnMap));
    }

    private static class GetAllVehiclesCallback implements Callback<ListResponse<Vehicle>> {
        private WeakReference<SettingsCarFragment> parentRef;
        private String vehicleId;
        private boolean showOnMap;

        GetAllVehiclesCallback(SettingsCarFragment parent, String vehicleId, boolean showOnMap) {
            parentRef = new WeakReference<>(parent);
            this.vehicleId = vehicleId;
            this.showOnMap = showOnMap;
        }

        @Override
        public void onResponse(Call<ListResponse<Vehicle>> call, Response<ListResponse<Vehicle>> response) {
            SettingsCarFragment parent = parentRef.get();
            if (parent != null) {
                if (response.isSuccessful()) {
                    // Hands the listed vehicles on to step two, along with the target vehicle and
                    // the requested state.
                    parent.onGetAllVehiclesSuccess(response.body().getData(), vehicleId, showOnMap);
                } else {
                    // Uses the int overload, which only shows the error, so the loader restart
                    // just below is needed to revert the toggle.
                    parent.onSaveShowOnMapFailure(response.code());
                    // Reset toggle state to reflect known value on failure.
                    parent.getLoaderManager().restartLoader(LOADER_ID_VEHICLE, null, parent.vehicleLoaderCallbacks);
                }
            }
        }

        @Override
        public void onFailure(Call<ListResponse<Vehicle>> call, Throwable t) {
            SettingsCarFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
                // Reset toggle state to reflect known value on failure.
                parent.getLoaderManager().restartLoader(LOADER_ID_VEHICLE, null, parent.vehicleLoaderCallbacks);
            }
        }
    }

    /**
     * Step two reads the "Motion.Vehicles" value from the primary user's storage. If the fragment
     * has lost its context, the chain stops here.
     */
    private void onGetAllVehiclesSuccess(List<Vehicle> vehicleList, String vehicleId, boolean showOnMap) {
        Context context = getContext();
        if (context != null) {
            String userId = Preference.PRIMARY_USER.getValue(context);
            App.getMojioClient().storage().getStorageValue(Resource.USER.getPath(), userId, "Motion.Vehicles")
                .enqueue(new GetVehiclesStorageCallback(this, vehicleList, vehicleId, showOnMap));
        }
    }

    private static class GetVehiclesStorageCallback implements Callback<String> {
        private WeakReference<SettingsCarFragment> parentRef;
        private List<Vehicle> vehicleList;
        private String vehicleId;
        private boolean showOnMap;

        GetVehiclesStorageCallback(SettingsCarFragment parent, List<Vehicle> vehicleList, String vehicleId, boolean showOnMap) {
            parentRef = new WeakReference<>(parent);
            this.vehicleList = vehicleList;
            this.vehicleId = vehicleId;
            this.showOnMap = showOnMap;
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            SettingsCarFragment parent = parentRef.get();
            if (parent != null) {
                // A 404 is treated as nothing stored yet and continues like success. A null
                // storage result is replaced by an empty one in the next step.
                if (response.isSuccessful() || response.code() == 404) {
                    String json = response.body();
                    VehiclesStorage storage = VehiclesStorageUtils.fromStorage(json);
                    parent.onGetVehicleStorageSuccess(storage, vehicleList, vehicleId, showOnMap);
                } else {
                    parent.onSaveShowOnMapFailure(response);
                }
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            SettingsCarFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
                // Reset toggle state to reflect known value on failure.
                parent.getLoaderManager().restartLoader(LOADER_ID_VEHICLE, null, parent.vehicleLoaderCallbacks);
            }
        }
    }

    /**
     * Step three. Turning a vehicle on is checked against the map limit first. Turning one off is
     * always saved.
     */
    private void onGetVehicleStorageSuccess(VehiclesStorage storage, List<Vehicle> vehicleList, String vehicleId, boolean showOnMap) {
        Context context = getContext();
        if (context != null) {
            if (storage == null) {
                storage = new VehiclesStorage();
            }
            if (showOnMap) {
                int maxOnMap = getResources().getInteger(R.integer.max_vehicles_on_map);
                Map<String, VehiclesStorage.Vehicle> vehicleDataMap = storage.getDataMap();
                int showCount = 0;
                // A vehicle counts as shown when it has no stored entry or a null flag; only an
                // explicit false is not counted. For example, with a limit of 5 and six listed
                // vehicles, two of them stored as false, the count is 4 and the change is saved.
                if (vehicleList != null) {
                    for (Vehicle vehicle : vehicleList) {
                        if (vehicle != null) {
                            if (!vehicleDataMap.containsKey(vehicle.getId())) {
                                showCount++;
                            } else {
                                VehiclesStorage.Vehicle data = vehicleDataMap.get(vehicle.getId());
                                if (data.getShowOnMap() == null ? true : data.getShowOnMap()) {
                                    showCount++;
                                }
                            }
                        }
                    }
                }
                // A count equal to the limit already fills the map, so turning on one more is
                // refused. The toggled vehicle itself is counted when its current state is shown.
                if (showCount >= maxOnMap) {
                    getDialogHelper().dismissProgress();
                    AlertDialogFragment alert = new AlertDialogFragment.Builder(context)
                        .title(R.string.settings_car_dialog_title_map_limit_reached)
                        .message(getString(R.string.settings_car_dialog_message_map_limit_reached, getResources().getInteger(R.integer.max_vehicles_on_map)))
                        .positiveButton(R.string.ok)
                        .cancelable(true)
                        .target(this, REQUEST_CODE_MAX_MAP_LIMIT_REACHED)
                        .build();
                    // The alert's OK comes back as REQUEST_CODE_MAX_MAP_LIMIT_REACHED, which
                    // reloads and reverts the toggle. The return means nothing is written.
                    alert.show(getFragmentManager(), TAG_ALERT_DIALOG_MAP_LIMIT);
                    return;
                }
            }
            // Adds an entry for the vehicle if it has none, sets its flag, and then writes the
            // whole storage object back as one JSON value under the same key.
            VehiclesStorage.Vehicle vehicleData = storage.getVehicle(vehicleId);
            if (vehicleData == null) {
                vehicleData = new VehiclesStorage.Vehicle();
                vehicleData.setVehicleId(vehicleId);
                storage.addVehicle(vehicleData);
            }
            vehicleData.setShowOnMap(showOnMap);

            String userId = Preference.PRIMARY_USER.getValue(context);
            String json = App.getGson().toJson(storage);
            App.getMojioClient().storage().updateStorage(Resource.USER.getPath(), userId, "Motion.Vehicles", json)
                .enqueue(new StorageUpdateDataPersistingCallback("Motion.Vehicles", new StorageUpdatedCallback(SettingsCarFragment.this)));
        }
    }

    private static class StorageUpdatedCallback implements Callback<String> {

        private WeakReference<SettingsCarFragment> parentRef;

        StorageUpdatedCallback(SettingsCarFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            SettingsCarFragment parent = parentRef.get();
            if (parent != null) {
                if (response.isSuccessful()) {
                    parent.onSaveVehicleStorageSuccess();
                } else {
                    parent.onSaveShowOnMapFailure(response);
                }
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            SettingsCarFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
                // Reset toggle state to reflect known value on failure.
                parent.getLoaderManager().restartLoader(LOADER_ID_VEHICLE, null, parent.vehicleLoaderCallbacks);
            }
        }
    }

    /**
     * On success only the progress is removed, because the toggle already shows the value that was
     * saved.
     */
    private void onSaveVehicleStorageSuccess() {
        getDialogHelper().dismissProgress();
    }

    /**
     * A 403 gets a modal error whose message comes from the response body, defaulting to
     * error_unauthorized. Other codes go to the int overload. Both paths then reload to revert the
     * toggle.
     */
    private void onSaveShowOnMapFailure(Response<String> response) {
        if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
            getDialogHelper().showModalError(R.string.dialog_title_network_error, ErrorUtils.getErrorResId(App.getGson(), response, R.string.error_unauthorized), true);
        } else {
            onSaveShowOnMapFailure(response.code());
        }
        // Reset toggle state to reflect known value on failure.
        getLoaderManager().restartLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
    }

    /**
     * Shows the error only. Callers that must revert the toggle restart the loader themselves.
     */
    private void onSaveShowOnMapFailure(int errorCode) {
        getDialogHelper().showError(false, errorCode);
    }

    /**
     * autoDismiss(false) keeps the dialog open after Save, so validation and server errors can be
     * shown in it. The target and request code send its result to onActivityResult. The shared tag
     * lets onResume and UpdateVehicleCallback find it again.
     */
    private void showEditDialog(int requestCode, String title, String text, int inputType) {
        new EditTextDialogFragment.Builder(getContext())
                .title(title)
                .text(text)
                .positiveButton(R.string.save)
                .negativeButton(R.string.cancel)
                .autoDismiss(false)
                .inputType(inputType)
                .target(this, requestCode)
                .show(getFragmentManager(), EditTextDialogFragment.TAG);
    }
}
