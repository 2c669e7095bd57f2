/*
 * Shows one vehicle diagnostic trouble code with its date, code, severity, summary and
 * instructions, plus a button that opens a maps search for a mechanic. Arguments come in one of
 * two shapes: a full DiagnosticCode stored as JSON, which is shown at once, or the bare code,
 * summary and timestamp from a push notification. In the second case the fragment fetches the
 * vehicle's state at that timestamp and looks for the matching code. If that lookup fails or finds
 * nothing, it builds a fallback code from the push fields alone. Whether the JSON key is present
 * decides the path and also which analytics screen and event are reported, while a separate loader
 * fetches the Vehicle for the mechanic search.
 */
package io.moj.mobile.android.motion.ui.notification.detail;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.VehicleMeasure;
import io.moj.java.sdk.model.enums.RiskSeverity;
import io.moj.java.sdk.model.values.DiagnosticCode;
import io.moj.java.sdk.utils.TimeUtils;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.ui.shared.BaseToolbarFragment;
import io.moj.mobile.android.motion.util.MapUtils;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DtcDetailFragment extends BaseToolbarFragment implements View.OnClickListener {

    /**
     * Holds the Gson JSON of a full DiagnosticCode; its presence marks the in-app path as opposed
     * to the notification path.
     */
    private static final String BUNDLE_KEY_VEHICLE_ID = "BUNDLE_KEY_VEHICLE_ID";
    private static final String BUNDLE_KEY_DTC = "BUNDLE_KEY_DTC";
    // Keys for extracting the dtc data from a push notification
    private static final String BUNDLE_KEY_CODE = "BUNDLE_KEY_CODE";
    private static final String BUNDLE_KEY_SUMMARY = "BUNDLE_KEY_SUMMARY";
    /**
     * Epoch milliseconds; a missing value reads back as 0 through getTimestampFromBundle.
     */
    private static final String BUNDLE_KEY_TIMESTAMP = "BUNDLE_KEY_TIMESTAMP";

    private static final int LOADER_ID_VEHICLE = 0;

    private View contentContainer;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView dateTextView;
    private TextView dtcCodeTitleTextView;
    private TextView dtcCodeTextView;
    private TextView severityTitleTextView;
    private TextView severityTextView;
    private TextView dtcTitleTextView;
    private TextView dtcTextView;
    private Button actionButton;

    /**
     * Null when the arguments came from a notification, until setDtcData stores the fetched or
     * fallback code.
     */
    private DiagnosticCode dtc;
    /**
     * Filled by the loader, so it stays null until the load finishes; onClick passes whatever it
     * holds at tap time.
     */
    private Vehicle vehicle;
    private String vehicleId;

    public DtcDetailFragment() {
        super();
    }

    /**
     * Builds arguments for the in-app path; the DTC is stored as a JSON string via the app's Gson,
     * which fromBundle reverses.
     */
    public static Bundle newArguments(String vehicleId, DiagnosticCode dtc) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_VEHICLE_ID, vehicleId);
        bundle.putString(BUNDLE_KEY_DTC, App.getGson().toJson(dtc, DiagnosticCode.class));
        return bundle;
    }

    /**
     * Builds arguments for the notification path; with no JSON stored, isNotification returns true
     * and onCreateView fetches the code from the server.
     */
    public static Bundle newArguments(String vehicleId, String code, String summary, long timestamp) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_VEHICLE_ID, vehicleId);
        bundle.putString(BUNDLE_KEY_CODE, code);
        bundle.putString(BUNDLE_KEY_SUMMARY, summary);
        bundle.putLong(BUNDLE_KEY_TIMESTAMP, timestamp);
        return bundle;
    }

    public static DtcDetailFragment newInstance(String vehicleId, DiagnosticCode dtc) {
        DtcDetailFragment frag = new DtcDetailFragment();
        Bundle data = newArguments(vehicleId, dtc);
        frag.setArguments(data);
        return frag;
    }

    /**
     * Returns null when the JSON key is absent, since Gson maps a null string to null; unlike the
     * other getters it needs a non-null bundle.
     */
    public static DiagnosticCode fromBundle(Bundle bundle) {
        return App.getGson().fromJson(bundle.getString(BUNDLE_KEY_DTC), DiagnosticCode.class);
    }

    public static String getVehicleIdFromBundle(Bundle bundle) {
        return bundle != null ? bundle.getString(BUNDLE_KEY_VEHICLE_ID) : null;
    }

    public static String getCodeFromBundle(Bundle bundle) {
        return bundle != null ? bundle.getString(BUNDLE_KEY_CODE) : null;
    }

    public static String getSummaryFromBundle(Bundle bundle) {
        return bundle != null ? bundle.getString(BUNDLE_KEY_SUMMARY) : null;
    }

    /**
     * Yields 0 both for a null bundle and for a missing key.
     */
    public static long getTimestampFromBundle(Bundle bundle) {
        return bundle != null ? bundle.getLong(BUNDLE_KEY_TIMESTAMP, 0L): 0L;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vehicleId = getVehicleIdFromBundle(getArguments());
        // Whether dtc is null here decides, in onCreateView, between showing it directly and
        // requesting data.
        dtc = DtcDetailFragment.fromBundle(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_detail_dtc, container, false);
        contentContainer = root.findViewById(R.id.container_content);

        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.layout_refresh);
        SwipeRefreshLayoutUtils.setColorScheme(swipeRefreshLayout);

        // The title, code and severity rows reuse one row layout, so each view is found inside its
        // container first and then by the shared txt_title or txt_text id.
        dateTextView = (TextView) root.findViewById(R.id.container_title)
                .findViewById(R.id.txt_date);
        dtcCodeTitleTextView = (TextView) root.findViewById(R.id.container_dtc_code)
                .findViewById(R.id.txt_title);
        dtcCodeTextView = (TextView) root.findViewById(R.id.container_dtc_code)
                .findViewById(R.id.txt_text);
        severityTitleTextView = (TextView) root.findViewById(R.id.container_dtc_severity)
                .findViewById(R.id.txt_title);
        severityTextView = (TextView) root.findViewById(R.id.container_dtc_severity)
                .findViewById(R.id.txt_text);
        dtcTitleTextView = (TextView) root.findViewById(R.id.txt_dtc_title);
        dtcTextView = (TextView) root.findViewById(R.id.txt_dtc_body);
        actionButton = (Button) root.findViewById(R.id.btn_find_mechanic);
        actionButton.setText(R.string.detail_find_mechanic);
        actionButton.setOnClickListener(this);

        ((TextView) root.findViewById(R.id.container_title)
                .findViewById(R.id.txt_title)).setText(R.string.detail_service_dtc_title);
        severityTitleTextView.setText(R.string.detail_dtc_severity);

        // With a DTC already in hand it is shown at once; otherwise the content stays hidden
        // behind the refresh spinner until GetVehicleStateCallback shows a fetched code or the
        // fallback.
        if (dtc != null) {
            setDtcData(dtc);
        } else {
            setContentVisibility(View.GONE);
            setRefreshing(true);
            requestData();
        }

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the vehicle loader, whose result is used only by the mechanic search.
        getLoaderManager().initLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_find_mechanic: {
                // The analytics event depends on whether the screen came from a notification or
                // from the car overview.
                Event event = isNotification()
                        ? Event.NOTIFICATION_TAP_DTC_MECHANIC
                        : Event.CAR_OVERVIEW_DTC_TAP_FIND_MECHANIC;
                trackEvent(event);

                Location location = App.getGoogleApiClientHelper().getLastUserLocation();
                // vehicle may still be null here if the loader has not delivered yet.
                Intent mapIntent = MapUtils.newGoogleMapsIntent(location, vehicle,
                        getString(R.string.detail_map_query_mechanic));
                startActivity(mapIntent);
                break;
            }
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.detail_service_dtc_screen_title);
    }

    @Override
    public Screen getScreen() {
        return isNotification() ? Screen.NOTIFICATION_DTC : Screen.CAR_OVERVIEW_DTC;
    }

    private void setContentVisibility(int visibility) {
        contentContainer.setVisibility(visibility);
    }

    private void setRefreshing(boolean refreshing) {
        if (refreshing) {
            SwipeRefreshLayoutUtils.startRefreshing(swipeRefreshLayout);
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private boolean isNotification() {
        // True when there are no arguments or no JSON DTC, meaning the notification form of
        // newArguments was used.
        return getArguments() == null || !getArguments().containsKey(BUNDLE_KEY_DTC);
    }

    private void requestData() {
        String code = getCodeFromBundle(getArguments());
        // The push time in milliseconds is turned into a server timestamp string so the vehicle
        // state is requested for that moment; a missing timestamp gives 0.
        long timestampMs = DtcDetailFragment.getTimestampFromBundle(getArguments());
        String timestamp = io.moj.java.sdk.utils.TimeUtils.convertMillisToTimestamp(timestampMs);

        // The callback carries the pushed code to search for in the response.
        DtcDetailFragment.GetVehicleStateCallback callback =
                new DtcDetailFragment.GetVehicleStateCallback(this, code);

        getRequestHelper().enqueue(App.getMojioClient().rest().getVehicleState(vehicleId, timestamp),
                callback);
    }

    private void setDtcData(DiagnosticCode dtc) {
        // Does nothing if the fragment is no longer attached, for instance when a slow response
        // arrives after the user left.
        if (getContext() != null) {
            // Stored so the field matches what is shown, including fetched or fallback codes.
            this.dtc = dtc;

            setContentVisibility(View.VISIBLE);

            String code = dtc.getCode();
            String summary = dtc.getDescription();
            RiskSeverity severity = dtc.getSeverity();
            String instructions = dtc.getInstructions();
            String timestamp = io.moj.mobile.android.motion.util.TimeUtils.formatServerTimestampLong(getContext(),
                    dtc.getTimestamp());
            String actionButtonText = getString(R.string.detail_find_mechanic);

            actionButton.setText(actionButtonText);

            // Each row is hidden when its value is empty, so a partial code shows only the fields
            // it has.
            if (TextUtils.isEmpty(timestamp)) {
                dateTextView.setVisibility(View.GONE);
            } else {
                dateTextView.setText(timestamp);
                dateTextView.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(code)) {
                dtcCodeTitleTextView.setVisibility(View.GONE);
                dtcCodeTextView.setVisibility(View.GONE);
            } else {
                dtcCodeTitleTextView.setText(R.string.detail_dtc_code);
                dtcCodeTextView.setText(code);
                dtcCodeTitleTextView.setVisibility(View.VISIBLE);
                dtcCodeTextView.setVisibility(View.VISIBLE);
            }

            setSeverity(severity, severityTextView, severityTitleTextView);

            if (TextUtils.isEmpty(summary)) {
                dtcTitleTextView.setVisibility(View.GONE);
            } else {
                dtcTitleTextView.setText(summary);
            }

            if (TextUtils.isEmpty(instructions)) {
                dtcTextView.setVisibility(View.GONE);
            } else {
                dtcTextView.setText(instructions);
            }
        }
    }

    private void onGetVehicleStateFailed() {
        // Fallback for any failed lookup: builds a DiagnosticCode from the push code, summary and
        // timestamp only, and renders it like a fetched one.
        String code = getCodeFromBundle(getArguments());
        String summary = getSummaryFromBundle(getArguments());
        long timestampMs = DtcDetailFragment.getTimestampFromBundle(getArguments());
        String timestamp = io.moj.java.sdk.utils.TimeUtils.convertMillisToTimestamp(timestampMs);

        DiagnosticCode dtc = new DiagnosticCode();
        dtc.setCode(code);
        dtc.setDescription(summary);
        dtc.setTimestamp(timestamp);

        setDtcData(dtc);
    }

    private void setSeverity(RiskSeverity severity, TextView textView, TextView textViewTitle) {
        // Maps the SDK severity to a display colour and label; a value no constant carries,
        // including null, gives null.
        DtcSeverity dtcSeverity = DtcSeverity.fromRisk(severity);

        if (dtcSeverity != null) {
            textView.setTextColor(ContextCompat.getColor(textView.getContext(), dtcSeverity.getColorId()));
            textView.setText(getString(dtcSeverity.getStringId()));
        }

        // The severity row shows only for HIGH, MEDIUM or LOW; NONE, UNKNOWN and unmatched values
        // hide both title and value.
        if (dtcSeverity == null
                || dtcSeverity == DtcSeverity.NONE
                || dtcSeverity == DtcSeverity.UNKNOWN) {
            textView.setVisibility(View.GONE);
            textViewTitle.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textViewTitle.setVisibility(View.VISIBLE);
        }
    }

    private final LoaderManager.LoaderCallbacks<Vehicle> vehicleLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Vehicle>() {
                @Override
                public Loader<Vehicle> onCreateLoader(int id, Bundle args) {
                    Context context = getContext();
                    // A missing vehicle id is replaced by an empty string rather than passing null
                    // to the loader.
                    String id2 = vehicleId == null ? "" : vehicleId;
                    return new EntityLoader<>(context, Vehicle.class, id2);
                }

                @Override
                public void onLoadFinished(Loader<Vehicle> loader, Vehicle data) {
                    // Only stored, nothing is redrawn; the vehicle is read only when the mechanic
                    // button is tapped.
                    vehicle = data;
                }

                @Override
                public void onLoaderReset(Loader<Vehicle> loader) {

                }
            };

    /**
     * Holds the fragment through a WeakReference so a pending request does not keep it alive; once
     * the fragment is collected, both callbacks do nothing.
     */
    private static class GetVehicleStateCallback implements Callback<VehicleMeasure> {

        private WeakReference<DtcDetailFragment> parentRef;
        private String dtcCode;

        GetVehicleStateCallback(DtcDetailFragment parent, String dtcCode) {
            this.parentRef = new WeakReference<>(parent);
            this.dtcCode = dtcCode;
        }

        @Override
        public void onResponse(Call<VehicleMeasure> call, Response<VehicleMeasure> response) {
            DtcDetailFragment parent = parentRef.get();

            if (parent != null) {
                // The spinner is stopped on every outcome before deciding what to show.
                parent.setRefreshing(false);

                if (response != null && response.isSuccessful()) {
                    VehicleMeasure state = response.body();
                    DiagnosticCode[] codes = state == null ? null : state.getDiagnosticCodes();

                    if (codes != null) {
                        // The first code equal to the pushed one wins, and a null pushed code
                        // never matches, so the fallback is used. Example: with codes P0300 and
                        // P0171 and pushed P0171, the second entry is shown.
                        for (DiagnosticCode dtc : codes) {
                            if (dtc != null
                                    && dtc.getCode() != null
                                    && dtc.getCode().equals(dtcCode)) {
                                parent.setDtcData(dtc);
                                return;
                            }
                        }
                    }

                    // A successful response with no body, no code list or no match falls back to
                    // the push fields.
                    parent.onGetVehicleStateFailed();
                } else {
                    // A 404 counts as no data, so it shows no error dialog and goes straight to
                    // the fallback; other error statuses show the dialog first.
                    if (response == null || response.code() != HttpURLConnection.HTTP_NOT_FOUND) {
                        parent.getDialogHelper().showError(response);
                    }

                    parent.onGetVehicleStateFailed();
                }
            }
        }

        @Override
        public void onFailure(Call<VehicleMeasure> call, Throwable t) {
            DtcDetailFragment parent = parentRef.get();

            if (parent != null) {
                parent.setRefreshing(false);
                // Network or parsing failures show the generic error and then the fallback.
                parent.getDialogHelper().showError();
                parent.onGetVehicleStateFailed();
            }
        }
    }

    /**
     * Pairs each SDK severity with a colour and a label; NONE and UNKNOWN reuse the low label with
     * black, though setSeverity hides them anyway.
     */
    private enum DtcSeverity {
        HIGH(RiskSeverity.HIGH, R.color.severityRed, R.string.car_status_dtc_high),
        MEDIUM(RiskSeverity.MEDIUM, R.color.severityOrange, R.string.car_status_dtc_medium),
        LOW(RiskSeverity.LOW, R.color.bright_sky_blue, R.string.car_status_dtc_low),
        NONE(RiskSeverity.NONE, android.R.color.black, R.string.car_status_dtc_low),
        UNKNOWN(RiskSeverity.UNKNOWN, android.R.color.black, R.string.car_status_dtc_low);

        private RiskSeverity severity;
        private int colorId;
        private int stringId;

        DtcSeverity(RiskSeverity severity, int colorId, int stringId) {
            this.severity = severity;
            this.colorId = colorId;
            this.stringId = stringId;
        }

        public RiskSeverity getSeverity() {
            return severity;
        }

        public int getStringId() {
            return stringId;
        }

        public int getColorId() {
            return colorId;
        }

        /**
         * Linear scan over the five constants; returns null when none carries the given severity.
         */
        public static DtcSeverity fromRisk(RiskSeverity severity) {
            for (DtcSeverity s : DtcSeverity.values()) {
                if (s.getSeverity() == severity) {
                    return s;
                }
            }
            return null;
        }
    }
}
