/*
 * Runs a settings screen where the user picks a date range or full history, a set of vehicles and
 * a measurement unit, then asks the server to export trips as CSV or PDF. The presenter owns the
 * views and reports taps back through its Listener methods. Date pickers, the car picker and the
 * send-confirmation dialogs return through onActivityResult, told apart by request code, while the
 * unit picker calls back directly. Loaders supply the vehicle list and the primary user, and the
 * chosen range, unit and vehicle ids are kept in saved state across recreation.
 */
package io.moj.mobile.android.motion.ui.settings.trip_export;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.data.model.MeasurementUnit;
import io.moj.mobile.android.motion.data.model.TripExport;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.ui.settings.account.UnitSelectorDialogFragment;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.CarPickerFragment;
import io.moj.mobile.android.motion.ui.shared.DatePickerDialogFragment;
import io.moj.mobile.android.motion.ui.shared.QueuedSnackbar;
import io.moj.mobile.android.motion.ui.shared.ThemedSnackbar;
import io.moj.mobile.android.motion.util.ErrorUtils;
import io.moj.mobile.android.motion.util.TimeUtils;
import io.moj.mobile.android.motion.util.UserUtils;
import io.moj.mobile.android.motion.util.VehicleNameComparator;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsExportTripFragment extends SettingsFragment implements SettingsExportTripPresenter.Listener,
        UnitSelectorDialogFragment.OnUnitSelectListener {

    public static Bundle newArguments() {
        return null;
    }

    /**
     * Builds the fragment with whatever newArguments returns, which here is null, so no arguments
     * are read anywhere.
     */
    public static SettingsExportTripFragment newInstance() {
        SettingsExportTripFragment f = new SettingsExportTripFragment();
        f.setArguments(newArguments());
        return f;
    }

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String EXTRA_SELECTED_VEHICLES = "EXTRA_SELECTED_VEHICLES";
    private static final String EXTRA_START_TIMESTAMP = "EXTRA_START_TIMESTAMP";
    private static final String EXTRA_END_TIMESTAMP = "EXTRA_END_TIMESTAMP";
    private static final String EXTRA_MEASUREMENT_UNIT = "EXTRA_MEASUREMENT_UNIT";
    /**
     * Loader ids only need to be distinct within this fragment's LoaderManager, so reusing 0 and 1
     * as request codes does not clash.
     */
    private static final int LOADER_ID_VEHICLES = 0;
    private static final int LOADER_ID_USER = 1;
    /**
     * Request codes let the single onActivityResult tell apart the date pickers, the car picker
     * and the two send-confirmation dialogs.
     */
    private static final int REQUEST_CODE_START_DATE = 0;
    private static final int REQUEST_CODE_END_DATE = 1;
    private static final int REQUEST_CODE_CARS = 2;
    private static final int REQUEST_CODE_SEND_HISTORY_CSV = 3;
    private static final int REQUEST_CODE_SEND_HISTORY_PDF = 4;
    private static final String TAG_DIALOG_SEND_HISTORY = "TAG_DIALOG_SEND_HISTORY";

    private View root;
    private SettingsExportTripPresenter presenter;
    /**
     * Set by the presenter's toggle; when true the export uses 0 to the current local time instead
     * of the stored range.
     */
    private boolean isFullHistorySelected;
    /**
     * Epoch milliseconds shown by the presenter; the end value is pushed to 23:59:59 of its day
     * whenever the picker sets it.
     */
    private long startTimestamp;
    private long endTimestamp;
    /**
     * Filled by the user loader and still null if the export finishes first, in which case the
     * success message omits the email.
     */
    private User user;
    private List<Vehicle> vehicles;
    /**
     * Ids of the chosen vehicles; null until vehicles load or saved state restores it, and
     * defaults to every loaded vehicle.
     */
    private List<String> selectedVehicles;
    private VehicleNameComparator vehicleNameComparator;
    private MeasurementUnit unit;

    /**
     * Sorts the loaded vehicles by name before handing them on, and passes a null result through
     * so the cars row can be hidden.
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
                        // Sorts in place, so the loader's own list ends up in name order too.
                        Collections.sort(data, vehicleNameComparator);
                    }
                    onVehiclesLoaded(data);
                }

                @Override
                public void onLoaderReset(Loader<List<Vehicle>> loader) {
                    // no-op
                }
            };

    /**
     * Loads the user whose id is stored in the primary-user preference and only keeps the result
     * for the success message.
     */
    private final LoaderManager.LoaderCallbacks<User> userLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<User>() {
                @Override
                public Loader<User> onCreateLoader(int id, Bundle args) {
                    return new EntityLoader<>(getContext(), User.class, Preference.PRIMARY_USER.getValue(getContext()));
                }

                @Override
                public void onLoadFinished(Loader<User> loader, User data) {
                    user = data;
                }

                @Override
                public void onLoaderReset(Loader<User> loader) {
                    // no-op
                }
            };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_settings_trip_export, container, false);

        // The presenter must exist before the timestamps and unit are pushed into it below, and
        // before either loader delivers data.
        presenter = new SettingsExportTripPresenter(root);
        presenter.setListener(this);
        vehicleNameComparator = new VehicleNameComparator(getContext());

        DateTime endOfToday;
        // On a fresh start the range runs from the start of the day 30 days before today to the
        // end of today; for example, ending on the 31st gives a start of midnight on the 1st,
        // covering 31 calendar days.
        if (savedInstanceState == null) {
            endOfToday = TimeUtils.getEndOfToday();
            startTimestamp = endOfToday.minusDays(30).withTimeAtStartOfDay().getMillis();
            endTimestamp = endOfToday.getMillis();
        } else {
            // Missing keys fall back to 0.
            startTimestamp = savedInstanceState.getLong(EXTRA_START_TIMESTAMP, 0);
            endTimestamp = savedInstanceState.getLong(EXTRA_END_TIMESTAMP, 0);
        }
        presenter.setStartDate(startTimestamp);
        presenter.setEndDate(endTimestamp);

        if (savedInstanceState == null) {
            // A fresh screen takes the unit from the stored preference; a recreated one takes the
            // unit the user had picked here.
            unit = MeasurementUnit.fromKey(Preference.MEASUREMENT_UNIT.getValue(root.getContext()));
        } else {
            unit = MeasurementUnit.fromKey(savedInstanceState.getString(EXTRA_MEASUREMENT_UNIT));
        }
        presenter.setUnit(unit);

        // Restoring the selection here keeps onVehiclesLoaded from resetting it to all vehicles.
        if (savedInstanceState != null) {
            selectedVehicles = savedInstanceState.getStringArrayList(EXTRA_SELECTED_VEHICLES);
        }

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader after recreation, so the cached vehicles and user
        // are delivered again without a new load.
        getLoaderManager().initLoader(LOADER_ID_VEHICLES, null, vehiclesLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_USER, null, userLoaderCallbacks);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // selectedVehicles stays null until the vehicles have loaded
        outState.putStringArrayList(EXTRA_SELECTED_VEHICLES,
                selectedVehicles == null ? null : new ArrayList<>(selectedVehicles));
        // These values are what onCreateView reads back when savedInstanceState is not null.
        outState.putLong(EXTRA_START_TIMESTAMP, startTimestamp);
        outState.putLong(EXTRA_END_TIMESTAMP, endTimestamp);
        // Relies on unit having been set in onCreateView.
        outState.putString(EXTRA_MEASUREMENT_UNIT, unit.getKey());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_START_DATE: {
                if (resultCode == Activity.RESULT_OK) {
                    startTimestamp = DatePickerDialogFragment.getResultTimestamp(data);
                    presenter.setStartDate(startTimestamp);
                }
                break;
            }
            case REQUEST_CODE_END_DATE: {
                if (resultCode == Activity.RESULT_OK) {
                    endTimestamp = DatePickerDialogFragment.getResultTimestamp(data);
                    // Replaces the picked time of day with 23:59:59 so the chosen end day is
                    // included in the range.
                    endTimestamp = new DateTime(endTimestamp).withTime(23, 59, 59, 0).getMillis();
                    presenter.setEndDate(endTimestamp);
                }
                break;
            }
            case REQUEST_CODE_CARS: {
                if (resultCode == Activity.RESULT_OK) {
                    selectedVehicles = CarPickerFragment.getSelectedVehicles(data);
                    // The presenter gets a HashSet copy of the ids so it can check membership per
                    // vehicle.
                    presenter.setVehicleList(vehicles, new HashSet<>(selectedVehicles));
                }
                break;
            }
            // Both confirmation dialogs share this branch, and the request code decides the
            // format.
            case REQUEST_CODE_SEND_HISTORY_CSV:
            case REQUEST_CODE_SEND_HISTORY_PDF: {
                if (resultCode == Activity.RESULT_OK) {
                    TripExport.Format format;
                    if (requestCode == REQUEST_CODE_SEND_HISTORY_CSV) {
                        format = TripExport.Format.CSV;
                    } else {
                        format = TripExport.Format.PDF;
                    }

                    // Sends an empty id array if no selection exists yet.
                    String[] vehicleIds = selectedVehicles == null ? new String[0] : selectedVehicles.toArray(new String[selectedVehicles.size()]);
                    // Full history overrides the picked dates with 0 as the start and the current
                    // local time as the end.
                    long startMs = isFullHistorySelected ? 0 : startTimestamp;
                    long endMs = isFullHistorySelected ? TimeUtils.getCurrentLocalTime(getContext()) : endTimestamp;
                    // Uses the device's default time zone, and the last argument is true only when
                    // the unit is METRIC.
                    TripExport exportObj = new TripExport(
                            startMs,
                            endMs,
                            TimeZone.getDefault(),
                            format,
                            vehicleIds,
                            unit == MeasurementUnit.METRIC);

                    trackEvent(Event.SETTINGS_ACCOUNT_EXPORT_TRIP_TAP_SEND);

                    // The request shows the exporting message while it runs, and its callback
                    // holds the fragment only weakly.
                    Request<MessageResponse> request =
                            new Request<>(App.getMojioClient().motion().exportTrips(exportObj))
                                    .withCallback(new ExportTripsCallback(this))
                                    .withMessage(getString(R.string.settings_account_dialog_message_exporting_trips));
                    getRequestHelper().enqueue(request);
                } else {
                    // Any result other than OK, such as dismissing the dialog, is tracked as a
                    // cancel.
                    trackEvent(Event.SETTINGS_ACCOUNT_EXPORT_TRIP_TAP_CANCEL);
                }
                break;
            }
        }
        // super still receives every request code after the cases above have run.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_trip_export_title;
    }

    @Override
    public Screen getScreen() {
        return Screen.SETTINGS_EXPORT_TRIP;
    }

    /*
     * SettingsExportTripPresenter.Listener
     */

    @Override
    public void onFullHistoryToggled(boolean isChecked) {
        // Only stored here; it takes effect when the send is confirmed.
        isFullHistorySelected = isChecked;
    }

    @Override
    public void onStartDateClicked(long startDateTimestamp) {
        new DateTime(startDateTimestamp);
        // The chosen date comes back to onActivityResult under REQUEST_CODE_START_DATE through the
        // target fragment.
        DatePickerDialogFragment picker =
                DatePickerDialogFragment.newInstance(null, startDateTimestamp, 0L, 0L);
        picker.setTargetFragment(this, REQUEST_CODE_START_DATE);
        picker.show(getFragmentManager(), DatePickerDialogFragment.class.getSimpleName());
    }

    @Override
    public void onEndDateClicked(long endDateTimestamp) {
        // Returns under REQUEST_CODE_END_DATE, where the end of that day is applied.
        DatePickerDialogFragment picker =
                DatePickerDialogFragment.newInstance(null, endDateTimestamp, 0L, 0L);
        picker.setTargetFragment(this, REQUEST_CODE_END_DATE);
        picker.show(getFragmentManager(), DatePickerDialogFragment.class.getSimpleName());
    }

    @Override
    public void onCarsClicked() {
        // Opens with the current selection and the loaded vehicles; the new id list returns under
        // REQUEST_CODE_CARS.
        CarPickerFragment dialog = CarPickerFragment.newInstance(
                getString(R.string.settings_export_car_selector_description),
                selectedVehicles,
                getString(R.string.settings_export_car_selector_no_car_error));
        dialog.setTargetFragment(this, REQUEST_CODE_CARS);
        dialog.setVehicles(vehicles);
        dialog.show(getFragmentManager(), CarPickerFragment.TAG);
    }

    @Override
    public void onUnitsClicked(MeasurementUnit unit) {
        // Reports through onUnitSelected on this fragment rather than through onActivityResult.
        UnitSelectorDialogFragment unitPicker = UnitSelectorDialogFragment.newInstance(unit);
        unitPicker.setListener(this);
        unitPicker.show(getFragmentManager(), UnitSelectorDialogFragment.class.getSimpleName());
    }

    @Override
    public void onSendAsCsvClicked(long startDateTimestamp, long endDateTimestamp, MeasurementUnit unit) {
        // Invalid ranges show an error dialog instead of the confirmation.
        if (validateSubmission()) {
            new AlertDialogFragment.Builder(getContext())
                    .title(R.string.settings_account_dialog_title_export_history)
                    .message(R.string.settings_account_dialog_message_export_history)
                    .positiveButton(R.string.settings_account_dialog_send)
                    .negativeButton(R.string.cancel)
                    .target(this, REQUEST_CODE_SEND_HISTORY_CSV)
                    .show(getFragmentManager(), TAG_DIALOG_SEND_HISTORY);
        }
    }

    @Override
    public void onSendAsPdfClicked(long startDateTimestamp, long endDateTimestamp, MeasurementUnit unit) {
        if (validateSubmission()) {
            new AlertDialogFragment.Builder(getContext())
                    .title(R.string.settings_account_dialog_title_export_history)
                    .message(R.string.settings_account_dialog_message_export_history)
                    .positiveButton(R.string.settings_account_dialog_send)
                    .negativeButton(R.string.cancel)
                    .target(this, REQUEST_CODE_SEND_HISTORY_PDF)
                    .show(getFragmentManager(), TAG_DIALOG_SEND_HISTORY);
        }
    }

    /*
     * UnitSelectorDialogFragment.OnUnitSelectListener
     */

    @Override
    public void onUnitSelected(MeasurementUnit unit) {
        // Kept in the field so onSaveInstanceState and the export both see the new unit.
        this.unit = unit;
        presenter.setUnit(unit);
    }

    private void onVehiclesLoaded(List<Vehicle> vehicles) {
        // Stores the list even when null so the car picker and the export read the latest result.
        this.vehicles = vehicles;
        if (vehicles == null) {
            // The cars row is hidden until a load succeeds.
            presenter.setVehicleList(null, null);
            return;
        }
        // The first load with no restored selection selects every vehicle; a restored selection is
        // kept as is.
        if (selectedVehicles == null) {
            selectedVehicles = new ArrayList<>();
            for (Vehicle vehicle : vehicles) {
                selectedVehicles.add(vehicle.getId());
            }
        }
        presenter.setVehicleList(vehicles, new HashSet<>(selectedVehicles));
    }

    private boolean validateSubmission() {
        // Equal timestamps are rejected too. The check uses the stored range even when full
        // history is selected.
        if (startTimestamp >= endTimestamp) {
            AlertDialogFragment f = new AlertDialogFragment.Builder(getContext())
                    .title(R.string.settings_export_invalid_date_range_title)
                    .message(R.string.settings_export_invalid_date_range_body)
                    .positiveButton(R.string.ok)
                    .build();
            f.show(getFragmentManager(), AlertDialogFragment.class.getSimpleName());
            return false;
        }
        return true;
    }

    private void onExportTripsSuccess() {
        // Includes the user's default email in the message when one is available.
        String email = (user == null) ? null : UserUtils.getDefaultEmail(user);
        String message;
        if (email == null) {
            message = getString(R.string.settings_account_dialog_message_export_trip_success);
        } else {
            message = getString(
                    R.string.settings_account_dialog_message_export_trip_success_with_email, email);
        }

        // show right away when resumed, otherwise let the activity show it later
        QueuedSnackbar snackbar = new QueuedSnackbar(ThemedSnackbar.DEFAULT, root, message, 0);
        if (isResumed()) {
            snackbar.show();
        } else {
            getBaseActivity().setQueuedSnackbar(snackbar);
        }
        // Leaves the screen after a successful export.
        getBaseActivity().onBackPressed();
    }

    private void onExportTripFailure(Response<MessageResponse> response) {
        // Reads an error message id from the response through Gson and falls back to the network
        // error message.
        int errorMessageResId =
                ErrorUtils.getErrorResId(App.getGson(), response, R.string.dialog_message_network_error);
        AlertDialogFragment f = new AlertDialogFragment.Builder(getContext())
                .title(R.string.settings_account_dialog_message_export_trip_error_title)
                .message(errorMessageResId)
                .positiveButton(R.string.ok)
                .build();
        f.show(getFragmentManager(), AlertDialogFragment.class.getSimpleName());
    }

    /**
     * Static with a weak reference so a pending request does not keep a destroyed fragment in
     * memory.
     */
    private static class ExportTripsCallback implements Callback<MessageResponse> {
        private WeakReference<SettingsExportTripFragment> parentRef;

        private ExportTripsCallback(SettingsExportTripFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
            SettingsExportTripFragment parent = parentRef.get();
            if (parent != null) {
                // The progress dialog is dismissed before the saved-state check, so it closes in
                // every outcome while the fragment exists.
                parent.getDialogHelper().dismissProgress();
                // Once the state is saved, neither the error dialog nor going back can be committed.
                if (parent.isStateSaved()) {
                    return;
                }
                // Non-2xx responses count as failures and show an error dialog with a message
                // taken from the response.
                if (response.isSuccessful()) {
                    parent.trackEvent(Event.SETTINGS_ACCOUNT_EXPORT_TRIP_SUCCESS);
                    parent.onExportTripsSuccess();
                } else {
                    parent.trackEvent(Event.SETTINGS_ACCOUNT_EXPORT_TRIP_FAILURE);
                    parent.onExportTripFailure(response);
                }
            }
        }

        @Override
        public void onFailure(Call<MessageResponse> call, Throwable t) {
            SettingsExportTripFragment parent = parentRef.get();
            // Transport failures show an error only while resumed, and a socket timeout is flagged
            // so the error can be shown as a timeout.
            if (parent != null && parent.isResumed()) {
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }
}
