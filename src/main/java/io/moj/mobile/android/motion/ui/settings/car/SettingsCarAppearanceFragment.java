/*
 * Shows and edits a vehicle's nickname, color and style icon on a settings screen. Two loaders
 * feed it. One loads the Vehicle entity for the id in the arguments and fills the nickname
 * subtitle. The other reads the "Motion.Vehicles" user storage JSON, parses it into
 * VehiclesStorage, sets the selected color and model, and then destroys itself. A nickname edit
 * goes through EditTextDialogFragment and a REST vehicle update. A color pick or a tap on a grid
 * model rewrites the whole storage JSON and sends it to the storage endpoint. Dialog results
 * return through onActivityResult, keyed by request code.
 */
package io.moj.mobile.android.motion.ui.settings.car;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;

import io.moj.java.sdk.Resource;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.StorageUpdateDataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.data.model.ModelStateError;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.data.model.VehiclesStorage;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment;
import io.moj.mobile.android.motion.ui.widget.WrappingGridView;
import io.moj.mobile.android.motion.util.ErrorUtils;
import io.moj.mobile.android.motion.util.UnexpectedServerErrorException;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsCarAppearanceFragment extends SettingsFragment
        implements View.OnClickListener, SettingsCarAppearanceModelAdapter.OnSelectedListener {

    /**
     * The storage loader id is reused by restartLoader after failed writes, so the stored values
     * are read again.
     */
    private static final int LOADER_ID_VEHICLE = 0;
    private static final int LOADER_ID_STORAGE = 1;

    /**
     * Bundle key read back in onCreate; newArguments and newInstance are the only places that set
     * it.
     */
    private static final String ARG_VEHICLE_ID = "ARG_VEHICLE_ID";

    public static Bundle newArguments(String vehicleId) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_VEHICLE_ID, vehicleId);
        return arguments;
    }

    public static SettingsCarAppearanceFragment newInstance(String vehicleId) {
        SettingsCarAppearanceFragment fragment = new SettingsCarAppearanceFragment();
        fragment.setArguments(newArguments(vehicleId));
        return fragment;
    }

    private static final String TAG = SettingsCarAppearanceFragment.class.getSimpleName();

    /**
     * These codes route dialog results in onActivityResult. EDIT_NICKNAME also travels through
     * updateVehicle into UpdateVehicleCallback to pick the analytics events.
     */
    private static final int REQUEST_CODE_EDIT_NICKNAME = 0;
    private static final int REQUEST_CODE_COLOR = 1;

    /**
     * Stays null until the entity loader delivers; onClick then opens the nickname dialog with no
     * prefilled text.
     */
    private Vehicle vehicle;
    /**
     * Null until storage loads, or when no storage value exists; updateVehicleStorage creates an
     * empty one in that case.
     */
    private VehiclesStorage vehiclesStorage;

    private TextView nicknameSubtitleTextView;
    private TextView colorTextView;
    private ImageView nicknameImageView;
    private ImageView colorImageView;
    private SettingsCarAppearanceModelAdapter adapter;

    /**
     * The model sent with the most recent storage write. onVehicleUpdateFailure compares against
     * it so that only a failure of the latest write triggers a reload.
     */
    private DecoratedVehicle.Model lastRequestModel;
    private DecoratedVehicle.Model selectedModel;
    private DecoratedVehicle.Color selectedColor;
    private String vehicleId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Arguments must be set, as newInstance does; otherwise getString is called on null and
        // throws.
        vehicleId = arguments.getString(ARG_VEHICLE_ID);
        // Defaults from fromString(null) keep both selections non-null, so the color picker and
        // updateVehicleStorage work before storage has loaded.
        selectedModel = DecoratedVehicle.Model.fromString(null);
        selectedColor = DecoratedVehicle.Color.fromString(null);

        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_car_appearance, container, false);

        View nicknameContainerView = root.findViewById(R.id.container_nickname);
        // Both rows reuse one item layout, so the same ids are looked up inside each container
        // rather than in root.
        nicknameImageView = (ImageView) nicknameContainerView.findViewById(R.id.img_setting_item_icon);
        nicknameImageView.setImageResource(R.drawable.ic_directions_car_black_24dp);
        nicknameContainerView.setOnClickListener(this);

        TextView nicknameTextView = (TextView) nicknameContainerView.findViewById(R.id.txt_title);
        nicknameTextView.setText(R.string.settings_car_nickname);
        nicknameSubtitleTextView = (TextView) nicknameContainerView.findViewById(R.id.txt_subtitle);

        View colorContainerView = root.findViewById(R.id.container_color);
        colorImageView = (ImageView) colorContainerView.findViewById(R.id.img_setting_item_icon);
        colorImageView.setImageResource(R.drawable.shape_circle_solid_black);
        // Grey placeholder tint until onColorLoaded applies the stored or picked color.
        colorImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.pinkish_grey));
        colorTextView = (TextView) colorContainerView.findViewById(R.id.txt_title);
        colorContainerView.setOnClickListener(this);

        View stylesHeaderView = root.findViewById(R.id.header_car_style);
        TextView stylesTextView = (TextView) stylesHeaderView.findViewById(R.id.txt_title);
        stylesTextView.setText(R.string.settings_car_style);

        adapter = new SettingsCarAppearanceModelAdapter(getContext());
        WrappingGridView gridView = (WrappingGridView) root.findViewById(R.id.grid_view);
        gridView.setAdapter(adapter);
        adapter.setListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists for the id, so recreating the fragment
        // does not start a second fetch.
        getLoaderManager().initLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_STORAGE, null, storageLoaderCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dialog restored after recreation still targets the old fragment instance. Re-targeting
        // it with the same request code makes its result reach this instance's onActivityResult.
        EditTextDialogFragment editDialog = (EditTextDialogFragment)
                getDialogHelper().getDialog(EditTextDialogFragment.TAG);
        if (editDialog != null) {
            editDialog.setTargetFragment(this, editDialog.getTargetRequestCode());
        }
        ColorPickerDialogFragment colorPickerDialogFragment = (ColorPickerDialogFragment)
                getDialogHelper().getDialog(ColorPickerDialogFragment.TAG);
        if (colorPickerDialogFragment != null) {
            colorPickerDialogFragment.setTargetFragment(this, colorPickerDialogFragment.getTargetRequestCode());
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_car_appearance;
    }

    @Override
    public Screen getScreen() {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_EDIT_NICKNAME:
                if (resultCode == Activity.RESULT_OK) {
                    trackEvent(Event.SETTINGS_CARS_CAR_VEHICLE_NAME_TAP_SAVE);

                    // The name is trimmed, so input like "  " becomes empty. The error is shown
                    // inside the still-open dialog and no request is sent.
                    String name = (data == null) ? null : data.getStringExtra("RESULT_TEXT");

                    if (name != null) {
                        name = name.trim();
                    }

                    if (TextUtils.isEmpty(name)) {
                        getDialogHelper().setEditDialogError(R.string.settings_car_nickname_empty);
                        break;
                    }

                    // The request body is a fresh Vehicle with only the name set.
                    Vehicle vehicle = new Vehicle();
                    vehicle.setName(name);
                    updateVehicle(vehicle, requestCode);
                } else {
                    trackEvent(Event.SETTINGS_CARS_CAR_VEHICLE_NAME_TAP_CANCEL);
                }
                break;
            case REQUEST_CODE_COLOR:
                if (resultCode == Activity.RESULT_OK) {
                    // Missing data or a missing extra falls back to fromString(null). The UI is
                    // recolored at once, and then the storage is written.
                    selectedColor = DecoratedVehicle.Color.fromString(
                            (data == null) ? null : data.getStringExtra("EXTRA_COLOR"));
                    onColorLoaded(selectedColor);
                    updateVehicleStorage();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.container_nickname:
                showEditDialog(REQUEST_CODE_EDIT_NICKNAME,
                        getContext().getString(R.string.settings_car_dialog_title_nickname),
                        vehicle == null ? null : vehicle.getName(),
                        INPUT_TYPE_NICKNAME);
                break;

            case R.id.container_color:
                // The picker opens on the current color. Its result returns to onActivityResult
                // under REQUEST_CODE_COLOR.
                ColorPickerDialogFragment fragment = ColorPickerDialogFragment.newInstance(selectedColor);
                fragment.setTargetFragment(this, REQUEST_CODE_COLOR);
                fragment.show(getFragmentManager(), ColorPickerDialogFragment.TAG);
                break;
        }
    }

    @Override
    public void onSelected(DecoratedVehicle.Model model) {
        selectedModel = model;
        updateVehicleStorage();
    }

    private void onVehicleLoaded(Vehicle vehicle) {
        this.vehicle = vehicle;

        // The subtitle is hidden when the entity is null, but normalizeVehicleName still receives
        // that null.
        nicknameSubtitleTextView.setVisibility(vehicle == null ? View.GONE : View.VISIBLE);
        nicknameSubtitleTextView.setText(VehicleUtils.normalizeVehicleName(getContext(), vehicle));
    }

    /**
     * Replaces the local selections with the stored ones. A missing storage object or a missing
     * entry for vehicleId gives the fromString(null) defaults for both.
     */
    private void onVehicleStorageLoaded(VehiclesStorage vehiclesStorage) {
        this.vehiclesStorage = vehiclesStorage;
        VehiclesStorage.Vehicle vehicle = (vehiclesStorage == null) ?
                null : vehiclesStorage.getVehicle(vehicleId);
        selectedColor = DecoratedVehicle.Color.fromString(
                (vehicle == null) ? null : vehicle.getColor());
        selectedModel = DecoratedVehicle.Model.fromString(
                (vehicle == null) ? null : vehicle.getIcon());
        adapter.setSelectedModel(selectedModel);
        onColorLoaded(selectedColor);
    }

    private void onColorLoaded(DecoratedVehicle.Color color) {
        // The same color tints the nickname icon, the color icon and, through the adapter, every
        // model circle. DEFAULT gets its own label instead of its string resource.
        nicknameImageView.setColorFilter(ContextCompat.getColor(getContext(), color.getColorId(getContext())));
        colorImageView.setColorFilter(ContextCompat.getColor(getContext(), color.getColorId(getContext())));
        colorTextView.setText(
                color == DecoratedVehicle.Color.DEFAULT ?
                        R.string.vehicle_color_default_color :
                        color.getStringResId());
        adapter.setSelectedColor(color);
    }

    private LoaderManager.LoaderCallbacks<Vehicle> vehicleLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<Vehicle>() {
        @Override
        public Loader<Vehicle> onCreateLoader(int id, Bundle args) {
            return new EntityLoader<>(getContext(), Vehicle.class, vehicleId);
        }

        @Override
        public void onLoadFinished(Loader<Vehicle> loader, Vehicle data) {
            onVehicleLoaded(data);
        }

        @Override
        public void onLoaderReset(Loader<Vehicle> loader) {
            //nothing needed
        }
    };

    private LoaderManager.LoaderCallbacks<Storage> storageLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<Storage>() {
        @Override
        public Loader<Storage> onCreateLoader(int id, Bundle args) {
            // Same storage key that updateVehicleStorage writes, so a reload reads back what was
            // sent.
            return new EntityLoader<>(getContext(), Storage.class,
                    "Motion.Vehicles");
        }

        @Override
        public void onLoadFinished(Loader<Storage> loader, Storage storage) {
            String json = (storage == null) ? null : storage.getValue();
            // A null storage or a null value skips parsing and passes null on, which yields the
            // default selections.
            VehiclesStorage vehiclesStorage = (json == null) ?
                    null : App.getGson().fromJson(json, VehiclesStorage.class);
            onVehicleStorageLoaded(vehiclesStorage);
            // The loader delivers once; restartLoader with the same id creates it again when a
            // reload is wanted.
            getLoaderManager().destroyLoader(LOADER_ID_STORAGE);
        }

        @Override
        public void onLoaderReset(Loader<Storage> loader) {
            //nothing needed
        }
    };

    /**
     * Gets or creates this vehicle's entry, stores the storage keys of the selected model and
     * color, and sends the whole serialized storage back, not just this entry. For example,
     * tapping a model while the color is DEFAULT writes that model's key and DEFAULT's key.
     */
    private void updateVehicleStorage() {
        vehiclesStorage = (vehiclesStorage != null) ? vehiclesStorage : new VehiclesStorage();
        VehiclesStorage.Vehicle vehicle = vehiclesStorage.getVehicle(vehicleId);

        if (vehicle == null) {
            vehicle = new VehiclesStorage.Vehicle();
            vehicle.setVehicleId(vehicleId);
        }

        vehicle.setIcon(selectedModel.getStorageKey());
        vehicle.setColor(selectedColor.getStorageKey());

        vehiclesStorage.addVehicle(vehicle);

        // Set before the request is enqueued, so a failure callback can tell whether a newer write
        // has started since.
        lastRequestModel = selectedModel;

        final String userId = Preference.PRIMARY_USER.getValue(getContext());
        final String json = App.getGson().toJson(vehiclesStorage);
        App.getMojioClient().storage()
                .updateStorage(Resource.USER.getPath(), userId, "Motion.Vehicles", json)
                .enqueue(new StorageUpdateDataPersistingCallback(
                        "Motion.Vehicles", new StorageUpdatedCallback(this, vehicle)));
    }

    /**
     * Holds the fragment weakly, so a pending request does not keep it alive. If the fragment is
     * gone, the response is ignored. Successful responses need no action because the UI already
     * shows the new values.
     */
    private static class StorageUpdatedCallback implements Callback<String> {
        private WeakReference<SettingsCarAppearanceFragment> parentRef;
        private VehiclesStorage.Vehicle vehicle;

        StorageUpdatedCallback(SettingsCarAppearanceFragment parent, VehiclesStorage.Vehicle vehicle) {
            parentRef = new WeakReference<>(parent);
            // A copy, since later updates change the stored vehicle's model in place.
            this.vehicle = new VehiclesStorage.Vehicle();
            this.vehicle.setIcon(vehicle.getIcon());
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            SettingsCarAppearanceFragment parent = parentRef.get();
            if (parent != null) {
                if (!response.isSuccessful()) {
                    parent.onVehicleUpdateFailure(vehicle);
                    // A 403 shows a modal error and reloads storage directly. Any other failing
                    // code is turned into an exception and handled like a network failure.
                    if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                        parent.getDialogHelper().showModalError(R.string.dialog_title_network_error,
                                ErrorUtils.getErrorResId(App.getGson(), response, R.string.error_unauthorized), true);
                        parent.getLoaderManager().restartLoader(LOADER_ID_STORAGE, null, parent.storageLoaderCallbacks);
                    } else {
                        onFailure(call, UnexpectedServerErrorException.fromResponse(response));
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            SettingsCarAppearanceFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Plain text input that capitalizes the first letter of each sentence.
     */
    private static final int INPUT_TYPE_NICKNAME
            = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

    /**
     * The progress message shows while the request runs. requestCode is carried so the callback
     * can choose the matching success or failure events.
     */
    private void updateVehicle(Vehicle vehicle, int requestCode) {
        Request<Vehicle> request
                = new Request<>(App.getMojioClient().rest().updateVehicle(vehicleId, vehicle))
                .withCallback(DataPersistingCallback.wrap(new UpdateVehicleCallback(this, requestCode)))
                .withMessage(getString(R.string.settings_account_dialog_message_updating));

        getRequestHelper().enqueue(request);
    }

    /**
     * Holds the fragment weakly, like StorageUpdatedCallback; all UI work is skipped once the
     * fragment is gone.
     */
    private static class UpdateVehicleCallback implements Callback<Vehicle> {
        private WeakReference<SettingsCarAppearanceFragment> parentRef;
        private int requestCode;

        UpdateVehicleCallback(SettingsCarAppearanceFragment parent, int requestCode) {
            parentRef = new WeakReference<>(parent);
            this.requestCode = requestCode;
        }

        @Override
        public void onResponse(Call<Vehicle> call, Response<Vehicle> response) {
            SettingsCarAppearanceFragment parent = parentRef.get();
            if (parent != null) {
                // The progress dialog is dismissed on both success and error.
                parent.getDialogHelper().dismissProgress();
                if (response.isSuccessful()) {
                    switch (requestCode) {
                        case REQUEST_CODE_EDIT_NICKNAME:
                            parent.trackEvent(Event.SETTINGS_CARS_CAR_VEHICLE_NAME_SAVE_SUCCESS);
                            break;
                    }

                    // The edit dialog does not dismiss itself, so it is closed here only after the
                    // server accepts the name.
                    parent.getDialogHelper().dismiss(EditTextDialogFragment.TAG);
                } else {
                    switch (requestCode) {
                        case REQUEST_CODE_EDIT_NICKNAME:
                            parent.trackEvent(Event.SETTINGS_CARS_CAR_VEHICLE_NAME_SAVE_FAILURE);
                            break;
                    }

                    // A modelState in the error body takes priority over a plain message. An
                    // unreadable body, malformed JSON or an empty result leaves error null, which
                    // maps to error_unknown.
                    ModelStateError error = null;

                    try {
                        MessageResponse messageResponse =
                                App.getGson().fromJson(response.errorBody().string(), MessageResponse.class);

                        if (messageResponse != null) {
                            if (messageResponse.getModelState() == null) {
                                error = ModelStateError.fromError(messageResponse.getMessage());
                            } else {
                                error = ModelStateError.fromModelState(messageResponse.getModelState());
                            }
                        }
                    } catch (IOException | JsonSyntaxException e) {
                        Log.e(TAG, "Error parsing error response", e);
                    }

                    int errorResId = (error == null) ? R.string.error_unknown : error.getResId();
                    parent.getDialogHelper().setEditDialogError(errorResId);
                }
            }
        }

        @Override
        public void onFailure(Call<Vehicle> call, Throwable t) {
            SettingsCarAppearanceFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * autoDismiss(false) keeps the dialog open after Save, so validation and server errors can be
     * shown inside it.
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

    /**
     * Reloads stored values only when the failed request's model equals the model of the
     * latest request. If they differ, nothing is reloaded here.
     */
    private void onVehicleUpdateFailure(VehiclesStorage.Vehicle vehicle) {
        // The models are enum constants, so == compares identity. Example: tap model A, then B,
        // and A's write fails. A differs from lastRequestModel B, so no reload overwrites the
        // newer selection.
        DecoratedVehicle.Model vehicleModel = DecoratedVehicle.Model.fromString(vehicle.getIcon());
        if (vehicleModel == lastRequestModel) {
            getLoaderManager().restartLoader(LOADER_ID_STORAGE, null, storageLoaderCallbacks);
        }
    }
}
