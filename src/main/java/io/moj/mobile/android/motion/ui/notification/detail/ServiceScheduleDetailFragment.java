/*
 * Shows when the next vehicle service is due. The schedule (as Gson JSON) and the vehicle id
 * travel in the arguments and are parsed in onCreate. onCreateView fills the header date, the
 * mileage due, the date due, an "or" shown only when both are present, the current odometer and a
 * bulleted list of items. A vehicle loader started in onActivityCreated fills vehicle, which only
 * the find-mechanic map intent uses. A null schedule logs an error and leaves the views as
 * inflated.
 */
package io.moj.mobile.android.motion.ui.notification.detail;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.math.UnitConverter;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.java.sdk.model.values.NextServiceSchedule;
import io.moj.java.sdk.model.values.ServiceSchedule;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.ui.shared.BaseToolbarFragment;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.MapUtils;
import io.moj.mobile.android.motion.util.NextServiceUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

public class ServiceScheduleDetailFragment extends BaseToolbarFragment implements View.OnClickListener {
    private static final String TAG = ServiceScheduleDetailFragment.class.getSimpleName();
    private static final String BUNDLE_KEY_SCHEDULE = "BUNDLE_KEY_SCHEDULE";
    private static final String BUNDLE_KEY_VEHICLE_ID = "BUNDLE_KEY_VEHICLE_ID";

    private static final int LOADER_ID_VEHICLE = 0;

    /**
     * Null when the arguments lack the schedule key; onCreateView then skips all filling.
     */
    private NextServiceSchedule schedule;

    private String vehicleId;
    /**
     * Null until the loader delivers a result, so a click before that builds the map intent
     * without a vehicle.
     */
    private Vehicle vehicle;

