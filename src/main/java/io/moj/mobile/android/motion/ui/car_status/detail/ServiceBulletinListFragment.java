/*
 * Lists a vehicle's service bulletins, newest first, in a RecyclerView that wraps the item adapter
 * with a header row and a last-updated row. onCreate reads the VIN and vehicle id from the
 * fragment arguments. The VIN drives a VinRecordLoader that is restarted on every onResume, after
 * onCreateView has built the views that results touch. onLoadFinished hands the record to
 * setVinData, which sorts the bulletins and refreshes the timestamp, the adapter and the empty
 * view. Tapping a row logs an analytics event and opens that bulletin in
 * NotificationDetailActivity.
 */
package io.moj.mobile.android.motion.ui.car_status.detail;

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

import io.moj.java.sdk.model.values.ServiceBulletin;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.loader.VinRecordLoader;
import io.moj.mobile.android.motion.data.model.VinRecord;
import io.moj.mobile.android.motion.ui.car_status.CarStatusNoticeAdapter;
import io.moj.mobile.android.motion.ui.notification.detail.NotificationDetailActivity;
import io.moj.mobile.android.motion.ui.shared.BaseToolbarFragment;
import io.moj.mobile.android.motion.ui.shared.LastUpdateViewPresenter;
import io.moj.mobile.android.motion.ui.shared.RecyclerViewHeaderAdapter;
import io.moj.mobile.android.motion.util.ServiceBulletinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServiceBulletinListFragment extends BaseToolbarFragment implements CarStatusNoticeAdapter.OnItemClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = ServiceBulletinListFragment.class.getSimpleName();

    private static final String ARG_VEHICLE_ID  = "ARG_VEHICLE_ID";
    private static final String ARG_VIN        = "ARG_VIN";

    private static final int LOADER_ID_VIN_DATA = 0;

    /**
     * Only passed on to the detail screen when an item is tapped; the VIN alone selects what is
     * loaded.
     */
    private String vehicleId;
    private String vin;

    private View emptyContainer;
    private LastUpdateViewPresenter lastUpdatePresenter;
    private RecyclerViewHeaderAdapter<CarStatusNoticeAdapter<ServiceBulletin>> adapter;

    /**
     * Orders bulletins for setVinData. A null bulletin, or one without a notification date, sorts
     * ahead of every dated one. Dated ones run in descending order of their date strings, compared
     * ignoring case: with lhs dated "b" and rhs dated "a", the result is
     * "a".compareToIgnoreCase("b"), which is negative, so lhs comes first.
     */
    private final Comparator<ServiceBulletin> comparator = new Comparator<ServiceBulletin>() {

        @Override
        public int compare(ServiceBulletin lhs, ServiceBulletin rhs) {
            String lhsDate = lhs == null ? null : ServiceBulletinUtils.getNotificationDate(lhs);
            String rhsDate = rhs == null ? null : ServiceBulletinUtils.getNotificationDate(rhs);

            if (lhsDate == null) {
                return (rhsDate == null) ? 0 : -1;
            } else {
                return (rhsDate == null) ? 1 : rhsDate.compareToIgnoreCase(lhsDate);
            }
        }
    };

    /**
     * Either value may be null; a null VIN is turned into an empty string when the loader is
     * created.
     */
    public static Bundle newArguments(String vehicleId, String vin) {
        Bundle args = new Bundle();
        args.putString(ARG_VIN, vin);
        args.putString(ARG_VEHICLE_ID, vehicleId);
        return args;
    }

    public static ServiceBulletinListFragment newInstance(String vehicleId, String vin) {
        Bundle args = newArguments(vehicleId, vin);
        ServiceBulletinListFragment frag = new ServiceBulletinListFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here, so the fragment has to be created through
        // newInstance or be given newArguments as its arguments.
        vehicleId = getArguments().getString(ARG_VEHICLE_ID);
        vin = getArguments().getString(ARG_VIN);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_car_status_list, container, false);

        RecyclerView recyclerView = (RecyclerView)root.findViewById(R.id.recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        emptyContainer = root.findViewById(R.id.container_empty);
        // The shared list layout carries a generic empty state; only its description is set to the
        // bulletin-specific text.
        TextView txtEmptyDescription = (TextView)emptyContainer.findViewById(
                R.id.txt_empty_description);
        txtEmptyDescription.setText(R.string.car_status_empty_bulletins_description);

        // Each row's texts come from the bulletin at that position: the date is formatted with the
        // fragment's context, the title is a short form of the bulletin's component and the
        // description is its summary.
        CarStatusNoticeAdapter<ServiceBulletin> wrappedAdapter =
                new CarStatusNoticeAdapter<ServiceBulletin>() {

                    @Override
                    public String getDateText(int position) {
                        ServiceBulletin bulletin = getItem(position);
                        return ServiceBulletinUtils.getFormattedNotificationDate(
                                ServiceBulletinListFragment.this.getContext(), bulletin);
                    }

                    @Override
                    public String getTitleText(int position) {
                        ServiceBulletin item = getItem(position);
                        return ServiceBulletinUtils.formatServiceBulletinComponentStringShort(
                                item.getComponent());
                    }

                    @Override
                    public String getDescriptionText(int position) {
                        ServiceBulletin bulletin = getItem(position);
                        return bulletin.getSummary();
                    }
                };

        // Clicks come from the wrapped item adapter, and onItemClicked resolves the position
        // against that adapter's items, not against the outer adapter.
        wrappedAdapter.setOnItemClickListener(this);

        View headerView = inflater.inflate(R.layout.item_header, recyclerView, false);
        TextView txtHeader = (TextView)headerView.findViewById(R.id.txt_header);
        txtHeader.setText(R.string.service_bulletins);

        View lastUpdatedView = inflater.inflate(R.layout.view_last_updated, recyclerView, false);
        TextView txtLastUpdated = (TextView)lastUpdatedView.findViewById(R.id.txt_updated);
        lastUpdatePresenter = new LastUpdateViewPresenter(txtLastUpdated);

        //noinspection unchecked
        adapter = new RecyclerViewHeaderAdapter<>(wrappedAdapter, headerView, lastUpdatedView);

        recyclerView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // restartLoader, unlike initLoader, discards any previous loader, so the record is loaded
        // again each time the fragment resumes instead of reusing the last result.
        getLoaderManager().restartLoader(LOADER_ID_VIN_DATA, null, vinDetailsLoaderCallbacks);
    }

    @Override
    public String getTitle() {
        return getString(R.string.car_status_title_notices);
    }

    @Nullable
    @Override
    public Screen getScreen() {
        return Screen.CAR_OVERVIEW_SERVICE_BULLETIN_LIST;
    }

    @Override
    public void onItemClicked(int position) {
        trackEvent(Event.CAR_OVERVIEW_SERVICE_BULLETIN_LIST_TAP_BULLETIN_ITEM);

        // The bulletin object itself goes into the detail intent, with null as the third argument
        // and false for both flags.
        ServiceBulletin bulletin = adapter.getWrappedAdapter().getItem(position);

        startActivity(NotificationDetailActivity.newIntent(getContext(), vehicleId, null,
                bulletin, false, false));
    }

    /**
     * A null record and a record with no bulletin list both end up as an empty list, so the sort,
     * the adapter update and the empty-state check run the same way in every case.
     */
    private void setVinData(VinRecord vinData) {
        List<ServiceBulletin> items;
        if (vinData != null && vinData.getServiceBulletins() != null) {
            items = vinData.getServiceBulletins();
        } else {
            items = new ArrayList<>();
        }
        // Sorts in place, so the list returned by getServiceBulletins is itself reordered.
        Collections.sort(items, comparator);

        // The timestamp is passed as null whenever nothing is listed, so no time sits next to an
        // empty list; a record with zero bulletins gives null rather than its own timestamp.
        lastUpdatePresenter.setTimestamp(
                (vinData == null || items.isEmpty()) ? null : vinData.getTimestamp());

        adapter.getWrappedAdapter().setItems(items);
        adapter.notifyDataSetChanged();

        // The empty container is toggled after the adapter update, so it is shown exactly when the
        // list has no rows.
        emptyContainer.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private final LoaderManager.LoaderCallbacks<VinRecord> vinDetailsLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<VinRecord>() {

                @Override
                public Loader<VinRecord> onCreateLoader(int id, Bundle args) {
                    // A missing VIN is replaced by an empty string before the loader is built.
                    String vinValue = vin == null ? "" : vin;
                    return new VinRecordLoader(getContext(), vinValue);
                }

                @Override
                public void onLoadFinished(Loader<VinRecord> loader, VinRecord vinData) {
                    setVinData(vinData);
                }

                @Override
                public void onLoaderReset(Loader<VinRecord> loader) {

                }
            };
}
