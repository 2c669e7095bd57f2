/*
 * Lists the recalls stored for a vehicle's VIN, sorted by notification date string in descending
 * order, under a header and above a last-updated footer. The VIN and vehicle id come from the
 * arguments, and each resume restarts a VinRecordLoader. setVinData then sorts the record's
 * recalls, sets the footer timestamp and fills the wrapped notice adapter. Tapping a row opens the
 * notification detail with that recall and the record last loaded.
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

import io.moj.java.sdk.model.values.Recall;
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
import io.moj.mobile.android.motion.util.RecallUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecallsListFragment extends BaseToolbarFragment implements CarStatusNoticeAdapter.OnItemClickListener {
    private static final String TAG = RecallsListFragment.class.getSimpleName();

    private static final String ARG_VEHICLE_ID = "ARG_VEHICLE_ID";
    private static final String ARG_VIN = "ARG_VIN";

    /**
     * Single loader id, used by onResume to restart the VIN record loader.
     */
    private static final int LOADER_ID_VIN_DATA = 0;

    private String vin;

    /**
     * The wrapper holding the header and footer; the local adapter in onCreateView shares this
     * name and is the inner list.
     */
    private RecyclerViewHeaderAdapter<CarStatusNoticeAdapter<Recall>> adapter;

    private View emptyContainer;

    private String vehicleId;

    /**
     * Last record delivered by the loader, kept so a tap can pass it to the detail screen; it is
     * null until the first load finishes.
     */
    private VinRecord vinData;

    private LastUpdateViewPresenter lastUpdatePresenter;

    public static Bundle newArguments(String vehicleId, String vin) {
        Bundle args = new Bundle();
        args.putString(ARG_VIN, vin);
        args.putString(ARG_VEHICLE_ID, vehicleId);
        return args;
    }

    public static RecallsListFragment newInstance(String vehicleId, String vin) {
        RecallsListFragment fragment = new RecallsListFragment();
        Bundle args = newArguments(vehicleId, vin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vin = getArguments().getString(ARG_VIN);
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
        emptyTextView.setText(R.string.car_status_empty_recalls_description);

        // The anonymous subclass supplies the date, title and description text for each row from
        // the recall at that position.
        CarStatusNoticeAdapter<Recall> adapter = new CarStatusNoticeAdapter<Recall>() {
            @Override
            public String getDateText(int position) {
                return RecallUtils.getFormattedNotificationDate(getContext(), getItem(position));
            }

            @Override
            public String getTitleText(int position) {
                return getItem(position).getTitle();
            }

            @Override
            public String getDescriptionText(int position) {
                return getItem(position).getDefectSummary();
            }
        };
        adapter.setOnItemClickListener(this);

        View headerView = inflater.inflate(R.layout.item_header, recyclerView, false);
        TextView headerTextView = (TextView) headerView.findViewById(R.id.txt_header);
        headerTextView.setText(R.string.recalls);

        View lastUpdatedView = inflater.inflate(R.layout.view_last_updated, recyclerView, false);
        lastUpdatePresenter = new LastUpdateViewPresenter((TextView) lastUpdatedView.findViewById(R.id.txt_updated));

        // The inner adapter is wrapped with the header view first and the last-updated view as
        // footer.
        this.adapter = new RecyclerViewHeaderAdapter<>(adapter, headerView, lastUpdatedView);

        recyclerView.setAdapter(this.adapter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarted on each resume so the record is loaded again and the list rebuilt through
        // setVinData.
        getLoaderManager().restartLoader(LOADER_ID_VIN_DATA, null, vinDetailsLoaderCallbacks);
    }

    @Override
    public void onItemClicked(int position) {
        trackEvent(Event.CAR_OVERVIEW_RECALL_LIST_TAP_RECALL_ITEM);

        // The position is resolved against the wrapped adapter's items, not the wrapper that adds
        // the header.
        Recall item = adapter.getWrappedAdapter().getItem(position);

        Intent intent = NotificationDetailActivity.newIntent(getContext(), vehicleId, null, item, vinData, false, false);
        startActivity(intent);
    }

    @Override
    public String getTitle() {
        return getString(R.string.car_status_title_notices);
    }

    @Override
    public Screen getScreen() {
        return Screen.CAR_OVERVIEW_RECALL_LIST;
    }

    private void setVinData(VinRecord vinData) {
        this.vinData = vinData;

        List<Recall> items;
        // A null record or a null recall list falls back to a new empty list.
        if (vinData != null && vinData.getRecalls() != null) {
            items = vinData.getRecalls();
        } else {
            items = new ArrayList<>();
        }

        // Sorted in place with the comparator below before it reaches the adapter.
        Collections.sort(items, comparator);

        Long timestamp = null;
        // A timestamp is passed only when there is at least one recall; otherwise the presenter
        // gets null.
        if (vinData != null && !items.isEmpty()) {
            timestamp = vinData.getTimestamp();
        }
        lastUpdatePresenter.setTimestamp(timestamp);

        adapter.getWrappedAdapter().setItems(items);
        // The RecyclerView observes the wrapper, so the wrapper itself is notified after the inner
        // items change.
        adapter.notifyDataSetChanged();

        emptyContainer.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private LoaderManager.LoaderCallbacks<VinRecord> vinDetailsLoaderCallbacks = new LoaderManager.LoaderCallbacks<VinRecord>() {
        @Override
        public Loader<VinRecord> onCreateLoader(int id, Bundle args) {
            String vinOrEmpty = vin == null ? "" : vin;
            return new VinRecordLoader(getContext(), vinOrEmpty);
        }

        @Override
        public void onLoadFinished(Loader<VinRecord> loader, VinRecord vinData) {
            setVinData(vinData);
        }

        @Override
        public void onLoaderReset(Loader<VinRecord> loader) {

        }
    };

    /**
     * Orders by notification date string, compared case-insensitively with the second against the
     * first so larger strings sort earlier. A recall that is null or has no date sorts before
     * every dated one. Example: with first "a" and second "b", compare returns a positive value,
     * so "b" is placed first.
     */
    private final Comparator<Recall> comparator = new Comparator<Recall>() {
        @Override
        public int compare(Recall first, Recall second) {
            String firstDate = first == null ? null : RecallUtils.getNotificationDate(first);
            String secondDate = second == null ? null : RecallUtils.getNotificationDate(second);
            if (firstDate == null) {
                return secondDate == null ? 0 : -1;
            } else {
                return secondDate == null ? 1 : secondDate.compareToIgnoreCase(firstDate);
            }
        }
    };
}
