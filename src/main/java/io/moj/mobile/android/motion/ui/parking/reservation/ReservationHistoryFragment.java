/*
 * Shows upcoming and past parking reservations in two lists under a pull-to-refresh indicator.
 * Server results pass through DataPersistingCallback, and the lists are filled from local loaders.
 * All upcoming reservations are fetched at once, and their loader starts only after that request
 * ends. Past reservations are paged from the server, with a page size that grows each time a
 * loader delivery shows a full page of growth. The refresh indicator stops on failure, on an empty
 * past page, or when a past delivery stops growing by a full page. Tapping a row in either list
 * opens that reservation in a new ParkingReservationActivity.
 */
package io.moj.mobile.android.motion.ui.parking.reservation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.model.response.DataResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.data.model.parking.ParkingReservation;
import io.moj.mobile.android.motion.data.model.parking.PastParkingReservation;
import io.moj.mobile.android.motion.data.model.parking.UpcomingParkingReservation;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReservationHistoryFragment extends BaseParkingReservationFragment implements ReservationHistoryFragmentAdapter.OnClickListener {
    private static final String TAG = ReservationHistoryFragment.class.getSimpleName();

    private static final int LOADER_ID_UPCOMING_RESERVATIONS = 0;
    private static final int LOADER_ID_PAST_RESERVATIONS = 1;
    /**
     * Upper bound on the past-reservation page size; also used straight away when the local store
     * holds no past rows.
     */
    private static final int MAX_QUERY_TOP = 100;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ReservationHistoryFragmentAdapter upcomingAdapter;
    private ReservationHistoryFragmentAdapter pastAdapter;
    /**
     * Paging state for past reservations: querySkip is the offset of the next page, queryTop its
     * size, and pastReservationCount the row count seen at the previous past loader delivery.
     */
    private int querySkip = 0;
    private int queryTop = 3;
    private int pastReservationCount = 0;

    public static Bundle newArguments() {
        return new Bundle();
    }

    public static ReservationHistoryFragment newInstance() {
        Bundle bundle = newArguments();

        ReservationHistoryFragment f = new ReservationHistoryFragment();
        f.setArguments(bundle);

        return f;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_parking_reservation_list, container, false);
        LinearLayoutManager upcomingReslayoutManager = new LinearLayoutManager(getContext());
        LinearLayoutManager pastReslayoutManager = new LinearLayoutManager(getContext());
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
        SwipeRefreshLayoutUtils.setColorScheme(swipeRefreshLayout);

        RecyclerView upcomingRecyclerView = (RecyclerView) root.findViewById(R.id.upcomingRecycler);
        upcomingAdapter = new ReservationHistoryFragmentAdapter(getContext(), R.string.reservation_list_upcoming_header);
        upcomingAdapter.setOnClickListener(this);
        upcomingRecyclerView.setAdapter(upcomingAdapter);
        upcomingRecyclerView.setLayoutManager(upcomingReslayoutManager);

        RecyclerView pastRecyclerView = (RecyclerView) root.findViewById(R.id.pastRecycler);
        pastAdapter = new ReservationHistoryFragmentAdapter(getContext(), R.string.reservation_list_past_header);
        pastAdapter.setOnClickListener(this);
        pastRecyclerView.setAdapter(pastAdapter);
        pastRecyclerView.setLayoutManager(pastReslayoutManager);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ParkingReservationActivity parent = getParkingReservationActivity();
        if (parent != null) {
            parent.setScreenTitle(R.string.reservation_history_title);
        }
        initialReservationLoad();
    }

    private void initialReservationLoad() {
        // Resetting the offset to 0 makes the next past loader delivery send the first page
        // request.
        querySkip = 0;
        SwipeRefreshLayoutUtils.startRefreshing(swipeRefreshLayout);
        loadUpcomingReservations();
        // The past loader is started before any past request is made; its first delivery of stored
        // rows is what triggers the first server page.
        this.getLoaderManager().initLoader(LOADER_ID_PAST_RESERVATIONS, null, pastParkingReservationsLoaderCallbacks);
    }

    private void loadUpcomingReservations() {
        // A top of Integer.MAX_VALUE asks for every upcoming reservation in one response, and the
        // persisting wrapper is given withDelete for the upcoming type.
        Request<DataResponse<UpcomingParkingReservation>> requestUpcoming = new Request<>(App.getMojioClient().parking().getUpcomingParkingReservations(
                new Query().top(Integer.MAX_VALUE)))
                .withCallback(DataPersistingCallback.wrap(new GetUpcomingReservationsCallback(this))
                .withDelete(UpcomingParkingReservation.class));

        getRequestHelper().enqueue(requestUpcoming);
    }

    private void loadPastReservations(int skip, int top) {
        // Fetches one page of past reservations; this callback never touches the adapter, so the
        // page's rows reach the list only through the past loader.
        Request<DataResponse<PastParkingReservation>> requestPast = new Request<>(App.getMojioClient().parking().getPastParkingReservations(
                new Query().skip(skip).top(top)))
                .withCallback(DataPersistingCallback.wrap(new GetPastReservationsCallback(this)));

        getRequestHelper().enqueue(requestPast);
    }

    @Override
    public Screen getScreen() {
        return null;
    }

    @Override
    public void onReservationClicked(ParkingReservation reservation) {
        ParkingReservationActivity activity = getParkingReservationActivity();

        if (activity != null) {
            // Zero is passed for both original times when a reservation is opened from the history
            // list.
            startActivity(ParkingReservationActivity.newIntentForReservation(getContext(), reservation.getId(), 0, 0));
        }
    }

    private LoaderManager.LoaderCallbacks<List<UpcomingParkingReservation>> upcomingParkingReservationsLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<UpcomingParkingReservation>>() {

                @Override
                public Loader<List<UpcomingParkingReservation>> onCreateLoader(int id, Bundle args) {
                    // Reads stored upcoming reservations, earliest start first.
                    return new ListLoader<>(ReservationHistoryFragment.this.getContext(), UpcomingParkingReservation.class).withAscending("startTimestamp");
                }

                @Override
                public void onLoadFinished(Loader<List<UpcomingParkingReservation>> loader, List<UpcomingParkingReservation> data) {
                    List<ParkingReservation> parkingRes = new ArrayList<>();
                    parkingRes.addAll(data);
                    upcomingAdapter.setReservationList(parkingRes);
                }

                @Override
                public void onLoaderReset(Loader<List<UpcomingParkingReservation>> loader) {
                }
            };

    private LoaderManager.LoaderCallbacks<List<PastParkingReservation>> pastParkingReservationsLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<PastParkingReservation>>() {

                @Override
                public Loader<List<PastParkingReservation>> onCreateLoader(int id, Bundle args) {
                    // Reads stored past reservations, latest start first.
                    return new ListLoader<>(ReservationHistoryFragment.this.getContext(), PastParkingReservation.class).withDescending("startTimestamp");
                }

                @Override
                public void onLoadFinished(Loader<List<PastParkingReservation>> loader, List<PastParkingReservation> data) {
                    // An empty store jumps straight to the largest page size instead of starting
                    // at 3.
                    if (data.size() == 0) {
                        queryTop = MAX_QUERY_TOP;
                    }
                    List<ParkingReservation> parkingRes = new ArrayList<>();
                    parkingRes.addAll(data);
                    pastAdapter.setReservationList(parkingRes);
                    // The first delivery always requests a page. Later deliveries request the next
                    // page only when the list grew by exactly the last page size, doubling it up
                    // to 100; any other size ends refreshing. For example, with 2 stored rows:
                    // request (0,3), skip becomes 3; a delivery of 5 rows gives 2+3=5, so request
                    // (3,6), skip becomes 9; a delivery of 8 rows gives 5+6≠8, so refreshing
                    // stops.
                    if (querySkip == 0) {
                        loadPastReservations(querySkip, queryTop);
                        querySkip += queryTop;
                    } else if ((pastReservationCount + queryTop) == data.size()) {
                        // The size doubles before the request, and the offset then advances by the
                        // new size, because the request has already used the old offset.
                        queryTop = Math.min((queryTop * 2), MAX_QUERY_TOP);
                        loadPastReservations(querySkip, queryTop);
                        querySkip += queryTop;
                    } else {
                        updateRefreshingStatus();
                    }
                    // Kept for comparison with the next delivery's size.
                    pastReservationCount = data.size();
                }

                @Override
                public void onLoaderReset(Loader<List<PastParkingReservation>> loader) {
                }
            };

    /**
     * response is null when the call failed without a server response, and it is passed on to
     * showError as it is.
     */
    private void onRequestFailed(Response response) {
        updateRefreshingStatus();
        getDialogHelper().showError(response);
    }

    private void updateRefreshingStatus() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Holds the fragment only weakly, so a pending call does not keep it reachable; once the
     * fragment has been collected, the callbacks do nothing.
     */
    private static class GetUpcomingReservationsCallback implements Callback<DataResponse<UpcomingParkingReservation>> {
        private WeakReference<ReservationHistoryFragment> parentRef;

        GetUpcomingReservationsCallback(ReservationHistoryFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<DataResponse<UpcomingParkingReservation>> call, Response<DataResponse<UpcomingParkingReservation>> response) {
            ReservationHistoryFragment parent = parentRef.get();
            if (parent != null) {
                // The upcoming loader starts however the request ended, so stored rows are shown
                // even when the request fails.
                parent.getLoaderManager().initLoader(LOADER_ID_UPCOMING_RESERVATIONS, null, parent.upcomingParkingReservationsLoaderCallbacks);
                if (!response.isSuccessful()) {
                    parent.onRequestFailed(response);
                }
            }
        }

        @Override
        public void onFailure(Call<DataResponse<UpcomingParkingReservation>> call, Throwable t) {
            ReservationHistoryFragment parent = parentRef.get();
            if (parent != null) {
                parent.getLoaderManager().initLoader(LOADER_ID_UPCOMING_RESERVATIONS, null, parent.upcomingParkingReservationsLoaderCallbacks);
                parent.onRequestFailed(null);
            }
        }
    }

    private static class GetPastReservationsCallback implements Callback<DataResponse<PastParkingReservation>> {
        private WeakReference<ReservationHistoryFragment> parentRef;

        GetPastReservationsCallback(ReservationHistoryFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<DataResponse<PastParkingReservation>> call, Response<DataResponse<PastParkingReservation>> response) {
            ReservationHistoryFragment parent = parentRef.get();
            if (parent != null) {
                if (!response.isSuccessful()) {
                    parent.onRequestFailed(response);
                } else if ((response.body().getData() == null) || response.body().getData().size() == 0) {
                    parent.updateRefreshingStatus();
                }
            }
        }

        @Override
        public void onFailure(Call<DataResponse<PastParkingReservation>> call, Throwable t) {
            ReservationHistoryFragment parent = parentRef.get();
            if (parent != null) {
                parent.onRequestFailed(null);
            }
        }
    }
}
