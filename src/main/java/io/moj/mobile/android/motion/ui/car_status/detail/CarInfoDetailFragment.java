/*
 * Builds a vehicle info screen: a VIN line, a grid of label/value metrics laid out two per row,
 * and entries that open the service schedule and warranty screens. Three loaders read local data:
 * the vehicle by id, a VIN record by VIN, and a service schedule by VIN. Vehicle and VIN-record
 * results are merged into one shared vinRecord field, and each merge calls invalidate to rebuild
 * the metric rows. When the user has not set an odometer, its cell shows "-" and opens an edit
 * dialog whose result returns through onActivityResult and is sent as a vehicle update. Network
 * callbacks hold the fragment weakly and skip their work once it has been collected.
 */
package io.moj.mobile.android.motion.ui.car_status.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.java.sdk.model.values.Odometer;
import io.moj.java.sdk.model.values.ServiceScheduleList;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.ServiceScheduleDataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.loader.VinRecordLoader;
import io.moj.mobile.android.motion.data.model.LocalServiceSchedule;
import io.moj.mobile.android.motion.data.model.ModelStateError;
import io.moj.mobile.android.motion.data.model.VinRecord;
import io.moj.mobile.android.motion.ui.shared.BaseToolbarFragment;
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;
import io.moj.mobile.android.motion.util.ViewUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lifecycle order matters: onCreate reads the arguments, onCreateView binds the views, and
 * onActivityCreated starts the loaders whose callbacks write to those views.
 */
public class CarInfoDetailFragment extends BaseToolbarFragment implements View.OnClickListener {
    private static final String TAG = CarInfoDetailFragment.class.getSimpleName();

    /**
     * Argument keys used by newArguments and read back by the static getters.
     */
    private static final String BUNDLE_KEY_VEHICLE_ID = "BUNDLE_KEY_VEHICLE_ID";
    private static final String BUNDLE_KEY_VIN = "BUNDLE_KEY_VIN";

    /**
     * Loader ids must differ from each other because all three loaders share this fragment's
     * LoaderManager.
     */
    private static final int LOADER_ID_VEHICLE = 0;
    private static final int LOADER_ID_VIN_RECORD = 1;
    private static final int LOADER_ID_SERVICE_SCHEDULE = 2;

    /**
     * Plain number class with no decimal or sign flag, while onActivityResult still parses the
     * text as a float.
     */
    private static final int INPUT_TYPE_ODOMETER = InputType.TYPE_CLASS_NUMBER;

    /**
     * Used both as the dialog's target request code and as the key UpdateVehicleCallback switches
     * on to pick analytics events.
     */
    private static final int REQUEST_CODE_EDIT_ODOMETER = 0;

    /**
     * Either value may be null; the getters below then return null for that key.
     */
    public static Bundle newArguments(String vehicleId, String vin) {
        Bundle bundle = new Bundle();

        bundle.putString(BUNDLE_KEY_VEHICLE_ID, vehicleId);
        bundle.putString(BUNDLE_KEY_VIN, vin);

        return bundle;
    }

