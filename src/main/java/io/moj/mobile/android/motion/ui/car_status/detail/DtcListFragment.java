/*
 * Shows the diagnostic trouble codes of one vehicle in a list and lets the user open a code or
 * toggle whether it is ignored. The vehicle id arrives in the arguments bundle and is read in
 * onCreate. It then feeds a vehicle loader that is restarted on every resume. Each loaded vehicle
 * passes through setVehicle into the adapter, the last-updated footer and the empty-state view.
 * Toggling ignore sends an update request whose callback holds the fragment weakly. On success the
 * callback requests the vehicle again; otherwise it reports an error and clears the row's updating
 * status.
 */
package io.moj.mobile.android.motion.ui.car_status.detail;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.DiagnosticCode;
import io.moj.java.sdk.model.values.DtcStatusUpdate;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.ui.notification.detail.NotificationDetailActivity;
import io.moj.mobile.android.motion.ui.shared.BaseToolbarFragment;
import io.moj.mobile.android.motion.ui.shared.LastUpdateViewPresenter;
import io.moj.mobile.android.motion.ui.shared.RecyclerViewHeaderAdapter;
import io.moj.mobile.android.motion.util.ErrorUtils;
import io.moj.mobile.android.motion.util.SanityUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DtcListFragment extends BaseToolbarFragment implements DtcListAdapter.OnClickListener {
    private static final String TAG = DtcListFragment.class.getSimpleName();

    /**
     * Key under which newArguments stores the vehicle id; onCreate reads it back with the same
     * key.
     */
    private static final String ARG_VEHICLE_ID = "ARG_VEHICLE_ID";

    /**
     * Shared by onResume and the 403 branch of PutDtcStatusCallback, so both restart the same
     * vehicle loader rather than starting a second one.
     */
    private static final int LOADER_ID_VEHICLE = 0;

    /**
     * Inner list adapter, set in onCreateView and reached later from PutDtcStatusCallback to clear
     * a row's updating status by its code.
     */
    private DtcListAdapter adapter;

    /**
     * Empty-state view that setVehicle shows when the list has no codes and hides otherwise.
     */
    private View emptyContainer;

    private String vehicleId;

    private LastUpdateViewPresenter lastUpdatePresenter;

    public DtcListFragment() {
    }

    /**
     * onCreate reads the vehicle id from the arguments, so the fragment expects arguments built by
     * newArguments, as this factory supplies.
     */
    public static DtcListFragment newInstance(String vehicleId) {
        DtcListFragment fragment = new DtcListFragment();
        Bundle args = newArguments(vehicleId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Kept separate from newInstance so a host can build the same arguments bundle itself.
     */
    public static Bundle newArguments(String vehicleId) {
        Bundle args = new Bundle();
        args.putString(ARG_VEHICLE_ID, vehicleId);
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vehicleId = getArguments().getString(ARG_VEHICLE_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_car_status_list, container, false);

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        emptyContainer = root.findViewById(R.id.container_empty);
        TextView emptyTextView = (TextView) emptyContainer.findViewById(R.id.txt_empty_description);
        emptyTextView.setText(R.string.car_status_empty_dtc_description);

        // Inflated against the RecyclerView for its layout params but not attached; the wrapper
        // adapter places it as the footer.
        View lastUpdatedView = inflater.inflate(R.layout.view_last_updated, recyclerView, false);
        lastUpdatePresenter = new LastUpdateViewPresenter((TextView) lastUpdatedView.findViewById(R.id.txt_updated));

        adapter = new DtcListAdapter();
        adapter.setOnItemClickListener(this);

        // The last-updated view is the footer. The wrapper is told of each change in the list, since
        // the RecyclerView only watches the adapter it holds.
        final RecyclerViewHeaderAdapter<DtcListAdapter> footerAdapter = new RecyclerViewHeaderAdapter<>(adapter, null, lastUpdatedView);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                footerAdapter.notifyDataSetChanged();
            }
        });
        // The wrapper, not the inner adapter, is installed, so the positions the RecyclerView sees
        // include the footer row.
        recyclerView.setAdapter(footerAdapter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // restartLoader rather than initLoader, so each resume creates a fresh EntityLoader and
        // the list is rebuilt from the vehicle it loads.
        getLoaderManager().restartLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
    }

    @Override
    public void onItemClicked(DiagnosticCode dtc) {
        Event.CAR_OVERVIEW_DTC_LIST_TAP_DTC_ITEM.track(getContext());

        // Opens the detail screen for the tapped code under this fragment's vehicle id.
        Intent intent = NotificationDetailActivity.newIntentForDtc(getContext(), vehicleId, null, dtc, false);
        startActivity(intent);
    }

    @Override
    public void onIgnoreClicked(DiagnosticCode dtc) {
        // The event and the requested flag both come from negating the current ignored state: an
        // ignored code is tracked as unignore and sent false, any other is tracked as ignore and
        // sent true.
        Event event = !SanityUtils.isTrue(dtc.getIgnored()) ? Event.CAR_OVERVIEW_DTC_TAP_IGNORE : Event.CAR_OVERVIEW_DTC_TAP_UNIGNORE;
        trackEvent(event);

        DtcStatusUpdate statusUpdate = new DtcStatusUpdate();
        statusUpdate.setIgnored(!SanityUtils.isTrue(dtc.getIgnored()));

        Call<DiagnosticCode> call = App.getMojioClient().rest().updateDtc(vehicleId, dtc.getCode(), statusUpdate);
        // The request is asynchronous; its callback keeps only a weak reference to this fragment,
        // so a response arriving after the fragment is gone does nothing.
        call.enqueue(new PutDtcStatusCallback(this, vehicleId, dtc));
    }

    @Override
    public String getTitle() {
        return getString(R.string.car_status_issues_title);
    }

    @Override
    public Screen getScreen() {
        return Screen.CAR_OVERVIEW_DTC_LIST;
    }

    /**
     * A null vehicle or a null code array gives an empty list, which shows the empty-state view;
     * the presenter receives the vehicle even when it is null.
     */
    private void setVehicle(Vehicle vehicle) {
        List<DiagnosticCode> items = Collections.emptyList();

        if (vehicle != null && vehicle.getDiagnosticCodes() != null) {
            DiagnosticCode[] dtcs = vehicle.getDiagnosticCodes();
            // Arrays.asList gives a fixed-size list backed by the array rather than a copy.
            items = Arrays.asList(dtcs);
        }

        lastUpdatePresenter.setVehicle(vehicle);

        adapter.setDtcs(items);

        // Example: a vehicle with three codes hides the empty view, while a null vehicle or one
        // without codes shows it.
        emptyContainer.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * onCreateLoader reads vehicleId when the loader is created, so onCreate must have run before
     * the first restartLoader call.
     */
    private LoaderManager.LoaderCallbacks<Vehicle> vehicleLoaderCallbacks = new LoaderManager.LoaderCallbacks<Vehicle>() {
        @Override
        public Loader<Vehicle> onCreateLoader(int id, Bundle args) {
            return new EntityLoader<>(getContext(), Vehicle.class, vehicleId);
        }

        @Override
        public void onLoadFinished(Loader<Vehicle> loader, Vehicle vehicle) {
            setVehicle(vehicle);
        }

        @Override
        public void onLoaderReset(Loader<Vehicle> loader) {
        }
    };

    /**
     * Static, holding the fragment weakly, so a pending request does not keep it alive; it also
     * carries the vehicle id and the code whose ignore flag was sent.
     */
    static class PutDtcStatusCallback implements Callback<DiagnosticCode> {
        private WeakReference<DtcListFragment> parentRef;
        private String vehicleId;
        private DiagnosticCode code;

        PutDtcStatusCallback(DtcListFragment parent, String vehicleId, DiagnosticCode code) {
            this.parentRef = new WeakReference<>(parent);
            this.vehicleId = vehicleId;
            this.code = code;
        }

        @Override
        public void onResponse(Call<DiagnosticCode> call, Response<DiagnosticCode> response) {
            DtcListFragment parent = parentRef.get();

            if (parent != null) {
                // On success the vehicle is requested again and handed to a
                // DataPersistingCallback; the row's updating status is not cleared in this branch.
                if (response != null && response.isSuccessful()) {
                    Call<Vehicle> vehicleCall = App.getMojioClient().rest().getVehicle(vehicleId);
                    vehicleCall.enqueue(new DataPersistingCallback<Vehicle>());
                } else if (response != null && response.code() == 403) {
                    parent.getDialogHelper().showModalError(R.string.dialog_title_network_error, ErrorUtils.getErrorResId(App.getGson(), response, R.string.error_unauthorized), true);
                    parent.getLoaderManager().restartLoader(LOADER_ID_VEHICLE, null, parent.vehicleLoaderCallbacks);
                    parent.adapter.clearUpdatingStatus(code.getCode());
                } else {
                    // Any other status, including a null response, shows the generic error for
                    // that response and clears the row's updating status.
                    parent.getDialogHelper().showError(response);
                    parent.adapter.clearUpdatingStatus(code.getCode());
                }
            }
        }

        @Override
        public void onFailure(Call<DiagnosticCode> call, Throwable t) {
            DtcListFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError();
                parent.adapter.clearUpdatingStatus(code.getCode());
            }
        }
    }
}
