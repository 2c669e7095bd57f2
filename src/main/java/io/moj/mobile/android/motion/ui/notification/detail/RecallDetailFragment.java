/*
 * Shows the details of one vehicle recall, taken either from a recall passed in the arguments as
 * JSON or by finding a component id among the recalls of the vehicle's VIN record. In the
 * component-id path, onActivityCreated starts a vehicle loader, and its result supplies the VIN
 * for a second loader. That loader's result sets the make, picks the matching recall and calls
 * invalidate to fill the views, so invalidate only ever runs after root has been inflated. When no
 * recall is available, a non-cancelable alert is shown, and its OK result sends the user back. The
 * find-dealer button opens a maps search built from the make, the last known location and the
 * loaded vehicle.
 */
package io.moj.mobile.android.motion.ui.notification.detail;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.TextView;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.Recall;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.loader.VinRecordLoader;
import io.moj.mobile.android.motion.data.model.VinRecord;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.BaseToolbarFragment;
import io.moj.mobile.android.motion.util.MapUtils;
import io.moj.mobile.android.motion.util.RecallUtils;

public class RecallDetailFragment extends BaseToolbarFragment implements View.OnClickListener {
    /**
     * Request code the empty-recall alert reports back with through onActivityResult, where an OK
     * result leaves the screen.
     */
    private static final int REQUEST_DIALOG_EMPTY = 0;

    /**
     * Looked up before showing the alert, so a repeated invalidate with no recall, for example
     * after the VIN record is delivered again, does not stack a second dialog.
     */
    private static final String DIALOG_EMPTY_TAG = "DIALOG_EMPTY_TAG";

    private static final String BUNDLE_KEY_RECALL = "BUNDLE_KEY_RECALL";
    private static final String BUNDLE_KEY_MAKE = "BUNDLE_KEY_MAKE";
    private static final String BUNDLE_KEY_VEHICLE_ID = "BUNDLE_KEY_VEHICLE_ID";
    private static final String BUNDLE_KEY_VIN = "BUNDLE_KEY_VIN";
    private static final String BUNDLE_KEY_COMPONENT_ID = "BUNDLE_KEY_COMPONENT_ID";

    /**
     * The two loader ids only need to differ from each other within this fragment's LoaderManager.
     */
    private static final int LOADER_ID_VEHICLE = 0;
    private static final int LOADER_ID_VIN_RECORD = 1;

    /**
     * Kept so invalidate can fill the views later from loader callbacks, after onCreateView has
     * returned.
     */
    private View root;
    /**
     * Null until it is parsed from the arguments or matched in the VIN record; a null value makes
     * invalidate show the empty alert instead of the fields.
     */
    private Recall recall;
    /**
     * Comes from the arguments or from the VIN record; when it is empty the dealer button is
     * hidden, and when it is null the dealer query uses "".
     */
    private String vehicleMake;
    private String componentId;

    private String vehicleId;
    /**
     * Null until the vehicle loader delivers a result, and it stays null when no vehicle id was
     * given; it is passed to the map intent either way.
     */
    private Vehicle vehicle;

    /**
     * Loads the vehicle by vehicleId, stores it for the dealer search, and chains the VIN record
     * load from its VIN.
     */
    private LoaderManager.LoaderCallbacks<Vehicle> vehicleLoaderCallbacks = new LoaderManager.LoaderCallbacks<Vehicle>() {
        @Override
        public Loader<Vehicle> onCreateLoader(int id, Bundle args) {
            return new EntityLoader<>(getContext(), Vehicle.class, vehicleId);
        }

        @Override
        public void onLoadFinished(Loader<Vehicle> loader, Vehicle data) {
            // store the data
            vehicle = data;

            // if vin is available, load vin record
            if (null != data && null != data.getVIN()) {
                Bundle bundle = new Bundle();
                bundle.putString(BUNDLE_KEY_VIN, data.getVIN());
                // restartLoader rather than initLoader, so a new vehicle result with a VIN reloads
                // the record using the new bundle instead of reusing an existing loader that
                // ignores it.
                getLoaderManager().restartLoader(LOADER_ID_VIN_RECORD, bundle, vinRecordLoaderCallbacks);
            }
        }

        @Override
        public void onLoaderReset(Loader<Vehicle> loader) {
            // don't worry about it
        }
    };

