/*
 * Shows the user's activity stream as a paged list that is always drawn from the local database,
 * while pages are fetched from the server in the background. Each request uses a query ordered by
 * Published descending with 100 rows per page, and sends its result through
 * ActivityObjectDataPersistingCallback wrapping GetActivityStreamCallback. On success, skip grows
 * by the page size and the cursor loader is restarted so that the list re-reads the stored rows. A
 * DataSyncStateMachine combines the database and server outcomes to decide when to stop the
 * refresh spinner and when to show the empty view. Two more loaders supply the vehicles (for the
 * adapter and the parent's menu) and the stored badge timestamp used as the last-read marker.
 */
package io.moj.mobile.android.motion.ui.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.Resource;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.stream.ActivityObject;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Order;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.callback.ActivityObjectDataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.DataCallback;
import io.moj.mobile.android.motion.data.callback.EmptyCallback;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.loader.GenericCursorLoader;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.data.model.ActivityStreamType;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.shared.DataSyncStateMachine;
import io.moj.mobile.android.motion.ui.shared.PagingScrollListener;
import io.moj.mobile.android.motion.ui.shared.RecyclerViewHeaderAdapter;
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration;
import io.moj.mobile.android.motion.util.ActivityObjectUtils;
import io.moj.mobile.android.motion.util.ProgressBarUtils;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationListFragment extends BaseFragment
        implements ActivityStreamAdapter.OnActivityClickedListener {

    private static final String TAG = NotificationListFragment.class.getSimpleName();
    /**
     * Newest activities come first, so skip counts back from the most recent.
     */
    private static final String ORDER_BY = Order.descending("Published");
    /**
     * Page size requested from the server. The next offset advances by the number of rows actually
     * returned, not by this value.
     */
    private static final int QUERY_TOP = 100;

    /**
     * These loader ids are scoped to this fragment's LoaderManager, so they do not collide with
     * the host activity's loader id 0.
     */
    private static final int LOADER_ACTIVITIES = 0;
    private static final int LOADER_VEHICLES = 1;
    private static final int LOADER_ID_NOTIFICATION_BADGE_TIMESTAMP = 2;

    private PagingScrollListener paginator;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyContainer;
    private ActivityStreamPagingAdapter pagingAdapter;
    private Query query;
    /**
     * Server offset for the next page, summed from the page sizes received. For example, pages of
     * 100 and then 37 give a skip of 137.
     */
    private int skip = 0;
    /**
     * Records whether the local and remote loads each produced data. updateRefreshingStatus reads
     * it to control the spinner and the empty view.
     */
    private DataSyncStateMachine activitySyncStateMachine = new DataSyncStateMachine();

    /**
     * Creates a new {@link NotificationListFragment} instance.
     * @return {@link NotificationListFragment} instance
     */
    public static NotificationListFragment newInstance() {
        return new NotificationListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_activity_stream_list, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
        SwipeRefreshLayoutUtils.setColorScheme(swipeRefreshLayout);
        emptyContainer = root.findViewById(R.id.container_empty);

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recycler);
        DividerItemDecoration itemDecorator = new DividerItemDecoration(getContext());
        // Suppresses the divider below the final row.
        itemDecorator.setHideLast(true);
        recyclerView.addItemDecoration(itemDecorator);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Loading footer shown under the list during paging. It starts hidden.
        View footerView = LayoutInflater.from(recyclerView.getContext())
                .inflate(R.layout.item_paging_loading_spinner, recyclerView, false);
        footerView.setVisibility(View.GONE);
        // Resolves the theme's accentOneColor attribute; outValue.data holds the resolved colour,
        // which is used to tint the footer spinner.
        TypedValue outValue = new TypedValue();
        recyclerView.getContext()
                .getTheme()
                .resolveAttribute(R.attr.accentOneColor, outValue, true);
        ProgressBarUtils.applyTint((ProgressBar) footerView.findViewById(R.id.progress), outValue.data);

        pagingAdapter = new ActivityStreamPagingAdapter(
                new ActivityStreamAdapter(getContext()),
                footerView);
        pagingAdapter.setOnActivityClickedListener(this);
        recyclerView.setAdapter(pagingAdapter);

        // Each scroll-triggered page builds a fresh persisting callback and requests the stream
        // from the current skip offset. It uses the query field, which is assigned further down in
        // this method before the method returns.
        paginator = new PagingScrollListener() {
            @Override
            public void onNextPage() {
                DataCallback<ListResponse<ActivityObject>, ListResponse<ActivityObjectExtended>> dataPersistingCallback =
                        new ActivityObjectDataPersistingCallback(
                                getContext(),
                                new GetActivityStreamCallback(NotificationListFragment.this));
                getRequestHelper().enqueue(
                        App.getMojioClient().rest()
                                .getUserActivityStream(query.skip(skip)),
                        dataPersistingCallback);
            }
        };
        paginator.bind(recyclerView, pagingAdapter, swipeRefreshLayout);

        // The spinner stays on until updateRefreshingStatus sees that both the local and remote
        // results have arrived.
        SwipeRefreshLayoutUtils.startRefreshing(swipeRefreshLayout);

        // The first page is requested without a skip. Later pages reuse this query with the
        // accumulated offset.
        query = new Query().orderBy(ORDER_BY).top(QUERY_TOP);
        DataCallback<ListResponse<ActivityObject>, ListResponse<ActivityObjectExtended>> dataPersistingCallback =
                new ActivityObjectDataPersistingCallback(
                        getContext(),
                        new GetActivityStreamCallback(this));
        getRequestHelper().enqueue(
                App.getMojioClient().rest().getUserActivityStream(query),
                dataPersistingCallback);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity loader reads stored rows sorted by sortTimestamp, newest first.
        // GetActivityStreamCallback restarts it after every successful page.
        getLoaderManager().initLoader(LOADER_ACTIVITIES, null, activityObjectsLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_VEHICLES, null, vehiclesLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_NOTIFICATION_BADGE_TIMESTAMP, null, badgeTimestampLoaderCallbacks);
    }

    @Override
    public Screen getScreen() {
        return Screen.NOTIFICATION_LIST;
    }

    @Override
    protected boolean checkInternetOnResume() {
        return true;
    }

    @Override
    public void onActivityClicked(ActivityObject item) {
        recordOnClickAnalytics(item);

        Intent intent = ActivityObjectUtils.getDetailsIntent(getContext(), item, false);
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * A null count counts as zero. Paging continues only if the page was non-empty.
     */
    private void onNextPage(Integer resultCount) {
        // The server counts as having delivered data only for a positive count. For example, a
        // count of 0 leaves skip unchanged and ends paging through onComplete.
        activitySyncStateMachine.loadedFromServer(resultCount != null && resultCount > 0);
        skip += resultCount != null ? resultCount : 0;
        Log.d(TAG, "Got " + resultCount + " activities, skip set to " + skip);

        // A non-empty page means more may follow, so paging stays open. An empty page or a null
        // count stops further page requests.
        if (resultCount != null && resultCount > 0) {
            paginator.onPageComplete(true);
        } else {
            paginator.onComplete();
        }

        updateRefreshingStatus();
    }

    /**
     * The response is null when the call failed without an HTTP response, and it is passed to
     * showError as it is.
     */
    private void onRequestFailed(Response response) {
        activitySyncStateMachine.loadedFromServer(false);
        updateRefreshingStatus();

        paginator.onPagingFailure();
        getDialogHelper().showError(response);
    }

    private void updateRefreshingStatus() {
        // The spinner is stopped only once both sources have reported, so a quick database result
        // alone does not hide it.
        if (activitySyncStateMachine.isDataRetrievedFromBothLocalAndRemoteButNotSynced()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // The empty view is shown only when the state machine reports that the data is guaranteed
        // empty. Otherwise it is hidden again, for example after a later page brings rows.
        emptyContainer.setVisibility(
                activitySyncStateMachine.isDataGuaranteedEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onTimestampRetrieved(String timestamp) {
        // A missing or unparsable timestamp leaves the adapter's last-read marker unchanged.
        if (timestamp != null) {
            Long millis = io.moj.java.sdk.utils.TimeUtils.convertTimestampToMillis(timestamp);
            if (millis != null) {
                pagingAdapter.setLastReadTimestamp(millis);
            }
        }
    }

    private LoaderManager.LoaderCallbacks activityObjectsLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    return new GenericCursorLoader(getContext(), ActivityObjectExtended.class)
                            .withDescending("sortTimestamp");
                }

                @Override
                public void onLoaderReset(Loader loader) {
                    // Empty
                }

                @Override
                public void onLoadFinished(Loader loader, Cursor data) {
                    // A null cursor is ignored and leaves both the adapter and the sync state
                    // untouched.
                    if (data != null) {
                        activitySyncStateMachine.loadedFromDatabase(data.getCount() != 0);
                        pagingAdapter.setActivityList(data);
                        // Only a non-empty list marks the notifications as seen, by writing the
                        // current local time under the user's MOTION_COUNT_BADGE_TIMESTAMP storage
                        // key. This runs on every load with rows, including each restart after a
                        // page, and the result is not examined.
                        if (data.getCount() != 0) {
                            String seenTimestamp = io.moj.java.sdk.utils.TimeUtils.convertMillisToTimestamp(
                                    TimeUtils.getCurrentLocalTime(getContext()));
                            String userId = Preference.PRIMARY_USER.getValue(getContext());
                            App.getMojioClient().storage()
                                    .updateStorage(
                                            Resource.USER.getPath(),
                                            userId,
                                            "MOTION_COUNT_BADGE_TIMESTAMP",
                                            seenTimestamp)
                                    .enqueue(new EmptyCallback<>());
                        }
                        updateRefreshingStatus();
                    }
                }
            };

    private LoaderManager.LoaderCallbacks<List<Vehicle>> vehiclesLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Vehicle>>() {
                @Override
                public Loader<List<Vehicle>> onCreateLoader(int id, Bundle args) {
                    return new ListLoader<>(
                            getContext(),
                            Vehicle.class);
                }

                @Override
                public void onLoadFinished(Loader<List<Vehicle>> loader, List<Vehicle> data) {
                    // A null list is ignored. Otherwise the adapter gets the vehicles and the
                    // parent activity is told whether any exist.
                    if (data != null) {
                        pagingAdapter.setVehicles(data);

                        Activity activity = getActivity();
                        // The menu toggle is reached only when the host is
                        // NotificationListActivity, so hosting the fragment elsewhere only updates
                        // the adapter.
                        if (activity != null && activity instanceof NotificationListActivity) {
                            NotificationListActivity parentActivity = (NotificationListActivity) getActivity();
                            parentActivity.enabledManageNotificationsMenu(data.isEmpty() ? false : true);
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<Vehicle>> loader) {
                    // Empty
                }
            };

    private LoaderManager.LoaderCallbacks<Storage> badgeTimestampLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Storage>() {
                @Override
                public Loader<Storage> onCreateLoader(int id, Bundle args) {
                    return new EntityLoader<>(
                            getContext(),
                            Storage.class,
                            "MOTION_COUNT_BADGE_TIMESTAMP");
                }

                @Override
                public void onLoaderReset(Loader<Storage> loader) {
                    // Empty
                }

                @Override
                public void onLoadFinished(Loader<Storage> loader, Storage data) {
                    // The loader is destroyed after its first result, so later reloads of this
                    // entity never reach onTimestampRetrieved. The last-read marker therefore
                    // stays at the value read when the screen opened.
                    getLoaderManager().destroyLoader(LOADER_ID_NOTIFICATION_BADGE_TIMESTAMP);
                    String timestamp = data != null && data.getValue() != null
                            ? data.getValue()
                            : null;
                    NotificationListFragment.this.onTimestampRetrieved(timestamp);
                }
            };

    /**
     * Holds the fragment only weakly, so a pending request does not keep the fragment alive. If
     * the fragment has been collected, the response is dropped.
     */
    private static class GetActivityStreamCallback
            implements Callback<ListResponse<ActivityObject>> {
        private WeakReference<NotificationListFragment> parentRef;

        GetActivityStreamCallback(NotificationListFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<ListResponse<ActivityObject>> call,
                               Response<ListResponse<ActivityObject>> response) {
            NotificationListFragment parent = parentRef.get();
            if (parent != null) {
                if (response.isSuccessful()) {
                    // The page size is the number of items in the response body's data list.
                    // Restarting the loader makes the list re-read the database.
                    parent.onNextPage(response.body().getData().size());
                    parent.getLoaderManager().restartLoader(
                            LOADER_ACTIVITIES, null, parent.activityObjectsLoaderCallbacks);
                } else {
                    parent.onRequestFailed(response);
                }
            }
        }

        @Override
        public void onFailure(Call<ListResponse<ActivityObject>> call, Throwable t) {
            NotificationListFragment parent = parentRef.get();
            if (parent != null) {
                // A network-level failure has no response, so null is passed on to the dialog
                // helper.
                parent.onRequestFailed(null);
            }
        }
    }

    /**
     * Wraps ActivityStreamAdapter with no header and the loading footer. Each setter forwards to
     * the wrapped adapter and then refreshes the whole dataset.
     */
    private static class ActivityStreamPagingAdapter extends RecyclerViewHeaderAdapter {

        ActivityStreamPagingAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> wrappedAdapter, View footer) {
            super(wrappedAdapter, null, footer);
        }

        void setActivityList(Cursor activityList) {
            getAdapter().setActivityListCursor(activityList);
            notifyDataSetChanged();
        }

        public void setVehicles(List<Vehicle> vehicles) {
            getAdapter().setVehicles(vehicles);
            notifyDataSetChanged();
        }

        void setLastReadTimestamp(long timestamp) {
            getAdapter().setLastReadTimestamp(timestamp);
            notifyDataSetChanged();
        }

        void setOnActivityClickedListener(ActivityStreamAdapter.OnActivityClickedListener listener) {
            getAdapter().setOnActivityClickedListener(listener);
            notifyDataSetChanged();
        }

        /**
         * The cast holds because onCreateView only ever wraps an ActivityStreamAdapter.
         */
        @SuppressWarnings("unchecked")
        private ActivityStreamAdapter getAdapter() {
            return (ActivityStreamAdapter) getWrappedAdapter();
        }
    }

    /**
     * Maps the tapped item's stream type to a tap event. A null type, or a type not listed,
     * records nothing.
     */
    private void recordOnClickAnalytics(ActivityObject activityObject) {
        Context context = getContext();
        ActivityStreamType type = ActivityStreamType.fromActivityObject(context, activityObject);
        if (type != null) {
            switch (type) {
                case TRIP_STARTED:
                    trackEvent(Event.NOTIFICATION_TAP_TRIP_STARTED);
                    break;
                case TRIP_ENDED:
                    trackEvent(Event.NOTIFICATION_TAP_TRIP_ENDED);
                    break;
                case LOW_BATTERY:
                    trackEvent(Event.NOTIFICATION_TAP_BATTERY);
                    break;
                case DEVICE_UNPLUGGED:
                    trackEvent(Event.NOTIFICATION_TAP_DEVICE_UNPLUGGED);
                    break;
                case DTC:
                    trackEvent(Event.NOTIFICATION_TAP_DTC);
                    break;
                case LOW_FUEL:
                    trackEvent(Event.NOTIFICATION_TAP_FUEL);
                    break;
                case CHECK_ENGINE:
                    trackEvent(Event.NOTIFICATION_TAP_MIL);
                    break;
                case HIGH_SPEED:
                    trackEvent(Event.NOTIFICATION_TAP_SPEED_LIMIT);
                    break;
                case TOW_ALERT:
                    trackEvent(Event.NOTIFICATION_TAP_TOW);
                    break;
                case CAR_ADDED:
                    trackEvent(Event.NOTIFICATION_TAP_CAR_ADDED);
                    break;
                case DISTURBANCE_ALERT:
                    trackEvent(Event.NOTIFICATION_TAP_DISTURBANCE);
                    break;
                case ENTER_GEOFENCE:
                    trackEvent(Event.NOTIFICATION_TAP_ENTERED_GEOFENCE);
                    break;
                case EXIT_GEOFENCE:
                    trackEvent(Event.NOTIFICATION_TAP_EXITED_GEOFENCE);
                    break;
                case ACCIDENT_DETECTED:
                    trackEvent(Event.NOTIFICATION_TAP_ACCIDENT);
                    break;
                case HARSH_EVENT:
                    trackEvent(Event.NOTIFICATION_TAP_HARSH_EVENT);
                    break;
                case TMOBILE_SERVICE_MESSAGE:
                    trackEvent(Event.NOTIFICATION_TAP_TMOBILE_SERVICE_MESSAGE);
                default:
                    break;
            }
        }
    }
}
