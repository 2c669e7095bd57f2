/*
 * Lets the user pick which vehicle to park and makes sure it has a license plate first. A loader
 * supplies vehicles to a grid adapter. Tapping a vehicle that has a plate hands it straight to the
 * host activity's confirmation step. Tapping one without a plate opens an edit dialog whose text
 * comes back through onActivityResult and is sent to the server as a vehicle update; on success,
 * the selection runs again so the vehicle can proceed. selectedVehicle is the shared state that
 * links the tap, the dialog result and the server response.
 */
package io.moj.mobile.android.motion.ui.parking.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.DecoratedVehicleMojioMapLoader;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.data.model.DecoratedVehicleMojioMap;
import io.moj.mobile.android.motion.data.model.ModelStateError;
import io.moj.mobile.android.motion.data.model.parking.ParkingPop;
import io.moj.mobile.android.motion.ui.shared.CarListAdapter;
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment;
import io.moj.mobile.android.motion.ui.widget.WrappingGridView;
import io.moj.mobile.android.motion.util.ErrorUtils;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ParkingDetailCarListFragment extends ParkingDetailBaseFragment implements CarListAdapter.OnItemSelectedListener{

    private static final int LOADER_ID_VEHICLES = 1;
    private static final String ARG_PARKING_POP = "ARG_PARKING_POP";
    /**
     * The code the license plate dialog reports back with. It only needs to be unique among this
     * fragment's activity results, not distinct from the loader id.
     */
    private static final int REQUEST_CODE_EDIT_LICENSE_PLATE = 1;

    private ParkingPop parkingPop;
    /**
     * Holds the vehicle from the last tap. The dialog result and the update callback both act on
     * it, so it must be set before the dialog is shown.
     */
    private DecoratedVehicle selectedVehicle;
    private CarListAdapter adapter;

    private View txtHeader;

    private final LoaderManager.LoaderCallbacks<DecoratedVehicleMojioMap> vehicleLoaderCallbacks = new LoaderManager.LoaderCallbacks<DecoratedVehicleMojioMap>() {

        @Override
        public Loader<DecoratedVehicleMojioMap> onCreateLoader(int id, Bundle args) {
            return new DecoratedVehicleMojioMapLoader(getContext());
        }

        @Override
        public void onLoadFinished(Loader<DecoratedVehicleMojioMap> loader, DecoratedVehicleMojioMap data) {
            onVehiclesMojiosUpdated(data);
        }

        @Override
        public void onLoaderReset(Loader<DecoratedVehicleMojioMap> loader) {

        }
    };

    public static Bundle newArguments(ParkingPop parkingPop) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARKING_POP, Parcels.wrap(parkingPop));
        return args;
    }

    public static ParkingDetailCarListFragment newInstance(@NonNull ParkingPop parkingPop) {
        ParkingDetailCarListFragment fragment = new ParkingDetailCarListFragment();
        Bundle args = newArguments(parkingPop);
        fragment.setArguments(args);
        return fragment;
    }

    public ParkingDetailCarListFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unwraps the ParkingPop stored by newArguments. Fragment arguments survive recreation, so
        // this also works after a restore.
        parkingPop = Parcels.unwrap(getArguments().getParcelable(ARG_PARKING_POP));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_parking_car_list, container, false);
        txtHeader = root.findViewById(R.id.txt_header);

        adapter = new CarListAdapter();

        WrappingGridView gridView = root.findViewById(R.id.grid_view);
        gridView.setAdapter(adapter);
        adapter.setListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ParkingDetailActivity pdaActivity = getParkingDetailActivity();
        if (pdaActivity != null) {
            pdaActivity.setScreenTitle(R.string.parking_car_selector_title);
        }
        // The loader starts here, after onCreateView, so the adapter and header already exist when
        // results arrive. initLoader reuses an existing loader with this id instead of starting a
        // new one.
        getLoaderManager().initLoader(LOADER_ID_VEHICLES, null, vehicleLoaderCallbacks);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reads the entered text from the "RESULT_TEXT" extra. A missing intent or extra gives
        // null, which the empty check below treats the same as blank input.
        final String result = data == null ? null : data.getStringExtra("RESULT_TEXT");

        // Surrounding spaces are dropped. Input such as "  ABC 123 " is saved as "ABC 123", and
        // input made only of spaces counts as empty.
        final String trimmedResult = result == null ? null : result.trim();
        switch (requestCode) {
            case REQUEST_CODE_EDIT_LICENSE_PLATE:
                if (resultCode == Activity.RESULT_OK) {
                    if (TextUtils.isEmpty(trimmedResult)) {
                        // Shows the error inside the dialog, which stays open for another try
                        // because it was built with autoDismiss off.
                        getDialogHelper().setEditDialogError(R.string.parking_car_license_plate_empty_name);
                    } else {
                        Vehicle vehicle = new Vehicle();
                        vehicle.setLicensePlate(trimmedResult);
                        updateVehicle(vehicle);
                    }
                }
                break;
        }
    }

    private void updateVehicle(Vehicle updatedVehicle) {
        // Uses selectedVehicle's id, so this depends on onVehicleSelected having stored the
        // vehicle that opened the dialog.
        Call<Vehicle> call = App.getMojioClient().rest().updateVehicle(selectedVehicle.getVehicle().getId(), updatedVehicle);
        Request<Vehicle> request = new Request<>(call)
                .withCallback(DataPersistingCallback.wrap(new UpdateVehicleCallback(this)))
                .withMessage(getString(R.string.parking_dialog_message_updating));

        getRequestHelper().enqueue(request);
    }

    @Override
    public Screen getScreen() {
        return null;
    }

    @Override
    public void onVehicleSelected(DecoratedVehicle decoratedVehicle) {
        selectedVehicle = decoratedVehicle;
        String licensePlate = decoratedVehicle.getVehicle().getLicensePlate();
        // Only a null plate opens the dialog. Any other value, even an empty string, goes straight
        // on to confirmation.
        if (licensePlate == null) {
            // The dialog's text is expected back in onActivityResult under
            // REQUEST_CODE_EDIT_LICENSE_PLATE, and the keyboard is set to capital letters.
            new EditTextDialogFragment.Builder(getContext())
                    .title(R.string.parking_dialog_title_license_plate)
                    .description(R.string.parking_dialog_description_license_plate)
                    .positiveButton(R.string.save)
                    .negativeButton(R.string.cancel)
                    .autoDismiss(false)
                    .inputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
                    .target(this, REQUEST_CODE_EDIT_LICENSE_PLATE)
                    .show(getFragmentManager(), EditTextDialogFragment.TAG);
        } else {
            getParkingDetailActivity().onConfirmReservation(parkingPop, selectedVehicle.getVehicle().getId(), licensePlate);
        }
    }


    public CarListAdapter getAdapter() {
        return adapter;
    }

    private void onVehiclesMojiosUpdated(DecoratedVehicleMojioMap vehiclesMap) {
        // In both null cases the header and the grid are left as they were.
        if (vehiclesMap == null || vehiclesMap.getVehicles() == null) {
            // vehicles haven't been loaded yet
            return;
        }

        txtHeader.setVisibility(View.VISIBLE);
        adapter.setVehicles(vehiclesMap);
    }

    /**
     * Holds the fragment only weakly, so a pending request does not keep a closed screen alive.
     * Once the fragment has been collected, responses are dropped.
     */
    private static class UpdateVehicleCallback implements Callback<Vehicle> {
        private WeakReference<ParkingDetailCarListFragment> parentRef;

        UpdateVehicleCallback(ParkingDetailCarListFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<Vehicle> call, Response<Vehicle> response) {
            ParkingDetailCarListFragment parent = parentRef.get();
            if (parent != null) {
                // The progress dialog is closed before either outcome is handled.
                parent.getDialogHelper().dismissProgress();
                if (response.isSuccessful()) {
                    // Copies the plate the server returned onto the locally held vehicle. It then
                    // runs onVehicleSelected again, which now finds a plate and moves on to
                    // confirmation.
                    parent.selectedVehicle.getVehicle().setLicensePlate(response.body().getLicensePlate());
                    parent.onVehicleSelected(parent.selectedVehicle);
                    parent.getDialogHelper().dismiss(EditTextDialogFragment.TAG);
                } else {
                    ModelStateError validationError = ErrorUtils.getModelStateError(App.getGson(), response);
                    // Uses the field-specific message parsed from the error body, and falls back
                    // to a generic message when none can be read.
                    int errorResId = validationError == null ? R.string.error_unknown : validationError.getResId();
                    parent.getDialogHelper().setEditDialogError(errorResId);
                }
            }
        }

        @Override
        public void onFailure(Call<Vehicle> call, Throwable t) {
            ParkingDetailCarListFragment parent = parentRef.get();
            if (parent != null) {
                // Passes whether the failure was a socket timeout, so a timeout can be reported
                // differently from other errors. The edit dialog is not dismissed here.
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }
}