    private LoaderManager.LoaderCallbacks<VinRecord> vinRecordLoaderCallbacks = new LoaderManager.LoaderCallbacks<VinRecord>() {
        @Override
        public Loader<VinRecord> onCreateLoader(int id, Bundle args) {
            // args is always the bundle built in the vehicle callback, which is the only caller
            // that starts this loader.
            String vin = args.getString(BUNDLE_KEY_VIN);
            return new VinRecordLoader(getContext(), vin);
        }

        @Override
        public void onLoadFinished(Loader<VinRecord> loader, VinRecord data) {
            // A null record is ignored by setVinData, so in that case neither a recall nor the
            // empty alert appears.
            setVinData(data);
        }

        @Override
        public void onLoaderReset(Loader<VinRecord> loader) {
            // don't worry about it
        }
    };

    /**
     * returns the formatted arguments bundle to start the detail recall fragment
     *
     * @param vehicleId id of the vehicle
     * @param recall a specific recall
     * @param vinDecodeData vin data that contains the list of recalls
     * @return a bundle with the formatted data
     */
    public static Bundle newArguments(String vehicleId, Recall recall, VinRecord vinDecodeData) {
        Bundle bundle = new Bundle();
        // The recall is stored as a JSON string and parsed back in onCreate, but only when no
        // component id is present.
        bundle.putString(BUNDLE_KEY_RECALL, App.getGson().toJson(recall, Recall.class));
        bundle.putString(BUNDLE_KEY_VEHICLE_ID, vehicleId);

        // Without VIN data no make is stored, so the dealer button stays hidden unless a later VIN
        // record load supplies one.
        if (null != vinDecodeData) {
            bundle.putString(BUNDLE_KEY_MAKE, vinDecodeData.getMake());
        }
        return bundle;
    }

    /**
     * returns the formatted arguments bundle to start the detail recall fragment
     *
     * @param vehicleId id of the vehicle
     * @param componentId search for the detail recall given the provided component id
     * @return a bundle with the formatted data
     */
    public static Bundle newArguments(String vehicleId, String componentId) {
        Bundle bundle = new Bundle();
        // No recall key is written here; onCreate sees the component id and leaves the recall to
        // the VIN record loader.
        bundle.putString(BUNDLE_KEY_VEHICLE_ID, vehicleId);
        bundle.putString(BUNDLE_KEY_COMPONENT_ID, componentId);
        return bundle;
    }

    public static RecallDetailFragment newInstance(Recall recall, VinRecord vinDecodeData) {
        RecallDetailFragment frag = new RecallDetailFragment();
        // A null vehicle id means onActivityCreated starts no loader, so the make comes only from
        // vinDecodeData and vehicle stays null.
        frag.setArguments(newArguments(null, recall, vinDecodeData));
        return frag;
    }