    public static CarInfoDetailFragment newInstance(String vehicleId, String vin) {
        CarInfoDetailFragment fragment = new CarInfoDetailFragment();

        Bundle bundle = newArguments(vehicleId, vin);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * A null bundle gives null rather than an exception, so a fragment without arguments ends up
     * with a null vehicleId.
     */
    public static String getVehicleIdFromBundle(Bundle bundle) {
        return bundle != null ? bundle.getString(BUNDLE_KEY_VEHICLE_ID) : null;
    }

    public static String getVinFromBundle(Bundle bundle) {
        return bundle != null ? bundle.getString(BUNDLE_KEY_VIN) : null;
    }

    private String vehicleId;
    private String vin;
    /**
     * Merge target for both loaders; it is never replaced, so each load fills or overwrites fields
     * on the same object and values from earlier loads remain unless overwritten.
     */
    private final VinRecord vinRecord = new VinRecord();
    private Vehicle vehicle;
    private UnitConversionManager unitManager;

    private TextView vinTextView;
    private View serviceScheduleContainer;
    private View warrantyScheduleContainer;
    private LinearLayout metricsLinearLayout;

    /**
     * Loads the vehicle by vehicleId; every delivery, including null, goes to setVehicle.
     */
    private LoaderManager.LoaderCallbacks<Vehicle> vehicleLoaderCallbacks = new LoaderManager.LoaderCallbacks<Vehicle>() {

        @Override
        public Loader<Vehicle> onCreateLoader(int id, Bundle args) {
            return new EntityLoader<>(getContext(), Vehicle.class, vehicleId);
        }

        @Override
        public void onLoadFinished(Loader<Vehicle> loader, Vehicle data) {
            setVehicle(data);
        }

        @Override
        public void onLoaderReset(Loader<Vehicle> loader) {
        }

    };

    /**
     * Loads the VIN record for the argument VIN; each result goes to setVinRecord.
     */
    private LoaderManager.LoaderCallbacks<VinRecord> vinLoaderCallbacks = new LoaderManager.LoaderCallbacks<VinRecord>() {
        @Override
        public Loader<VinRecord> onCreateLoader(int id, Bundle args) {
            return new VinRecordLoader(getContext(), vin);
        }

        @Override
        public void onLoadFinished(Loader<VinRecord> loader, VinRecord data) {
            setVinRecord(data);
        }

        @Override
        public void onLoaderReset(Loader<VinRecord> loader) {
        }
    };

    private LoaderManager.LoaderCallbacks<LocalServiceSchedule> serviceScheduleLoaderCallbacks = new LoaderManager.LoaderCallbacks<LocalServiceSchedule>() {
        @Override
        public Loader<LocalServiceSchedule> onCreateLoader(int id, Bundle args) {
            // A null VIN is replaced by an empty string so the selection is always given an
            // argument.
            String vin = CarInfoDetailFragment.this.vin == null ? "" : CarInfoDetailFragment.this.vin;

            return new EntityLoader<>(getContext(), LocalServiceSchedule.class, Selection.equals("VIN"), vin);
        }

        @Override
        public void onLoadFinished(Loader<LocalServiceSchedule> loader, LocalServiceSchedule item) {
            setServiceSchedule(item);
        }

        @Override
        public void onLoaderReset(Loader<LocalServiceSchedule> loader) {

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read here, before onActivityCreated creates loaders that use these fields.
        vehicleId = getVehicleIdFromBundle(getArguments());
        vin = getVinFromBundle(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_detail_car_info, container, false);

        vinTextView = (TextView) rootView.findViewById(R.id.txt_vin);
        serviceScheduleContainer = rootView.findViewById(R.id.container_service_schedule);
        serviceScheduleContainer.setOnClickListener(this);
        warrantyScheduleContainer = rootView.findViewById(R.id.container_warranties);
        warrantyScheduleContainer.setOnClickListener(this);
        // The unit manager is set here and later read by onActivityResult for the odometer unit,
        // so that method depends on this view having been created.
        unitManager = App.getUnitConversionManager();
        metricsLinearLayout = (LinearLayout) rootView.findViewById(R.id.container_metrics);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started only after onCreateView, because the loader callbacks call invalidate and
        // setVinRecord, which write to views bound there.
        getLoaderManager().initLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_VIN_RECORD, null, vinLoaderCallbacks);

        // One flag gates both the local schedule loader and the network fetch; with it off,
        // setServiceSchedule is never called.
        if (App.getFlavourManager().isServiceScheduleAndWarrantiesEnabled()) {
            getLoaderManager().initLoader(LOADER_ID_SERVICE_SCHEDULE, null, serviceScheduleLoaderCallbacks);

            // The fragment's own callback only reports errors; the schedule container's visibility
            // is driven by the local loader, not by this response.
            App.getMojioClient().rest().getServiceSchedule(vehicleId).enqueue(new ServiceScheduleDataPersistingCallback(new GetServiceScheduleCallback(this)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-attach a shown odometer dialog to this fragment as its target
        EditTextDialogFragment odometerDialogFragment = (EditTextDialogFragment) getDialogHelper().getDialog(EditTextDialogFragment.TAG);

        // A restored dialog is given this fragment instance as its target again, keeping its
        // original request code, so its result still reaches onActivityResult.
        if (odometerDialogFragment != null) {
            odometerDialogFragment.setTargetFragment(CarInfoDetailFragment.this, odometerDialogFragment.getTargetRequestCode());
        }
    }

    @Override
    public void onClick(View view) {
        // Only the placeholder odometer cell carries this fragment as its listener, so clicks on
        // item_left or item_right come from that cell.
        switch (view.getId()) {
            case R.id.item_left:
            case R.id.item_right:
                showEditOdometerDialog();
                break;
            case R.id.container_service_schedule:
                trackEvent(Event.CAR_OVERVIEW_CAR_INFO_TAP_SERVICE_SCHEDULE);

                // Passes the vehicle as last set by the loader, which is null until the first load
                // finishes.
                startActivity(CarStatusDetailActivity.newIntentForServiceSchedule(getContext(), vehicle));

                break;
            case R.id.container_warranties:
                trackEvent(Event.CAR_OVERVIEW_CAR_INFO_TAP_WARRANTY);

                startActivity(CarStatusDetailActivity.newIntentForWarrantySchedule(getContext(), vehicle));

                break;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.car_status_car_info_title);
    }

    @Override
    public Screen getScreen() {
        return Screen.CAR_OVERVIEW_CAR_INFO;
    }

    // Connectivity is only checked on resume when service schedule and warranties are enabled
    @Override
    protected boolean checkInternetOnResume() {
        return App.getFlavourManager().isServiceScheduleAndWarrantiesEnabled();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The dialog's text comes back under "RESULT_TEXT"; it is trimmed, and a missing intent or
        // extra gives null.
        String resultString = data == null ? null : data.getStringExtra("RESULT_TEXT");
        resultString = resultString == null ? null : resultString.trim();

        switch (requestCode) {
            case REQUEST_CODE_EDIT_ODOMETER:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // An OK result with no text sends nothing and logs no event.
                        if (resultString != null) {
                            trackEvent(Event.CAR_OVERVIEW_CAR_INFO_ODOMETER_TAP_UPDATE);

                            try {
                                // Blank input becomes 0; "  42 " trims to "42" and parses to 42.0,
                                // while text such as "4a" throws and puts an error into the
                                // still-open dialog.
                                float odometerValue = resultString.isEmpty() ? 0F : Float.parseFloat(resultString);

                                Odometer odometer = new Odometer();

                                odometer.setValue(odometerValue);
                                // The value is tagged with the user's current display unit, so a
                                // number typed while miles are shown is sent as miles.
                                odometer.setDistanceUnit(unitManager.getDistanceUnit());

                                // A new Vehicle with only the odometer set serves as the update
                                // body; no other field of the loaded vehicle is copied into it.
                                Vehicle vehicle = new Vehicle();

                                vehicle.setOdometer(odometer);

                                updateVehicle(vehicle, requestCode);
                            } catch (NumberFormatException e) {
                                getDialogHelper().setEditDialogError(R.string.settings_car_odometer_error_non_number);
                            }
                        }

                        break;
                    // Any non-OK result, cancel included, is tracked as the user choosing later.
                    default:
                        trackEvent(Event.CAR_OVERVIEW_CAR_INFO_ODOMETER_TAP_LATER);

                        break;

                }
        }
    }


    /**
     * The update response goes through UpdateVehicleCallback, wrapped by DataPersistingCallback;
     * requestCode is passed through so that callback can choose the matching analytics events.
     */
    private void updateVehicle(Vehicle vehicle, final int requestCode) {
        Request<Vehicle> request = new Request<>(App.getMojioClient().rest().updateVehicle(vehicleId, vehicle))
                .withCallback(DataPersistingCallback.wrap(new UpdateVehicleCallback(this, requestCode)))
                .withMessage(getString(R.string.settings_account_dialog_message_updating));

        getRequestHelper().enqueue(request);
    }

    /**
     * autoDismiss(false) keeps the dialog open after Update so a parse or server error can be
     * shown in it; UpdateVehicleCallback closes it on success, and the target routes the result to
     * onActivityResult.
     */
    private void showEditOdometerDialog() {
        new EditTextDialogFragment.Builder(getContext())

                .title(R.string.car_status_missing_odometer_title)
                .subtitle(R.string.car_status_missing_odometer_subtitle)

                .positiveButton(R.string.update)
                .negativeButton(R.string.later)

                .inputType(INPUT_TYPE_ODOMETER)
                .autoDismiss(false)

                .target(this, REQUEST_CODE_EDIT_ODOMETER)
                .show(getFragmentManager(), EditTextDialogFragment.TAG);
    }

    /**
     * Fills only missing vinRecord fields from the vehicle's VIN details, so values from the VIN
     * record loader win; for year, both null and 0 count as missing. Engine is not copied here;
     * invalidate reads it from the vehicle directly.
     */
    private void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;

        if (vehicle != null && vehicle.getVinDetails() != null) {
            vinRecord.setVIN(vinRecord.getVIN() == null ? vehicle.getVinDetails().getVin() : vinRecord.getVIN());
            vinRecord.setMake(vinRecord.getMake() == null ? vehicle.getVinDetails().getMake() : vinRecord.getMake());
            vinRecord.setModel(vinRecord.getModel() == null ? vehicle.getVinDetails().getModel() : vinRecord.getModel());
            vinRecord.setYear(vinRecord.getYear() == null || vinRecord.getYear() == 0 ? vehicle.getVinDetails().getYear() : vinRecord.getYear());
        }

        invalidate();
    }

    /**
     * Non-null fields of the loaded record overwrite the merged ones and null fields keep them;
     * only null counts as missing here, so a loaded year of 0 replaces an earlier year.
     */
    private void setVinRecord(VinRecord vinRecord) {
        this.vinRecord.setVIN(vinRecord.getVIN() == null ? this.vinRecord.getVIN() : vinRecord.getVIN());
        this.vinRecord.setMake(vinRecord.getMake() == null ? this.vinRecord.getMake() : vinRecord.getMake());
        this.vinRecord.setModel(vinRecord.getModel() == null ? this.vinRecord.getModel() : vinRecord.getModel());
        this.vinRecord.setYear(vinRecord.getYear() == null ? this.vinRecord.getYear() : vinRecord.getYear());
        this.vinRecord.setEngine(vinRecord.getEngine() == null ? this.vinRecord.getEngine() : vinRecord.getEngine());

        invalidate();

        // Warranties are read from the record just loaded (the parameter), since the merge above
        // does not copy them into the shared field.
        boolean isWarrantiesFlavor = App.getFlavourManager().isServiceScheduleAndWarrantiesEnabled();

        //Show warranties only when enabled and the VinRecord has any
        warrantyScheduleContainer.setVisibility(isWarrantiesFlavor && vinRecord.getWarranties() != null && vinRecord.getWarranties().size() > 0 ? View.VISIBLE : View.GONE);
    }

    private void setServiceSchedule(LocalServiceSchedule serviceSchedule) {
        // Shown only when the schedule exists and has at least one item; a null schedule or null
        // items hide it.
        serviceScheduleContainer.setVisibility(serviceSchedule != null && serviceSchedule.getItems() != null && serviceSchedule.getItems().length > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds every metric row from the merged vinRecord and the vehicle. Order is make, model,
     * year, horse power, engine, fuel grade, odometer, plate. The VIN text is set only when
     * non-empty, so an earlier value stays on screen otherwise.
     */
    private void invalidate() {
        if (!TextUtils.isEmpty(vinRecord.getVIN())) {
            vinTextView.setText(getString(R.string.car_status_info_vin_prefix, vinRecord.getVIN()));
        }

        List<Metric> metrics = new ArrayList<>();

        if (!TextUtils.isEmpty(vinRecord.getMake())) {
            metrics.add(new Metric(getString(R.string.car_status_info_make), vinRecord.getMake()));
        }

        if (!TextUtils.isEmpty(vinRecord.getModel())) {
            metrics.add(new Metric(getString(R.string.car_status_info_model), vinRecord.getModel()));
        }

        if (vinRecord.getYear() != null && vinRecord.getYear() != 0) {
            metrics.add(new Metric(getString(R.string.car_status_info_year), String.valueOf(vinRecord.getYear())));
        }

        // Horse power of "0" is treated as unknown and the row is skipped.
        if (vinRecord.getEngine() != null && !TextUtils.isEmpty(vinRecord.getEngine().getMaxHp()) && !vinRecord.getEngine().getMaxHp().equals("0")) {
            metrics.add(new Metric(getString(R.string.car_status_info_horse_power), vinRecord.getEngine().getMaxHp()));
        }

        // The short engine name from the VIN record is preferred; otherwise the vehicle's
        // VIN-details engine string is used, if present.
        if (!TextUtils.isEmpty(VehicleUtils.getShortEngineName(vinRecord))) {
            metrics.add(new Metric(getString(R.string.car_status_info_engine), VehicleUtils.getShortEngineName(vinRecord)));
        } else if (vehicle != null && vehicle.getVinDetails() != null && vehicle.getVinDetails().getEngine() != null) {
            metrics.add(new Metric(getString(R.string.car_status_info_engine), vehicle.getVinDetails().getEngine()));
        }

        if (vinRecord.getEngine() != null && !TextUtils.isEmpty(vinRecord.getEngine().getFuelQuality()) && !vinRecord.getEngine().getFuelQuality().equals("0")) {
            metrics.add(new Metric(getString(R.string.car_status_info_fuel_grade), vinRecord.getEngine().getFuelQuality()));
        }

        // No odometer row at all until the vehicle has loaded.
        if (vehicle != null) {
            String odometerValue;

            // Without a user-set odometer, show a placeholder that opens the edit dialog when tapped
            if (VehicleUtils.hasOdometerBeenSetByUser(vehicle)) {
                // Converted to the display unit and rounded; for example 12345.6 becomes 12346,
                // then grouped by the locale's number format before the unit label is added.
                int round = Math.round(App.getUnitConversionManager().convert(vehicle.getOdometer()));
                odometerValue = NumberFormat.getNumberInstance(getContext().getResources().getConfiguration().locale).format(round);
                String unitLabel = getContext().getString(ContentUtils.getLabel(App.getUnitConversionManager().getDistanceUnit()));

                odometerValue = getContext().getString(R.string.car_status_info_odometer_value_format, odometerValue, unitLabel);

                metrics.add(new Metric(getString(R.string.car_status_info_odometer), odometerValue));

            } else {
                // "-" is the exact value fillItemDetails checks to style the cell as missing and
                // attach the click listener.
                odometerValue = "-";

                metrics.add(new Metric(getString(R.string.car_status_info_odometer), odometerValue, this));
            }
        }

        if (vehicle != null && !TextUtils.isEmpty(vehicle.getLicensePlate())) {
            metrics.add(new Metric(getString(R.string.car_status_info_license_plate), vehicle.getLicensePlate()));
        }

        //Refresh the layout with the updated metrics
        final Context context = getContext();

        // Old rows are removed first so repeated calls do not stack duplicate rows.
        metricsLinearLayout.removeAllViews();

        // Metrics are placed in pairs; five metrics give rows at i = 0, 2 and 4, and the last row
        // fills only its left item.
        for (int i = 0; i < metrics.size(); i = i + 2) {
            LinearLayout root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_metric_line, metricsLinearLayout, false);

            // Every row after the first gets a 12dp top margin to space it from the row above.
            if (i != 0) {
                ((LinearLayout.LayoutParams) root.getLayoutParams()).topMargin = (int) ViewUtils.dpToPx(context.getResources(), 12);
            }

            //Fill left container item
            Metric metric = metrics.get(i);
            LinearLayout leftItem = (LinearLayout) root.findViewById(R.id.item_left);

            fillItemDetails(context, leftItem, metric.getValue(), metric.getLabel(), metric.getOnClickListener());
            //Fill right container item if available
            if ((i + 1) < metrics.size()) {
                metric = metrics.get(i + 1);
                LinearLayout rightItem = (LinearLayout) root.findViewById(R.id.item_right);

                fillItemDetails(context, rightItem, metric.getValue(), metric.getLabel(), metric.getOnClickListener());

            }

            metricsLinearLayout.addView(root);
        }
    }

    /**
     * Any value equal to "-", ignoring case, is styled as missing: grey text, error icon shown,
     * and the given listener attached, which may be null. Other values get the theme body color,
     * hide the icon and clear the listener.
     */
    private void fillItemDetails(Context context, LinearLayout itemContainer, String value, String label, View.OnClickListener onClickListener) {
        TextView valueTextView = (TextView) itemContainer.findViewById(R.id.txt_value);
        TextView labelTextView = (TextView) itemContainer.findViewById(R.id.txt_label);
        View iconImageView = itemContainer.findViewById(R.id.img_error);

        TypedValue typedValue = new TypedValue();
        // resolveAttribute with resolveRefs true leaves the resolved color in typedValue.data,
        // which is used for normal values below.
        context.getTheme().resolveAttribute(R.attr.bodyTextOneColor, typedValue, true);

        if (value.equalsIgnoreCase("-")) {
            valueTextView.setTextColor(ContextCompat.getColor(context, R.color.warm_grey));
            iconImageView.setVisibility(View.VISIBLE);
            itemContainer.setOnClickListener(onClickListener);
        } else {
            valueTextView.setTextColor(typedValue.data);
            iconImageView.setVisibility(View.GONE);
            itemContainer.setOnClickListener(null);
        }

        valueTextView.setText(value);
        labelTextView.setText(label);
    }

    /**
     * Holds the fragment weakly so a pending update does not keep it alive; a collected fragment
     * makes the response do nothing.
     */
    private static class UpdateVehicleCallback implements Callback<Vehicle> {
        private WeakReference<CarInfoDetailFragment> parentRef;
        private int requestCode;

        UpdateVehicleCallback(CarInfoDetailFragment parent, int requestCode) {
            this.parentRef = new WeakReference<>(parent);
            this.requestCode = requestCode;
        }

        @Override
        public void onResponse(Call<Vehicle> call, Response<Vehicle> response) {
            CarInfoDetailFragment parent = parentRef.get();

            if (parent != null) {
                // Progress is dismissed on every response before success and error handling.
                parent.getDialogHelper().dismissProgress();

                if (response.isSuccessful()) {
                    switch (requestCode) {
                        case REQUEST_CODE_EDIT_ODOMETER:
                            parent.trackEvent(Event.CAR_OVERVIEW_CAR_INFO_ODOMETER_UPDATE_SUCCESS);

                            break;
                    }

                    // Closes the edit dialog that autoDismiss(false) kept open.
                    parent.getDialogHelper().dismiss(EditTextDialogFragment.TAG);

                } else {
                    switch (requestCode) {
                        case REQUEST_CODE_EDIT_ODOMETER:
                            parent.trackEvent(Event.CAR_OVERVIEW_CAR_INFO_ODOMETER_UPDATE_FAILURE);

                            break;
                    }

                    ModelStateError validationError = null;

                    try {
                        // The error body is parsed as a MessageResponse and its model state mapped
                        // to a message; an IO or JSON failure is logged and leaves validationError
                        // null.
                        String errorResponse = response.errorBody().string();
                        MessageResponse messageResponse = App.getGson().fromJson(errorResponse, MessageResponse.class);
                        validationError = messageResponse == null ? null : ModelStateError.fromModelState(messageResponse.getModelState());
                    } catch (IOException | JsonSyntaxException e) {
                        Log.e(TAG, "Error parsing error response", e);
                    }

                    // Without a mapped validation error the generic unknown-error text is used.
                    int resId = validationError == null ? R.string.error_unknown : validationError.getResId();

                    // The error is shown inside the open edit dialog so the user can correct the
                    // value and retry.
                    parent.getDialogHelper().setEditDialogError(resId);
                }
            }
        }

        @Override
        public void onFailure(Call<Vehicle> call, Throwable t) {
            CarInfoDetailFragment parent = parentRef.get();

            if (parent != null) {
                // The second argument marks whether the failure was a socket timeout.
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * A successful response is ignored here; errors are shown only while the fragment is resumed,
     * so a late response after leaving the screen shows nothing.
     */
    private static class GetServiceScheduleCallback implements Callback<ServiceScheduleList> {
        private WeakReference<CarInfoDetailFragment> parentRef;

        GetServiceScheduleCallback(CarInfoDetailFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<ServiceScheduleList> call, Response<ServiceScheduleList> response) {
            CarInfoDetailFragment parent = parentRef.get();

            if (parent != null && !response.isSuccessful() && parent.isResumed()) {
                // Passes the HTTP status code of the failed response to the error display.
                parent.getDialogHelper().showError(false, response.code());
            }
        }

        @Override
        public void onFailure(Call<ServiceScheduleList> call, Throwable t) {
            CarInfoDetailFragment parent = parentRef.get();

            if (parent != null && parent.isResumed()) {
                parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * One grid cell: a label, a value, and a click listener that is null for every metric except
     * the placeholder odometer.
     */
    private static class Metric {
        private String label;
        private String value;
        private View.OnClickListener onClickListener;

        public Metric(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public Metric(String label, String value, View.OnClickListener onClickListener) {
            this.label = label;
            this.value = value;
            this.onClickListener = onClickListener;
        }

        View.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }
}