    /**
     * returns the formatted arguments bundle to start the detail service schedule fragment
     *
     * @param vehicleId id of the vehicle
     * @param schedule mileage-/time-based service schedule for the vehicle
     * @return a bundle with the formatted data
     */
    public static Bundle newArguments(String vehicleId, NextServiceSchedule schedule) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_SCHEDULE, App.getGson().toJson(schedule, NextServiceSchedule.class));
        bundle.putString(BUNDLE_KEY_VEHICLE_ID, vehicleId);
        return bundle;
    }

    public static ServiceScheduleDetailFragment newInstance(String vehicleId, NextServiceSchedule schedule) {
        ServiceScheduleDetailFragment frag = new ServiceScheduleDetailFragment();
        Bundle bundle = newArguments(vehicleId, schedule);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Returns null for a null bundle or a missing key without calling Gson, so callers must handle
     * a null schedule.
     */
    public static NextServiceSchedule getNextServiceFromBundle(Bundle bundle) {
        if (null != bundle) {
            String jsonString = bundle.getString(BUNDLE_KEY_SCHEDULE);
            return null != jsonString ? App.getGson().fromJson(jsonString, NextServiceSchedule.class) : null;
        }

        return null;
    }

    public static String getVehicleIdFromBundle(Bundle bundle) {
        return null != bundle ? bundle.getString(BUNDLE_KEY_VEHICLE_ID) : null;
    }

    private final LoaderManager.LoaderCallbacks<Vehicle> vehicleLoaderCallbacks = new LoaderManager.LoaderCallbacks<Vehicle>() {
        @Override
        public Loader<Vehicle> onCreateLoader(int id, Bundle args) {
            // A null id is replaced with "" so the loader is always created, because
            // onActivityCreated starts it whether or not an id was given.
            return new EntityLoader<>(getContext(), Vehicle.class, null == vehicleId ? "" : vehicleId);
        }

        @Override
        public void onLoadFinished(Loader<Vehicle> loader, Vehicle vehicle) {
            // Qualified assignment, since the parameter shadows the field of the same name.
            ServiceScheduleDetailFragment.this.vehicle = vehicle;
        }

        @Override
        public void onLoaderReset(Loader<Vehicle> loader) {
            // don't worry about it
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        schedule = getNextServiceFromBundle(getArguments());
        vehicleId = getVehicleIdFromBundle(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle args) {
        View root = inflater.inflate(R.layout.fragment_detail_service_schedule, container, false);

        // title header views
        TextView dateTextView = (TextView) root.findViewById(R.id.container_title).findViewById(R.id.txt_date);
        TextView titleTextView = (TextView) root.findViewById(R.id.container_title).findViewById(R.id.txt_title);

        // mileage views
        TextView mileageTitleTextView = (TextView) root.findViewById(R.id.container_mileage).findViewById(R.id.txt_title);
        TextView mileageTextView = (TextView) root.findViewById(R.id.container_mileage).findViewById(R.id.txt_text);

        // logical operator for 'or'
        TextView orTextView = (TextView) root.findViewById(R.id.txt_or);

        // time/date views
        TextView dueDateTitleTextView = (TextView) root.findViewById(R.id.container_time).findViewById(R.id.txt_title);
        TextView dueDateTextView = (TextView) root.findViewById(R.id.container_time).findViewById(R.id.txt_text);

        // current odometer views
        TextView odometerTitleTextView = (TextView) root.findViewById(R.id.container_current_mileage).findViewById(R.id.txt_title);
        TextView odometerTextView = (TextView) root.findViewById(R.id.container_current_mileage).findViewById(R.id.txt_text);

        // service listing
        TextView summaryTitleTextView = (TextView) root.findViewById(R.id.txt_service_schedule_title);
        TextView summaryTextView = (TextView) root.findViewById(R.id.txt_service_schedule_body);

        // Wired before the null check, so the find-mechanic button works even when no schedule is
        // shown.
        root.findViewById(R.id.btn_find_mechanic).setOnClickListener(this);

        // The label follows the user's distance unit and is reused for both the mileage due and
        // the odometer, so both read in the same unit.
        String mileageUnit = getString(ContentUtils.getLabel(App.getUnitConversionManager().getDistanceUnit()));

        if (schedule != null) {
            final Context context = getContext();

            // The header date needs both a context and a non-empty server timestamp; otherwise it
            // is hidden.
            if (context != null && !TextUtils.isEmpty(schedule.getTimeStamp())) {
                final String date = TimeUtils.formatServerTimestampLong(context, schedule.getTimeStamp());
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            } else {
                dateTextView.setVisibility(View.GONE);
            }
            titleTextView.setText(R.string.detail_next_service_title);

            // attempt to gather the proper units to display
            boolean mileageAvailable = false;

            String mileageStr;

            // By how it is applied to the kilometre odometer below, this converts kilometres into
            // the user's unit.
            UnitConverter converter = App.getUnitConversionManager().getConverter(DistanceUnit.KILOMETERS);
            Double distanceValue = NextServiceUtils.getServiceScheduleMileageDue(schedule, converter);
            mileageStr = NextServiceUtils.formatNextServiceMileageDue(context, distanceValue);

            // A null string means no mileage is due, and it is left null so the mileage rows are
            // hidden; otherwise the value is wrapped with the unit label.
            if (mileageStr != null) {
                mileageStr = getString(R.string.detail_next_service_odometer_unit,
                        mileageStr,
                        mileageUnit);
            }

            if (context != null && mileageStr != null) {
                mileageAvailable = true;

                mileageTitleTextView.setText(R.string.detail_next_service_mileage);
                mileageTextView.setText(mileageStr);
                mileageTitleTextView.setVisibility(View.VISIBLE);
                mileageTextView.setVisibility(View.VISIBLE);
            } else {
                mileageTitleTextView.setVisibility(View.GONE);
                mileageTextView.setVisibility(View.GONE);
            }

            boolean timeAvailable = false;

            // The due time may be null, and a null formatted string hides the date rows.
            Long serviceTimeDueInMillis = NextServiceUtils.getServiceScheduleDateDue(schedule);
            final String timeStr = NextServiceUtils.formatNextServiceTimeDue(context, serviceTimeDueInMillis);

            if (timeStr != null) {
                timeAvailable = true;
                dueDateTitleTextView.setText(R.string.detail_next_service_date);
                dueDateTextView.setText(timeStr);
                dueDateTitleTextView.setVisibility(View.VISIBLE);
                dueDateTextView.setVisibility(View.VISIBLE);
            } else {
                dueDateTitleTextView.setVisibility(View.GONE);
                dueDateTextView.setVisibility(View.GONE);
            }
            // "or" joins the two conditions only when both are shown; with a mileage due and no
            // date due, it is hidden.
            orTextView.setVisibility(mileageAvailable && timeAvailable ? View.VISIBLE : View.GONE);

            if (schedule.getOdometer() == null) {
                odometerTitleTextView.setVisibility(View.GONE);
                odometerTextView.setVisibility(View.GONE);
            } else {
                double odometerInKm = schedule.getOdometer();
                // The kilometre value is narrowed to float before conversion, so it is converted
                // with float precision.
                double odometer = converter.convert((float) odometerInKm);
                String odometerStr = NextServiceUtils.formatOdometer(getContext(), odometer);
                // The same unit format as the mileage due, for example value plus the unit label.
                odometerStr = getString(R.string.detail_next_service_odometer_unit, odometerStr, mileageUnit);

                odometerTextView.setText(odometerStr);
                odometerTitleTextView.setText(R.string.detail_next_service_current_odometer);
                odometerTitleTextView.setVisibility(View.VISIBLE);
                odometerTextView.setVisibility(View.VISIBLE);
            }

            // Null and empty item arrays are treated alike and hide the whole listing.
            if (schedule.getItems() == null || schedule.getItems().length == 0) {
                summaryTitleTextView.setVisibility(View.GONE);
                summaryTextView.setVisibility(View.GONE);
            } else {
                final StringBuilder builder = new StringBuilder();

                // Items ["Oil change", "Tire rotation"] build "&#8226; Oil change<br/>&#8226; Tire
                // rotation<br/>". fromHtml renders each as a bulleted line.
                for (ServiceSchedule serviceSchedule : schedule.getItems()) {
                    // add bullet point, name, and new line
                    builder.append("&#8226; ");
                    // Names are appended into the HTML unescaped, so any markup in a maintenance
                    // name is interpreted by fromHtml.
                    builder.append(serviceSchedule.getMaintenanceName());
                    builder.append("<br/>");
                }
                final String summary = builder.toString();
                summaryTextView.setText(Html.fromHtml(summary));
                summaryTitleTextView.setVisibility(View.VISIBLE);
                summaryTextView.setVisibility(View.VISIBLE);
            }
        } else {
            // Only logged; the views keep their inflated state, and the button stays wired.
            Log.e(TAG, "Unexpected null service schedule");
        }
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started unconditionally, unlike the recall screen, which checks the vehicle id first; a
        // missing id reaches the loader as "".
        getLoaderManager().initLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_find_mechanic :
                Location currentLocation = App.getGoogleApiClientHelper().getLastUserLocation();
                // The last known location, the possibly null vehicle and a fixed mechanic query
                // form the maps search.
                Intent mapIntent = MapUtils.newGoogleMapsIntent(
                        currentLocation,
                        vehicle,
                        getString(R.string.detail_map_query_mechanic));

                startActivity(mapIntent);
                break;
            default :
                break;
        }
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.detail_next_service_screen_title);
    }

    @Override
    public Screen getScreen() {
        return null;
    }
}