    public static RecallDetailFragment newInstance(String vehicleId, String componentId) {
        RecallDetailFragment frag = new RecallDetailFragment();
        frag.setArguments(newArguments(vehicleId, componentId));
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getting arguments passed in
        vehicleId = getArguments().getString(BUNDLE_KEY_VEHICLE_ID);
        // A non-null component id selects the loader path; otherwise the recall and make are read
        // straight from the arguments.
        componentId = getArguments().getString(BUNDLE_KEY_COMPONENT_ID);

        // if component Id is not provided, get recall from the recall, if component is provided, we have no choice but to wait for the loader to load to get the
        // recalls and search for the component id
        if (null == componentId) {
            recall = App.getGson().fromJson(getArguments().getString(BUNDLE_KEY_RECALL), Recall.class);
            vehicleMake = getArguments().getString(BUNDLE_KEY_MAKE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_detail_recall, container, false);
        // invalidate needs root, so it can only run after inflation. With a component id the
        // recall comes from the VIN record loader, which invalidates once it has looked.
        if (null == componentId) {
            invalidate();
        }
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both loaders hang off the vehicle id, since the VIN record load is only started from the
        // vehicle result.
        if (null != vehicleId) {
            getLoaderManager().initLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_DIALOG_EMPTY:  // user click on "OK" on alert, go to previous screen
                // The back press only happens while the fragment is resumed, so an OK result
                // delivered at another point in the lifecycle does not pop the screen.
                if (resultCode == Activity.RESULT_OK && isResumed()) {
                    getActivity().onBackPressed();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_find_dealer:
                trackEvent(Event.CAR_OVERVIEW_RECALL_TAP_FIND_DEALER);
                // A missing make is formatted as an empty string instead of passing null into the
                // format.
                final String query = getString(R.string.detail_map_query_dealer_format, null == vehicleMake ? "" : vehicleMake);
                Location location = App.getGoogleApiClientHelper().getLastUserLocation();
                // vehicle is passed even when the loader has not finished or never ran, in which
                // case it is null.
                startActivity(MapUtils.newGoogleMapsIntent(location, vehicle, query));
                break;
            default:
                break;
        }
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.detail_recall_screen_title);
    }

    @Override
    public Screen getScreen() {
        return Screen.CAR_OVERVIEW_RECALL;
    }

    /**
     * Takes the make from the record, then picks the first recall whose component id equals
     * componentId; with recalls [A, X, X] and componentId X, the first X wins. With no match,
     * recall keeps its earlier value, which is null in the component path, so invalidate shows the
     * alert.
     */
    private void setVinData(VinRecord vinRecord) {
        if (null != vinRecord) {
            vehicleMake = vinRecord.getMake();
            if (null != vinRecord.getRecalls()) {
                for (Recall r : vinRecord.getRecalls()) {
                    // The componentId check means a recall that came from the arguments is never
                    // replaced; only the make is refreshed.
                    if (null != r && null != componentId && componentId.equals(r.getRecalledComponentId())) {
                        recall = r;
                        break;
                    }
                }
            }
            invalidate();
        }
    }

    /**
     * Either shows the empty alert or fills the header, the six text fields and the dealer button
     * from recall; it can run more than once, which is why setField sets visibility both ways.
     */
    private void invalidate() {
        if (null == recall) {
            if (null == getFragmentManager().findFragmentByTag(DIALOG_EMPTY_TAG)) {
                // if recall is not provided, notify user that recall does not exist and send them back to the previous screen
                new AlertDialogFragment.Builder(getContext())
                        .title(R.string.detail_recall_unavailable_title)
                        .message(R.string.detail_recall_unavailable_body)
                        .positiveButton(R.string.ok)
                        .cancelable(false)
                        .target(this, REQUEST_DIALOG_EMPTY)
                        .show(getFragmentManager(), DIALOG_EMPTY_TAG);
            }
        } else {
            // The shared title container is reused with a fixed title, and its date view is hidden
            // for recalls.
            View titleContainer = root.findViewById(R.id.container_title);
            TextView title = (TextView) titleContainer.findViewById(R.id.txt_title);
            title.setText(R.string.detail_recall_title);
            titleContainer.findViewById(R.id.txt_date).setVisibility(View.GONE);

            // Each field's container is hidden when its value is empty, so the screen only shows
            // sections that have text.
            setField(root.findViewById(R.id.container_component), R.id.txt_component_id, recall.getRecalledComponentId());
            setField(root.findViewById(R.id.container_issue_date), R.id.txt_issue_date, RecallUtils.getFormattedNotificationDate(getContext(), recall));
            setField(root.findViewById(R.id.container_defect_summary), R.id.txt_defect_summary, recall.getDefectSummary());
            setField(root.findViewById(R.id.container_consequence_summary), R.id.txt_consequence_summary, recall.getConsequenceSummary());
            setField(root.findViewById(R.id.container_corrective_action), R.id.txt_corrective_action, recall.getCorrectiveAction());
            setField(root.findViewById(R.id.container_notes), R.id.txt_notes, recall.getNotes());
            Button findDealer = (Button) root.findViewById(R.id.btn_find_dealer);
            findDealer.setOnClickListener(this);
            // Without a make the dealer query would have nothing to search for, so the button is
            // hidden.
            findDealer.setVisibility(TextUtils.isEmpty(vehicleMake) ? View.GONE : View.VISIBLE);

        }
    }

    /**
     * Hides the container for null or empty text; otherwise shows it and renders the text as HTML,
     * so markup in recall text is interpreted. Setting VISIBLE explicitly restores a container
     * that an earlier invalidate pass hid.
     */
    private void setField(View container, int textViewId, String text) {
        if (TextUtils.isEmpty(text)) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
            ((TextView) container.findViewById(textViewId)).setText(Html.fromHtml(text));
        }
    }
}
