/*
 * Shows one vehicle's status as cards (battery, issues, fuel, recall and bulletin notices, car
 * info), each driven by a presenter built on a ViewStub inside a swipe-refresh layout. Loaders
 * read the vehicle map and the VIN record from local storage and push their results into the
 * presenters through setVehicle and setVinData. When the flavour has no fuel percentage, a
 * statistics request is also sent and a third loader feeds setVehicleStatistics. The refresh
 * spinner started in onCreateView stops once both the vehicle and the VIN record are resolved,
 * either from storage or from a reported response. When no VIN is known, VIN-dependent taps open
 * an edit dialog; its result updates the vehicle on the server and, on success, reloads the VIN
 * data.
 */
package io.moj.mobile.android.motion.ui.car_status;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.google.gson.JsonParseException;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.java.sdk.model.values.Recall;
import io.moj.java.sdk.model.values.ServiceBulletin;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.EmptyCallback;
import io.moj.mobile.android.motion.data.callback.NextServiceScheduleDataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.StatisticsDataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.loader.VehicleMojioMapLoader;
import io.moj.mobile.android.motion.data.loader.VinRecordLoader;
import io.moj.mobile.android.motion.data.model.ModelStateError;
import io.moj.mobile.android.motion.data.model.VehicleMojioMap;
import io.moj.mobile.android.motion.data.model.VehicleStatistics;
import io.moj.mobile.android.motion.data.model.VinRecord;
import io.moj.mobile.android.motion.ui.car_status.detail.CarStatusDetailActivity;
import io.moj.mobile.android.motion.ui.car_status.help.CarStatusHelpActivity;
import io.moj.mobile.android.motion.ui.notification.detail.NotificationDetailActivity;
import io.moj.mobile.android.motion.ui.shared.CardItemContentPresenter;
import io.moj.mobile.android.motion.ui.shared.CardItemTitleIconPresenter;
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;
import io.moj.mobile.android.motion.util.VinUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CarStatusFragment extends CarStatusBaseFragment implements
        CardItemContentPresenter.OnClickListener,
        CardItemTitleIconPresenter.OnHelpClickListener,
        CardItemTitleIconPresenter.OnWarningClickListener {
    /**
     * Log tag, also used by the static nested callbacks.
     */
    private static final String TAG = CarStatusFragment.class.getSimpleName();

    /**
     * Bundle keys written by newArguments and read back in onCreate.
     */
    private static final String ARG_VEHICLE_ID = "ARG_VEHICLE_ID";
    private static final String ARG_VIN = "ARG_VIN";

    /**
     * Loader ids must be distinct within this fragment's LoaderManager, because initLoader and
     * restartLoader find an existing loader by id.
     */
    private static final int LOADER_ID_VEHICLE_MOJIO = 0;
    private static final int LOADER_ID_VIN_DETAILS = 1;
    private static final int LOADER_ID_STATS = 2;

    /**
     * Card indexes passed to each presenter with the click listener and handed back to onClick,
     * which switches on them to choose the card's action.
     */
    private static final int INDEX_BATTERY = 0;
    private static final int INDEX_ISSUES = 1;
    private static final int INDEX_FUEL = 2;
    private static final int INDEX_RECALLS = 3;
    private static final int INDEX_BULLETINS = 4;
    private static final int INDEX_INFO = 5;

    /**
     * Request code given to the edit-VIN dialog as its target and matched in both onActivityResult
     * and UpdateVehicleCallback.
     */
    private static final int REQUEST_CODE_EDIT_VIN = 0;

    /**
     * Text input with character capitalisation; onActivityResult still upper-cases the result, so
     * typed lower-case letters are also handled.
     */
    private static final int INPUT_TYPE_VIN = InputType.TYPE_CLASS_TEXT |
            InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;

    public static CarStatusFragment newInstance(String vehicleId, String vin) {
        CarStatusFragment fragment = new CarStatusFragment();
        fragment.setArguments(newArguments(vehicleId, vin));
        return fragment;
    }

    /**
     * Either value may be null; a null VIN is later replaced by an empty string when the VIN
     * loader is created.
     */
    public static Bundle newArguments(String vehicleId, String vin) {
        Bundle args = new Bundle();
        args.putString(ARG_VEHICLE_ID, vehicleId);
        args.putString(ARG_VIN, vin);
        return args;
    }

    private SwipeRefreshLayout refreshLayout;

    private CarStatusBatteryPresenter batteryPresenter;
    private CarStatusIssuesPresenter issuesPresenter;
    private CarStatusFuelPresenter fuelPresenter;
    private CarStatusInfoPresenter infoPresenter;
    private CarStatusNoticesPresenter noticesPresenter;

    private String vehicleId;
    private String vin;
    private Vehicle vehicle;
    private VinRecord vinData;

    /**
     * Set once the matching loader has delivered, even with null data; onLoadEnded counts a
     * storage load as resolved only when the loaded object is non-null.
     */
    private boolean vehiclesLoadedFromDb = false;
    private boolean vinLoadedFromDb = false;

    /**
     * Set when the vehicle or VIN response is reported, whether it succeeded or failed; either
     * flag alone resolves its half of the wait in onLoadEnded. Neither flag is ever reset.
     */
    private boolean vehiclesResponseReceived = false;
    private boolean vinResponseReceived = false;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the arguments bundle exists, as it does when the fragment is built through
        // newInstance.
        this.vehicleId = getArguments().getString(ARG_VEHICLE_ID);
        this.vin = getArguments().getString(ARG_VIN);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_car_status, container, false);
        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        SwipeRefreshLayoutUtils.setColorScheme(this.refreshLayout);

        // Each presenter gets its card's ViewStub and registers this fragment with the card's
        // index, so taps come back to onClick.
        this.batteryPresenter =
                new CarStatusBatteryPresenter((ViewStub) this.refreshLayout.findViewById(
                        R.id.stub_battery));
        this.batteryPresenter.setOnClickListener(this, INDEX_BATTERY);

        this.issuesPresenter =
                new CarStatusIssuesPresenter((ViewStub) this.refreshLayout.findViewById(
                        R.id.stub_issues));
        this.issuesPresenter.setOnClickListener(this, INDEX_ISSUES);

        this.fuelPresenter =
                new CarStatusFuelPresenter((ViewStub) this.refreshLayout.findViewById(
                        R.id.stub_fuel));
        this.fuelPresenter.setOnClickListener(this, INDEX_FUEL);

        this.noticesPresenter =
                new CarStatusNoticesPresenter((ViewStub) this.refreshLayout.findViewById(
                        R.id.stub_notices));
        this.noticesPresenter.setOnRecallsClickListener(this, INDEX_RECALLS);
        this.noticesPresenter.setOnBulletinsClickListener(this, INDEX_BULLETINS);

        this.infoPresenter =
                new CarStatusInfoPresenter((ViewStub) this.refreshLayout.findViewById(
                        R.id.stub_info));
        this.infoPresenter.setOnClickListener(this, INDEX_INFO);

        // The spinner is stopped only by onLoadEnded, once both the vehicle and the VIN record are
        // resolved.
        setRefreshing(true);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists under the same id, so a recreated
        // fragment reattaches instead of starting a second query.
        getLoaderManager().initLoader(LOADER_ID_VEHICLE_MOJIO, null, this.vehicleMojioLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_VIN_DETAILS, null, this.vinDetailsLoaderCallbacks);

        // Without fuel percentage, the fuel card depends on statistics. This block requests fresh
        // statistics, with the callback given a delete selection on rows whose Id equals this
        // vehicle id, and watches the stored statistics through a loader.
        if (!App.getFlavourManager().isFuelPercentageAvailable()) {
            Callback<io.moj.java.sdk.model.values.VehicleStatistics> statsCallback = new GetStatisticsCallback(this, this.vehicleId)
                    .withDelete(Selection.equals("Id", this.vehicleId), VehicleStatistics.class);
            App.getMojioClient().rest().getStatistics(this.vehicleId).enqueue(statsCallback);
            getLoaderManager().initLoader(LOADER_ID_STATS, null, this.statisticsLoaderCallbacks);
        }
    }

    @Override
    protected boolean checkInternetOnResume() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader discards the old loaders, so storage is queried again each time the screen
        // resumes and both onLoadFinished callbacks run again.
        getLoaderManager().restartLoader(LOADER_ID_VEHICLE_MOJIO, null, this.vehicleMojioLoaderCallbacks);
        getLoaderManager().restartLoader(LOADER_ID_VIN_DETAILS, null, this.vinDetailsLoaderCallbacks);

        // update edit dialog target
        EditTextDialogFragment dialog = (EditTextDialogFragment) getDialogHelper().getDialog(EditTextDialogFragment.TAG);
        // A dialog that outlived a recreated fragment may still target the old instance.
        // Re-pointing it at this instance, with the same request code, keeps its result going to
        // this fragment's onActivityResult.
        if (dialog != null) {
            dialog.setTargetFragment(this, dialog.getTargetRequestCode());
        }
    }

    @Override
    public void onClick(final int index) {
        switch (index) {
            case INDEX_BATTERY:
                trackEvent(Event.CAR_OVERVIEW_TAP_BATTERY);
                startActivity(CarStatusDetailActivity.newBatteryDetailIntent(getContext(), this.vehicleId));
                break;
            case INDEX_ISSUES:
                trackEvent(Event.CAR_OVERVIEW_TAP_DTC);
                getCarStatusActivity().onDtcListRequested(this.vehicleId);
                break;
            case INDEX_FUEL:
                trackEvent(Event.CAR_OVERVIEW_TAP_FUEL);
                startActivity(CarStatusDetailActivity.newFuelDetailIntent(getContext(), this.vehicleId));
                break;
            case INDEX_RECALLS:
                trackEvent(Event.CAR_OVERVIEW_TAP_RECALLS);

                // Recalls, bulletins and car info all need a known VIN; without one, the tap opens
                // the VIN prompt instead.
                if (!hasVIN()) {
                    showEditVinDialog();
                } else {
                    if ((this.vinData != null) && (this.vinData.getRecalls() != null) &&
                            (this.vinData.getRecalls().size() == 1)) {
                        // jump directly to detail page if only 1 recall
                        final Recall recall = this.vinData.getRecalls().get(0);
                        startActivity(NotificationDetailActivity.newIntent(getContext(), this.vehicleId,
                                null, recall, this.vinData, false, false));
                    } else {
                        // No VIN record, a null list, zero recalls or several recalls all lead to
                        // the list screen.
                        getCarStatusActivity().onRecallListRequested(this.vehicleId, this.vin);
                    }
                }
                break;
            case INDEX_BULLETINS:
                trackEvent(Event.CAR_OVERVIEW_TAP_SERVICE_BULLETINS);

                if (!hasVIN()) {
                    showEditVinDialog();
                } else {
                    if ((this.vinData != null) && (this.vinData.getServiceBulletins() != null) &&
                            (this.vinData.getServiceBulletins().size() == 1)) {
                        // jump directly to detail page if only 1 service bulletin
                        final ServiceBulletin serviceBulletin = this.vinData.getServiceBulletins().get(0);
                        startActivity(NotificationDetailActivity.newIntent(getContext(), this.vehicleId,
                                null, serviceBulletin, false, false));
                    } else {
                        // As with recalls, any count other than exactly one bulletin opens the
                        // list screen.
                        getCarStatusActivity().onServiceBulletinListRequested(this.vehicleId, this.vin);
                    }
                }
                break;
            case INDEX_INFO:
                trackEvent(Event.CAR_OVERVIEW_TAP_CAR_INFO);

                if (!hasVIN()) {
                    showEditVinDialog();
                } else {
                    startActivity(CarStatusDetailActivity
                            .newIntentForCarInfo(getContext(), this.vehicleId, this.vin));
                }
                break;
        }
    }

    @Override
    public void onHelpClicked(final int index) {
        // Index 0 is registered by the issues presenter in setVehicle and index 1 by the notices
        // presenter in setVinData. The battery presenter registers index 2 with a null listener,
        // so it has no case here.
        switch (index) {
            case 0:
                startActivity(CarStatusHelpActivity.newIssuesHelpIntent(getContext()));
                break;
            case 1:
                startActivity(CarStatusHelpActivity.newNoticesHelpIntent(getContext()));
                break;
        }
    }

    @Override
    public void onWarningClicked(final int index) {
        // Warning index 0 is registered on the notices and info presenters by configureWarning,
        // and only while the VIN is missing.
        switch (index) {
            case 0:
                showEditVinDialog();
                break;
        }
    }

    @Override
    public void onRetryRequest() {
        getCarStatusActivity().retryRequest();
    }

    @Override
    public String getTitle() {
        return getString(R.string.car_status_title);
    }

    @Override
    public Screen getScreen() {
        return Screen.CAR_OVERVIEW;
    }

    @Override
    public void onVehicleResponse(final boolean isSuccessful) {
        // Any response counts as resolution for the spinner; only a failure also shows the generic
        // error dialog.
        this.vehiclesResponseReceived = true;
        onLoadEnded();
        if (!isSuccessful) {
            getDialogHelper().showError();
        }
    }

    @Override
    public void onVinResponse(final boolean isSuccessful) {
        // Unlike the vehicle response, a failure shows nothing here, because UpdateVehicleCallback
        // writes its error into the edit dialog itself.
        this.vinResponseReceived = true;
        onLoadEnded();
    }

    public void setVin(String vin) {
        // An empty VIN, or one equal to the current VIN ignoring case, is ignored. For example,
        // "1abc" when "1ABC" is stored sends no requests.
        if (!TextUtils.isEmpty(vin)) {
            if (!vin.equalsIgnoreCase(this.vin)) {
                this.vin = vin;

                // update data
                App.getMojioClient().rest().getVehicleVinDetails(this.vehicleId).enqueue(new DataPersistingCallback<>());

                // Passes the new VIN rather than the field so the callback keeps the value seen at
                // this call.
                App.getMojioClient().rest().getNextServiceSchedule(this.vehicleId)
                        .enqueue(new NextServiceScheduleDataPersistingCallback(vin, new EmptyCallback<>()));

                // The VIN loader is destroyed and recreated rather than only initialised, because
                // onCreateLoader reads this.vin, and initLoader alone would keep the loader built
                // with the old VIN.
                getLoaderManager().destroyLoader(LOADER_ID_VIN_DETAILS);
                getLoaderManager().initLoader(LOADER_ID_VIN_DETAILS, null, this.vinDetailsLoaderCallbacks);
            }
        }
    }

    public void setVehicle(final Vehicle vehicle) {
        // The vehicle may be null when storage has no match. It is stored first because
        // updateVinData and configureWarning read it through hasVIN.
        this.vehicle = vehicle;

        this.fuelPresenter.setVehicle(vehicle);

        // reminders and lamps
        this.issuesPresenter.setVehicle(vehicle);
        this.issuesPresenter.setOnHelpClickListener(this, 0);

        // update info
        updateVinData();

        // warning
        configureWarning();
    }

    public void setVinData(final VinRecord vinData) {
        // May be null. It is stored before the same hasVIN-based updates, so warnings and info are
        // recomputed whichever of the vehicle or the VIN record arrives last.
        this.vinData = vinData;

        // shared data
        this.noticesPresenter.setVinData(vinData);
        this.noticesPresenter.setOnHelpClickListener(this, 1);

        // update info
        updateVinData();

        // warning
        configureWarning();
    }

    public void setVehicleStatistics(final VehicleStatistics statistics) {
        this.fuelPresenter.setVehicleStatistics(statistics);
    }

    private final LoaderManager.LoaderCallbacks<VehicleMojioMap> vehicleMojioLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<VehicleMojioMap>() {
                @Override
                public Loader<VehicleMojioMap> onCreateLoader(final int id, final Bundle args) {
                    return new VehicleMojioMapLoader(getContext());
                }

                @Override
                public void onLoadFinished(final Loader<VehicleMojioMap> loader, final VehicleMojioMap data) {
                    // Null data gives a null vehicle, which is still passed on so the presenters
                    // can hide or clear their cards.
                    final Vehicle vehicle = (data == null) ? null : data.getVehicle(CarStatusFragment.this.vehicleId);
                    if (data != null) data.getMojioWithVehicleId(CarStatusFragment.this.vehicleId);

                    // The flag is set before onLoadEnded so that a non-null vehicle can resolve
                    // its half of the spinner wait.
                    CarStatusFragment.this.vehiclesLoadedFromDb = true;
                    setVehicle(vehicle);
                    onLoadEnded();

                    // battery
                    batteryPresenter.setVehicle(vehicle);

                    // apply listener after vehicle is set
                    batteryPresenter.setOnHelpClickListener(null, 2);
                }

                @Override
                public void onLoaderReset(final Loader<VehicleMojioMap> loader) {
                }
            };

    private final LoaderManager.LoaderCallbacks<VinRecord> vinDetailsLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<VinRecord>() {
                @Override
                public Loader<VinRecord> onCreateLoader(final int id, final Bundle args) {
                    // A missing VIN is passed to the loader as an empty string.
                    final String vin = (CarStatusFragment.this.vin == null) ? "" : CarStatusFragment.this.vin;
                    return new VinRecordLoader(getContext(), vin);
                }

                @Override
                public void onLoadFinished(final Loader<VinRecord> loader, final VinRecord data) {
                    CarStatusFragment.this.vinLoadedFromDb = true;
                    setVinData(data);
                    onLoadEnded();
                }

                @Override
                public void onLoaderReset(final Loader<VinRecord> loader) {
                }
            };

    private final LoaderManager.LoaderCallbacks<VehicleStatistics> statisticsLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<VehicleStatistics>() {
                @Override
                public Loader<VehicleStatistics> onCreateLoader(final int id, final Bundle args) {
                    // Loads the stored statistics entity whose key is this vehicle's id, the same
                    // key used by the delete selection in onActivityCreated.
                    return new EntityLoader<>(getContext(), VehicleStatistics.class, vehicleId);
                }

                @Override
                public void onLoadFinished(final Loader<VehicleStatistics> loader,
                                           final VehicleStatistics data) {
                    setVehicleStatistics(data);
                }

                @Override
                public void onLoaderReset(final Loader<VehicleStatistics> loader) {
                }
            };

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog's text comes from the RESULT_TEXT extra and is trimmed; a missing intent or
        // extra gives null.
        String result = data == null ? null : data.getStringExtra("RESULT_TEXT");
        if (result != null) {
            result = result.trim();
        }

        switch (requestCode) {
            case REQUEST_CODE_EDIT_VIN:
                // Only RESULT_OK with text sends an update, and the update carries only the
                // upper-cased VIN; for example " 1abc " becomes "1ABC". Any other result code is
                // tracked as choosing later.
                if (resultCode == Activity.RESULT_OK) {
                    trackEvent(Event.CAR_OVERVIEW_CAR_VIN_TAP_UPDATE);

                    if (result != null) {
                        Vehicle update = new Vehicle();
                        update.setVIN(result.toUpperCase());
                        updateVehicle(update, requestCode);
                    }
                } else {
                    trackEvent(Event.CAR_OVERVIEW_CAR_VIN_TAP_LATER);
                }

                break;
        }
    }

    private void setRefreshing(final boolean refresh) {
        if (refresh) {
            SwipeRefreshLayoutUtils.startRefreshing(this.refreshLayout);
        } else {
            this.refreshLayout.setRefreshing(false);
        }
    }

    private boolean hasVIN() {
        // Needs a VIN record accepted by VinUtils, plus a loaded vehicle with a non-empty VIN. If
        // either part is missing, the VIN-dependent cards prompt for input.
        return VinUtils.hasVIN(this.vinData) && (this.vehicle != null) &&
                !TextUtils.isEmpty(this.vehicle.getVIN());
    }

    private void configureWarning() {
        // Passing a null listener removes the warning's click handling once a VIN is known.
        boolean needsVin = !hasVIN();

        // configure warning
        this.noticesPresenter.setOnWarningClickListener(needsVin ? this : null, 0);
        this.infoPresenter.setOnWarningClickListener(needsVin ? this : null, 0);
    }

    private void updateVinData() {
        // Info is pushed only when a VIN is known; otherwise the info presenter keeps whatever it
        // last received.
        if (hasVIN()) {
            this.infoPresenter.setVehicleVinData(this.vehicle.getVinDetails());
            this.infoPresenter.setVinData(this.vinData);
        }
    }

    private void onLoadEnded() {
        // Example: the vehicle loaded non-null from storage but the VIN record is null and no VIN
        // response has come yet. The spinner keeps running until onVinResponse sets its flag.
        final boolean vehicleResolved =
                (this.vehiclesLoadedFromDb && (this.vehicle != null)) ||
                        this.vehiclesResponseReceived;
        final boolean vinResolved =
                (this.vinLoadedFromDb && (this.vinData != null)) ||
                        this.vinResponseReceived;

        if (vehicleResolved && vinResolved) {
            setRefreshing(false);
        }
    }

    private void showEditVinDialog() {
        // autoDismiss(false) keeps the dialog open after a tap, so UpdateVehicleCallback can
        // either dismiss it on success or show a validation error inside it.
        new EditTextDialogFragment.Builder(getContext())
                .title(R.string.car_status_missing_vin_title)
                .subtitle(R.string.car_status_missing_vin_subtitle)
                .description(R.string.car_status_missing_vin_description)
                .descriptionAlignment(Gravity.START)
                .positiveButton(R.string.update)
                .negativeButton(R.string.later)
                .inputType(INPUT_TYPE_VIN)
                .autoDismiss(false)
                .target(this, REQUEST_CODE_EDIT_VIN)
                .show(getFragmentManager(), EditTextDialogFragment.TAG);
    }

    private void updateVehicle(final Vehicle vehicle, final int requestCode) {
        // The update call is wrapped with a DataPersistingCallback around UpdateVehicleCallback
        // and queued with an updating message; UpdateVehicleCallback dismisses the progress when a
        // response arrives.
        @SuppressWarnings("unchecked")
        final Request<Vehicle> request = new Request<>(App.getMojioClient().rest().updateVehicle(this.vehicleId, vehicle))
                .withCallback(DataPersistingCallback.wrap(new UpdateVehicleCallback(this, requestCode)))
                .withMessage(getString(R.string.settings_account_dialog_message_updating));
        getRequestHelper().enqueue(request);
    }

    /**
     * Holds the fragment weakly so a pending request does not keep it alive. If the fragment has
     * been collected, the response is dropped.
     */
    private static class UpdateVehicleCallback implements Callback<Vehicle> {
        private WeakReference<CarStatusFragment> parentRef;
        private int requestCode;

        UpdateVehicleCallback(final CarStatusFragment parent, final int requestCode) {
            this.parentRef = new WeakReference<>(parent);
            this.requestCode = requestCode;
        }

        @Override
        public void onResponse(final Call<Vehicle> call, final Response<Vehicle> response) {
            final CarStatusFragment parent = this.parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().dismissProgress();
                if (response.isSuccessful()) {
                    switch (this.requestCode) {
                        case REQUEST_CODE_EDIT_VIN:
                            parent.trackEvent(Event.CAR_OVERVIEW_CAR_VIN_SAVE_SUCCESS);
                            // Uses the VIN echoed by the server, which reloads the VIN data, then
                            // reports the VIN as resolved so the spinner can stop.
                            parent.setVin(response.body().getVIN());
                            parent.onVinResponse(true);
                            break;
                    }
                    parent.getDialogHelper().dismiss(EditTextDialogFragment.TAG);
                } else {
                    switch (this.requestCode) {
                        case REQUEST_CODE_EDIT_VIN:
                            parent.trackEvent(Event.CAR_OVERVIEW_CAR_VIN_SAVE_FAILURE);
                            parent.onVinResponse(false);
                            break;
                    }

                    // The error body is parsed as a MessageResponse and its model state is mapped
                    // to an error. Read or parse failures are logged and fall back to the
                    // unknown-error text, and an exact-length error shows the VIN-length message
                    // instead.
                    ModelStateError error = null;
                    try {
                        MessageResponse msgResponse =
                                App.getGson().fromJson(response.errorBody().string(),
                                        MessageResponse.class);
                        if (msgResponse != null) {
                            error = ModelStateError.fromModelState(msgResponse.getModelState());
                        }
                    } catch (IOException | JsonParseException e) {
                        Log.e(TAG, "Error parsing error response", e);
                    }
                    int message = (error == null) ? R.string.error_unknown : error.getResId();
                    if ((error != null) && (error == ModelStateError.EXACT_LENGTH)) {
                        message = R.string.settings_car_vin_error_length;
                    }
                    parent.getDialogHelper().setEditDialogError(message);
                }
            }
        }

        @Override
        public void onFailure(final Call<Vehicle> call, final Throwable t) {
            final CarStatusFragment parent = this.parentRef.get();
            if (parent != null) {
                // Transport failures show the generic error, flagging whether the cause was a
                // socket timeout.
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Each override calls the parent persisting callback first, then shows an error through the
     * fragment when the request failed or returned a non-success code.
     */
    private static class GetStatisticsCallback extends StatisticsDataPersistingCallback {
        private WeakReference<CarStatusFragment> parentRef;

        GetStatisticsCallback(final CarStatusFragment parent, final String vehicleId) {
            super(vehicleId, null);
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onFailure(final Call<io.moj.java.sdk.model.values.VehicleStatistics> call, final Throwable t) {
            super.onFailure(call, t);
            Log.e(TAG, "Failed to get fuel statistics data", t);
            onFinished(null);
        }

        @Override
        public void onResponse(final Call<io.moj.java.sdk.model.values.VehicleStatistics> call,
                               final Response<io.moj.java.sdk.model.values.VehicleStatistics> response) {
            super.onResponse(call, response);
            Log.v(TAG, "onResponse(" + response + ")");
            onFinished(response);
        }

        /**
         * A null response stands for a transport failure, which shows an error just as an
         * unsuccessful response does.
         */
        private void onFinished(final Response<io.moj.java.sdk.model.values.VehicleStatistics> response) {
            final CarStatusFragment parent = this.parentRef.get();
            if (parent != null) {
                if ((response == null) || !response.isSuccessful()) {
                    parent.getDialogHelper().showError(response);
                }
            }
        }
    }
}
