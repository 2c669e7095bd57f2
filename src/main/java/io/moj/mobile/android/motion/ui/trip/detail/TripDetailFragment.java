/*
 * Shows one vehicle trip on three cards (details, driving stats, map), with ids read from the
 * arguments bundle built by newInstance. On first creation it sends a network request for the
 * trip, and the refresh spinner runs until that request ends. The displayed data comes through two
 * chained loaders: the vehicle loader's result starts the trip loader, and the trip loader passes
 * the trip to all three card presenters. While resumed, the Google API client supplies the user's
 * last location to the map card. Tag clicks toggle the business tag through TripTagHelper, and a
 * tagging failure sets isRetryRequestTagging so that the error dialog's retry repeats the toggle
 * instead of a resync.
 */
package io.moj.mobile.android.motion.ui.trip.detail;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.helper.TripTagHelper;
import io.moj.mobile.android.motion.data.loader.DecoratedVehicleLoader;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.data.model.TripTag;
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.map.MapActivity;
import io.moj.mobile.android.motion.ui.shared.MapConfiguration;
import io.moj.mobile.android.motion.ui.shared.MapPresenter;
import io.moj.mobile.android.motion.ui.trip.detail.presenter.DrivingStatsCardPresenter;
import io.moj.mobile.android.motion.ui.trip.detail.presenter.TripDetailsCardPresenter;
import io.moj.mobile.android.motion.ui.trip.detail.presenter.TripMapCardPresenter;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;
import io.moj.mobile.android.motion.util.UnexpectedServerErrorException;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A {@code Fragment} to display details for a Trip that was taken by a Vehicle.
 */
