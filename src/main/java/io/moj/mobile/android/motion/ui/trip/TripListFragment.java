/*
 * Shows one vehicle's trips from the local database and pages more in from the server. On resume,
 * a cursor loader supplied by the subclass reads the stored trips and feeds the adapter. On its
 * first result, the newest stored end time is recorded and network paging starts. Each server page
 * is persisted by DataPersistingCallback, adjusts the skip offset and restarts the loader, so the
 * list is always drawn from the database and never directly from responses. Subclasses supply the
 * loader, the base query and the empty-state view.
 */
package io.moj.mobile.android.motion.ui.trip;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Order;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.shared.PagingScrollListener;
import io.moj.mobile.android.motion.ui.shared.RecyclerViewHeaderAdapter;
import io.moj.mobile.android.motion.ui.trip.detail.TripDetailActivity;
import io.moj.mobile.android.motion.util.CursorUtils;
import io.moj.mobile.android.motion.util.ProgressBarUtils;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class TripListFragment extends BaseFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, TripLocationsPresenter.OnClickListener {

	/**
	 * Argument key under which the vehicle id is passed; it is read back in onCreate.
	 */
	protected static final String BUNDLE_KEY_VEHICLE_ID = "BUNDLE_KEY_VEHICLE_ID";
	private final static int LOADER_TRIPS = 0;
	private final static String TAG = TripListFragment.class.getSimpleName();
	/**
	 * Newest end time first. The skip offset only lines up with stored rows because the server and
	 * the loader use this same ordering.
	 */
	protected final static String ORDER_BY = Order.descending("EndTimestamp");

	// Member variables
	protected String vehicleId;
	private RecyclerView recyclerView;
	private TripListPagingAdapter pagingAdapter;
	private SwipeRefreshLayout refreshLayout;
	private PagingScrollListener paginator;
	/**
	 * Number of server trips already fetched, sent as the skip of the next page request. It grows
	 * by each page's result count, or is reset to the cursor's row count when a page overlaps
	 * stored trips.
	 */
	protected int skip = 0;

	/**
	 * End time of the newest trip found in the first database load, or 0 if none. onNextPage
	 * compares page end times against it to detect that paging has reached data already stored.
	 */
	private long initialMostRecentTimestamp = 0;
	/**
	 * Only the first loader result starts network requests. Later deliveries, including the
	 * re-delivery initLoader makes on each resume, only stop the refresh spinner.
	 */
	private boolean isFirstDatabaseLoad = true;
	/**
	 * Set by onNextPage when a page reaches stored trips. The next loader result then uses its row
	 * count as the new skip value.
	 */
	private boolean useDatabaseResultsAsSkip = false;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments may be absent. vehicleId then stays null and is passed as-is to the loader and
		// the requests.
		Bundle bundle = getArguments();
		if(bundle != null) {
			vehicleId = bundle.getString(BUNDLE_KEY_VEHICLE_ID);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_trip_list, container, false);
		recyclerView = (RecyclerView) root.findViewById(R.id.recycler);
		refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
		SwipeRefreshLayoutUtils.setColorScheme(refreshLayout);

		RecyclerView.LayoutManager lm = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(lm);

		View footerView = LayoutInflater.from(recyclerView.getContext()).inflate(
				R.layout.item_paging_loading_spinner,
				recyclerView,
				false);

		// The footer spinner starts hidden; the paginator bound in requestTrips is given the
		// adapter that holds it.
		footerView.setVisibility(View.GONE);
		// Tint the footer loading spinner
		TypedValue outValue = new TypedValue();
		// resolveAttribute with resolveRefs true leaves the resolved accent colour in
		// outValue.data, which is then used as the tint.
		recyclerView.getContext().getTheme().resolveAttribute(R.attr.accentOneColor, outValue, true);
		ProgressBarUtils.applyTint((ProgressBar)footerView.findViewById(R.id.progress), outValue.data);
		// The paging wrapper adds the footer and has no header; row clicks reach
		// onTripLocationsClicked through this fragment.
		pagingAdapter = new TripListPagingAdapter(new TripListAdapter(getContext()), footerView);
		pagingAdapter.setOnTripClickClickListener(this);
		recyclerView.setAdapter(pagingAdapter);

		initEmptyContainer(root);

		return root;
	}

	/**
	 * Called once, from the first onLoadFinished. It binds a scroll paginator for later pages,
	 * then enqueues the first page using the plain base query.
	 */
	private void requestTrips() {

		final Query query = getBaseQuery();

		paginator = new PagingScrollListener() {
			@Override
			public void onNextPage() {
				// Later pages read the current skip field when they fire, so they see any update
				// made by onNextPage or onLoadFinished.
				getRequestHelper().enqueue(App.getMojioClient().rest().getVehicleTrips(vehicleId,
						query.skip(skip)),
						DataPersistingCallback.wrap(new GetTripsCallback(TripListFragment.this)));
			}
		};

		paginator.bind(recyclerView, pagingAdapter, refreshLayout);

		getRequestHelper().enqueue(App.getMojioClient().rest().getVehicleTrips(vehicleId, query),
				DataPersistingCallback.wrap(new GetTripsCallback(TripListFragment.this)));

	}

	@Override
	public void onResume() {
		super.onResume();
		// The spinner runs until a loader re-delivery or a network callback stops it.
		SwipeRefreshLayoutUtils.startRefreshing(refreshLayout);
		getLoaderManager().initLoader(LOADER_TRIPS, null, this);
	}

	@Override
	public void onCancelRequest() {
		super.onCancelRequest();

		// The loader is only restarted when no other request is still pending, so the list shows
		// whatever is stored even though the cancelled response never arrives.
		if(hasNoPendingRequests()) {
			// restart the loader so it updates eventually despite cancelled requests
			//noinspection ConstantConditions
			getLoaderManager().restartLoader(LOADER_TRIPS, null, this);
		}
	}

	@Override
	public Screen getScreen() {
		return Screen.TRIPS_ALL;
	}

	@Override
	protected boolean checkInternetOnResume() {
		return true;
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
		pagingAdapter.setTrips(data);

		// Example: the page reached stored trips and the restarted cursor holds 45 rows, so the
		// next page request skips 45.
		if (useDatabaseResultsAsSkip) {
			useDatabaseResultsAsSkip = false;
			skip = data == null ? 0 : data.getCount();
			initialMostRecentTimestamp = 0;
		}

		if (isFirstDatabaseLoad) {
			isFirstDatabaseLoad = false;
			// get the most recent item
			if (data == null || data.getCount() == 0) {
				initialMostRecentTimestamp = 0;
			} else {
				// Row 0 is the newest trip, because the loader sorts by descending end time.
				Trip mostRecent = CursorUtils.tripFromCursor(data, 0);
				initialMostRecentTimestamp = mostRecent != null && mostRecent.getEndTimestamp() != null
						? mostRecent.getEndTimestamp()
						: 0;
			}
			requestTrips();
		} else {
			refreshLayout.setRefreshing(false);
		}
		// Visibility follows the cursor: the empty view shows only while no trips are stored.
		setEmptyContainerVisibility(data == null || data.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
	}

	@Override
	public void onTripLocationsClicked(Trip trip) {
		trackEvent(Event.ALL_TRIPS_TAP_DETAILS);
		startActivity(TripDetailActivity.newIntent(getContext(), trip.getId(), vehicleId, null));
	}

	/**
	 * Works out the next skip value from one successful page. Example: with skip 20 and a 20-trip
	 * page whose last trip ends after initialMostRecentTimestamp, skip becomes 40. If that last
	 * end time is nonzero and older, the page has passed into stored trips, and the count comes
	 * from the database instead.
	 */
	public void onNextPage(ListResponse<Trip> response) {
		int count = response.getResults();
		List<Trip> trips = response.getData();
		Trip lastTrip = trips == null || trips.isEmpty() ? null : trips.get(trips.size() - 1);
		long timestamp = lastTrip == null || lastTrip.getEndTimestamp() == null
				? 0
				: lastTrip.getEndTimestamp();

		if(timestamp != 0 && timestamp < initialMostRecentTimestamp) {
			// this trip goes past data which is already shown, reload database results
			useDatabaseResultsAsSkip = true;
		} else {
			skip += count;

			Log.d(TAG, "Got " + count + " trips, skip set to " + skip);
		}

		// an empty page means there is nothing more to load
		paginator.onPageComplete(count > 0);

		// Clears the spinner when nothing is shown and the server returned nothing.
		if (pagingAdapter.getItemCount() == 0 && count == 0) {
			refreshLayout.setRefreshing(false);
		}
	}

	private boolean hasNoPendingRequests() {
		// is this the only call we're waiting for?
		return !getRequestHelper().hasRequests();
	}

	protected abstract Query getBaseQuery();

	protected abstract void initEmptyContainer(View root);

	protected abstract void setEmptyContainerVisibility(int visibility);

	/**
	 * Holds the fragment only through a WeakReference, so a pending call does not keep it
	 * reachable. If the fragment has been collected, the result is dropped.
	 */
	private static class GetTripsCallback implements Callback<ListResponse<Trip>> {

		private WeakReference<TripListFragment> parentRef;

		GetTripsCallback(TripListFragment parent) {
			parentRef = new WeakReference<>(parent);
		}

		@Override
		public void onResponse(Call<ListResponse<Trip>> call,
							   Response<ListResponse<Trip>> response) {
			TripListFragment parent = parentRef.get();
			if (parent != null) {
				if (response.isSuccessful()) {
					parent.onNextPage(response.body());
					// Let the loader take care of setting data
					parent.getLoaderManager().restartLoader(LOADER_TRIPS, null, parent);
				} else {
					parent.paginator.onPagingFailure();
					// An HTTP error tells the paginator to fail and shows an error with the
					// response code. Transport failures in onFailure show a generic error.
					parent.getDialogHelper().showError(false, response.code());
				}

				if(parent.refreshLayout.isRefreshing()) {
					parent.refreshLayout.setRefreshing(false);
				}
			}
		}

		@Override
		public void onFailure(Call<ListResponse<Trip>> call, Throwable t) {
			TripListFragment parent = parentRef.get();
			if (parent != null) {
				parent.refreshLayout.setRefreshing(false);
				parent.paginator.onPagingFailure();
				parent.getDialogHelper().showError();
			}
		}
	}

	/**
	 * Wraps TripListAdapter to append the loading footer. Each change to the wrapped adapter is
	 * followed by notifyDataSetChanged on this wrapper, so footer positions are recomputed.
	 */
	private static class TripListPagingAdapter extends RecyclerViewHeaderAdapter {

		TripListPagingAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> wrappedAdapter,
							  View footer) {
			super(wrappedAdapter, null, footer);
		}

		void setTrips(Cursor cursor) {
			getAdapter().setTrips(cursor);
			notifyDataSetChanged();
		}

		void setOnTripClickClickListener(TripLocationsPresenter.OnClickListener listener) {
			getAdapter().setOnTripClickClickListener(listener);
			notifyDataSetChanged();
		}

		private TripListAdapter getAdapter() {
			return (TripListAdapter) getWrappedAdapter();
		}
	}
}