public class TripDetailFragment extends BaseFragment
        implements TripDetailsCardPresenter.OnTripTagClickListener,
        MapPresenter.OnMapClickListener,
        GoogleApiClientHelper.OnGoogleApiClientConnectedListener {
    public static final String TAG = TripDetailFragment.class.getSimpleName();

    private static final String BUNDLE_KEY_VEHICLE_ID = "BUNDLE_KEY_VEHICLE_ID";
    private static final String BUNDLE_KEY_VEHICLE_NAME = "BUNDLE_KEY_VEHICLE_NAME";
    private static final String BUNDLE_KEY_TRIP_ID = "BUNDLE_KEY_TRIP_ID";
    /**
     * Loader ids inside this fragment's LoaderManager; they must differ, or restarting the trip
     * loader would replace the vehicle loader.
     */
    private static final int LOADER_ID_VEHICLE = 0;
    private static final int LOADER_ID_TRIP = 3;

    private TripDetailsCardPresenter detailCardPresenter;
    private DrivingStatsCardPresenter drivingStatsCardPresenter;
    private TripMapCardPresenter mapCardPresenter;
    private TripTagHelper tagHelper;

    private SwipeRefreshLayout swipeRefreshLayout;
    private String vehicleId, tripId, vehicleName;
    /**
     * Chooses what onRetryRequest retries: true repeats the tag toggle, false resyncs the trip. It
     * starts true, is set true again by each tagging failure and is cleared when a retry uses it.
     */
    private boolean isRetryRequestTagging = true;

    /**
     * Get a new instance of this {@code Fragment}.
     *
     * @param vehicleId   The ID of the Vehicle to retrieve a trip from
     * @param tripId      The ID of the trip to retrieve and display details for
     * @param vehicleName The name of the vehicle this trip was taken by
     * @return The new {@code TripDetailFragment} to hold a Trip.
     */
    public static TripDetailFragment newInstance(@NonNull String vehicleId,
                                                 @NonNull String tripId,
                                                 @Nullable String vehicleName) {
        // The ids travel in the arguments bundle, so they are restored when the system recreates
        // the fragment and are read back in onCreate.
        TripDetailFragment fragment = new TripDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_TRIP_ID, tripId);
        bundle.putString(BUNDLE_KEY_VEHICLE_ID, vehicleId);
        bundle.putString(BUNDLE_KEY_VEHICLE_NAME, vehicleName);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            tripId = bundle.getString(BUNDLE_KEY_TRIP_ID);
            vehicleId = bundle.getString(BUNDLE_KEY_VEHICLE_ID);
            vehicleName = bundle.getString(BUNDLE_KEY_VEHICLE_NAME);
        }

        // A fresh helper is built on every onCreate, using the shared client.
        tagHelper = new TripTagHelper(App.getMojioClient());

        // The trip request is sent only on first creation, so recreation does not repeat it.
        if (savedInstanceState == null) {
            syncData();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_trip_details, container, false);

        // Presenters are bound to views from this inflation, so they are rebuilt whenever the view
        // is.
        detailCardPresenter = new TripDetailsCardPresenter(root.findViewById(R.id.card_trip_details));
        detailCardPresenter.setOnTripTagClickListener(this);

        UnitConversionManager unitManager = App.getUnitConversionManager();

        View drivingStatsCardView = root.findViewById(R.id.card_driving_stats);
        drivingStatsCardPresenter = new DrivingStatsCardPresenter(drivingStatsCardView, unitManager);

        // Takes the child fragment manager, so any fragment the map card adds belongs to this
        // fragment.
        mapCardPresenter = new TripMapCardPresenter(
                getChildFragmentManager(),
                (CardView) root.findViewById(R.id.card_map)
        );
        mapCardPresenter.setMapClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
        SwipeRefreshLayoutUtils.setColorScheme(swipeRefreshLayout);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Matches syncData, which also runs only on first creation; GetTripCallback stops the
        // spinner.
        if (savedInstanceState == null) {
            SwipeRefreshLayoutUtils.startRefreshing(swipeRefreshLayout);
        }
        // initLoader reuses a surviving loader after recreation. The trip loader is started only
        // from onVehicleLoaded, so the vehicle always loads before the trip.
        getLoaderManager().initLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();

        mapCardPresenter.onResume();
        // Registered here and removed in onPause, so location callbacks reach the map only while
        // the fragment is resumed.
        App.getGoogleApiClientHelper().addOnConnectedListener(this);

        // Connect to Google Play services
        GoogleApiClient apiClient = App.getGoogleApiClientHelper().getGoogleApiClient();
        // An idle client is told to connect, and its location then arrives through
        // onGoogleApiClientConnected. A client that is connected or still connecting is asked for
        // a location right away.
        if (!apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
        } else {
            updateUserLocation(apiClient);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mapCardPresenter.onPause();
        App.getGoogleApiClientHelper().removeOnConnectedListener(this);
    }

    @Override
    public Screen getScreen() {
        // The cast assumes this fragment is hosted by TripDetailActivity.
        TripDetailActivity activity = (TripDetailActivity) getActivity();

        // Use the notification screen when TripDetailActivity was opened from a notification
        if (activity != null && activity.isNotification()) {
            return Screen.NOTIFICATION_TRIP_ENDED;
        } else {
            return Screen.TRIP_DETAIL;
        }
    }

    @Override
    protected boolean checkInternetOnResume() {
        return true;
    }

    @Override
    public void onTripTagClicked(String tripId, boolean wasTagged) {
        // Cleared by TagTripCallback on both success and failure, but only if the fragment is
        // still resumed then.
        detailCardPresenter.setTaggingInProgress(true);
        Callback<Trip> callback = new TagTripCallback(this);

        // The click toggles the tag: a trip already tagged (wasTagged true) is untagged, and an
        // untagged trip is tagged as business.
        if (wasTagged) {
            tagHelper.untagTrip(vehicleId, tripId, TripTag.BUSINESS, callback, this);
        } else {
            tagHelper.tagTrip(vehicleId, tripId, TripTag.BUSINESS, callback, this);
        }
    }

    @Override
    public void onRetryRequest() {
        // A retry after a tagging failure repeats the toggle using the card's current tag state,
        // then clears the flag so the next retry resyncs the trip instead.
        if (isRetryRequestTagging) {
            isRetryRequestTagging = false;
            onTripTagClicked(this.tripId, detailCardPresenter.isTagActivated());
        } else {
            SwipeRefreshLayoutUtils.startRefreshing(swipeRefreshLayout);
            syncData();
        }
    }

    @Override
    public void onMapClicked() {
        // Copies the card's map configuration with locked set to false, so the full-screen map
        // opened for this trip is not locked.
        MapConfiguration config = mapCardPresenter.getMapConfig()
                .edit()
                .locked(false)
                .build();

        startActivity(MapActivity.newIntent(
                getContext(), vehicleId, vehicleName, tripId,
                config, false, false)
        );
    }

    @Override
    public void onGoogleApiClientConnected(GoogleApiClient apiClient) {
        updateUserLocation(apiClient);
    }

    private void syncData() {
        // The callback only stops the spinner, on success or failure alike. The trip itself is
        // displayed through the loaders, not through this response.
        Callback<Trip> callback = new GetTripCallback(this);
        App.getMojioClient().rest().getVehicleTrip(vehicleId, tripId)
                .enqueue(DataPersistingCallback.wrap(callback));
    }

    /**
     * Public so the static callbacks can switch the spinner. Callers must wait until onCreateView
     * has set swipeRefreshLayout.
     */
    public void setRefreshState(boolean isRefreshing) {
        if (isRefreshing) {
            SwipeRefreshLayoutUtils.startRefreshing(swipeRefreshLayout);
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private LoaderManager.LoaderCallbacks<DecoratedVehicle> vehicleLoaderCallbacks = new LoaderManager.LoaderCallbacks<DecoratedVehicle>() {
        @Override
        public Loader<DecoratedVehicle> onCreateLoader(int id, Bundle args) {
            return new DecoratedVehicleLoader(getContext(), vehicleId);
        }

        @Override
        public void onLoadFinished(Loader<DecoratedVehicle> loader, DecoratedVehicle data) {
            // When a decoration arrived without a vehicle, it is wrapped in a placeholder Vehicle
            // that carries only this fragment's id, so the map card still gets the decoration.
            // Null data, or data that already has a vehicle, passes through unchanged.
            if (data != null && data.getDecoration() != null && data.getVehicle() == null) {
                Vehicle v = new Vehicle();
                v.setId(vehicleId);

                data = new DecoratedVehicle(v, data.getDecoration(), data.isShowOnMap());
            }

            onVehicleLoaded(data);
        }

        @Override
        public void onLoaderReset(Loader<DecoratedVehicle> loader) {

        }
    };

    /**
     * restartLoader, not initLoader, so every vehicle delivery, including one after a data change,
     * reloads the trip.
     */
    private void onVehicleLoaded(DecoratedVehicle decoratedVehicle) {
        mapCardPresenter.setVehicle(decoratedVehicle);

        // Start loading the trip
        getLoaderManager().restartLoader(LOADER_ID_TRIP, null, tripLoaderCallbacks);
    }

    private LoaderManager.LoaderCallbacks<Trip> tripLoaderCallbacks = new LoaderManager.LoaderCallbacks<Trip>() {
        @Override
        public Loader<Trip> onCreateLoader(int id, Bundle args) {
            return new EntityLoader<>(getContext(), Trip.class, tripId);
        }

        @Override
        public void onLoadFinished(Loader<Trip> loader, Trip data) {
            // The trip is stamped with this fragment's vehicle id before the presenters see it. A
            // null trip skips this and still reaches onTripLoaded.
            if (data != null) {
                // Set the vehicle ID on the loaded trip
                data.setVehicleId(vehicleId);
            }
            onTripLoaded(data);
        }

        @Override
        public void onLoaderReset(Loader<Trip> loader) {

        }
    };

    /**
     * All three presenters receive the same trip object, which may be null.
     */
    public void onTripLoaded(Trip trip) {
        mapCardPresenter.setTrip(trip);
        drivingStatsCardPresenter.setTrip(trip);
        detailCardPresenter.setTrip(trip);
    }

    /**
     * Reads the location from the shared helper, not from the passed client. A null location
     * leaves the map card's user location unchanged.
     */
    private void updateUserLocation(GoogleApiClient apiClient) {
        Location lastKnownLocation = App.getGoogleApiClientHelper().getLastUserLocation();
        if (lastKnownLocation != null) {
            mapCardPresenter.setUserLocation(lastKnownLocation);
        }
    }

    /**
     * Holds the fragment weakly, so a pending request does not keep it alive. If the fragment is
     * gone or not resumed when the response arrives, the spinner is left as it is.
     */
    private static class GetTripCallback implements Callback<Trip> {
        private WeakReference<TripDetailFragment> parentRef;

        public GetTripCallback(TripDetailFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<Trip> call, Response<Trip> response) {
            TripDetailFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                parent.setRefreshState(false);
            }
        }

        @Override
        public void onFailure(Call<Trip> call, Throwable t) {
            TripDetailFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                parent.setRefreshState(false);
            }
        }
    }

    /**
     * Handles the server reply to a tag or untag request. It holds the fragment weakly and changes
     * the UI only while the fragment is resumed.
     */
    private static class TagTripCallback implements Callback<Trip> {
        private WeakReference<TripDetailFragment> parentRef;

        TagTripCallback(TripDetailFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<Trip> call, Response<Trip> response) {
            // A non-success HTTP response is turned into an exception and sent to onFailure, so
            // server errors and network errors share one error path.
            if (response.isSuccessful()) {
                TripDetailFragment parent = parentRef.get();
                if (parent != null && parent.isResumed()) {
                    // The new tag state is read from the returned trip, not assumed from the
                    // request, so the card matches the server.
                    boolean tagged = TripTag.BUSINESS.isTagged(response.body());

                    // The toast is skipped while a modal error is showing, so it does not appear
                    // over the dialog.
                    if (!parent.getDialogHelper().isModalErrorShown()) {
                        int toastResId = TripTagHelper.getTripTagToastResId(tagged);
                        Toast.makeText(
                                parent.getContext(),
                                toastResId, Toast.LENGTH_SHORT
                        ).show();
                    }

                    parent.detailCardPresenter.setTaggingInProgress(false);
                    parent.detailCardPresenter.setTagActivated(tagged);
                }
            } else {
                onFailure(call, UnexpectedServerErrorException.fromResponse(response));
            }

        }

        @Override
        public void onFailure(Call<Trip> call, Throwable t) {
            // Logged even if the fragment has gone away.
            Log.e(TAG, "Error trying to tag trip", t);
            TripDetailFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                parent.detailCardPresenter.setTaggingInProgress(false);
                // Arms the retry flag so the dialog's retry repeats the tag toggle. The second
                // argument of showError is true only for a socket timeout.
                parent.isRetryRequestTagging = true;
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }
}
