/*
 * Base for notification detail screens that show a text card beside a map of one point. Subclasses
 * put coordinates, address text and time into the arguments using the protected keys and read them
 * with the static helpers; onCreate here reads only the vehicle id. onCreateView binds the views,
 * creates the geocoder and map presenter, and onActivityCreated then starts a loader for the
 * vehicle. When that load finishes, setMapPoint places the stored location on the loaded vehicle,
 * or on a newly built Vehicle if none came back. Resume and pause are forwarded to the presenter.
 */
package io.moj.mobile.android.motion.ui.notification.detail;

import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.Battery;
import io.moj.java.sdk.model.values.BooleanState;
import io.moj.java.sdk.model.values.Location;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.loader.DecoratedVehicleLoader;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.task.ReverseGeocoderAsyncTask;
import io.moj.mobile.android.motion.ui.shared.BaseToolbarFragment;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;

import java.lang.ref.WeakReference;

public abstract class BasicMapNotificationDetailFragment extends BaseToolbarFragment {

    private static final String ARG_VEHICLE_ID = "ARG_VEHICLE_ID";

    /**
     * Identifies the vehicle loader within this fragment's LoaderManager; it must differ from any
     * other loader id a subclass registers there.
     */
    private static final int LOADER_ID_VEHICLES_MOJIOS = 0;

    /**
     * Keys shared with subclasses' argument builders, so the static readers below find the same
     * entries.
     */
    protected static final String BUNDLE_KEY_LAT = "BUNDLE_KEY_LAT";
    protected static final String BUNDLE_KEY_LNG = "BUNDLE_KEY_LNG";
    protected static final String BUNDLE_KEY_NAME_MAP_TEXT = "BUNDLE_KEY_NAME_MAP_TEXT";
    protected static final String BUNDLE_KEY_ADDRESS = "BUNDLE_KEY_ADDRESS";
    protected static final String BUNDLE_KEY_TIMESTAMP = "BUNDLE_KEY_TIMESTAMP";

    private SwipeRefreshLayout swipeRefreshLayout;
    private View cardContainer;
    private TextView dateTextView;
    private TextView titleTextView;
    private TextView addressTextView;
    private View addressContainer;
    private TextView bodyTextView;

    protected String vehicleId;
    protected DecoratedVehicle decoratedVehicle;
    /**
     * Must be set by the subclass before the vehicle loader finishes, because onLoadFinished
     * passes it straight to setMapPoint, which reads its latitude and longitude.
     */
    protected LatLng location;
    /**
     * Fallback text that setMapAddress shows when geocoding yields nothing; nothing here assigns
     * it.
     */
    protected String address;
    protected long timestamp;

    /**
     * Stays null when Geocoder.isPresent() is false.
     */
    private Geocoder geocoder;

    protected BasicNotificationMapPresenter mapPresenter;

    public static Bundle newArguments(String vehicleId) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_VEHICLE_ID, vehicleId);
        return bundle;
    }

    /**
     * Returns null unless both keys are present. For example, a bundle with only a latitude gives
     * null rather than a point at longitude 0.
     */
    public static LatLng getLocationFromBundle(Bundle bundle) {
        LatLng point = null;
        if (bundle != null && bundle.containsKey(BUNDLE_KEY_LAT) && bundle.containsKey(BUNDLE_KEY_LNG)) {
            float lat = bundle.getFloat(BUNDLE_KEY_LAT, 0);
            float lng = bundle.getFloat(BUNDLE_KEY_LNG, 0);
            point = new LatLng(lat, lng);
        }
        return point;
    }

    public static String getNameMapFromBundle(Bundle bundle) {
        return bundle == null ? null : bundle.getString(BUNDLE_KEY_NAME_MAP_TEXT);
    }

    public static String getAddressFromBundle(Bundle bundle) {
        return bundle == null ? null : bundle.getString(BUNDLE_KEY_ADDRESS);
    }

    public static long getTimestampFromBundle(Bundle bundle) {
        return bundle == null ? 0 : bundle.getLong(BUNDLE_KEY_TIMESTAMP, 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the arguments were set, normally through newArguments; a fragment with no
        // arguments would fail here.
        this.vehicleId = getArguments().getString(ARG_VEHICLE_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_detail_map_address, container, false);

        initGeocoder();

        this.cardContainer = root.findViewById(R.id.card_title_description);
        View view = root.findViewById(R.id.container_title);
        this.dateTextView = (TextView) view.findViewById(R.id.txt_date);
        this.titleTextView = (TextView) view.findViewById(R.id.txt_title);
        this.addressContainer = root.findViewById(R.id.container_address);
        this.addressTextView = (TextView) root.findViewById(R.id.txt_address);
        this.bodyTextView = (TextView) root.findViewById(R.id.txt_view_detail_body);
        this.swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.layout_refresh);
        SwipeRefreshLayoutUtils.setColorScheme(this.swipeRefreshLayout);

        // Built fresh with each view. The container and mode come from getMapMode, which
        // subclasses may override before this runs.
        mapPresenter = new BasicNotificationMapPresenter(getChildFragmentManager(), root.findViewById(R.id.container_map), getMapMode());

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader with the same id across configuration changes, so
        // onLoadFinished can be delivered again with the cached vehicle and setMapPoint re-run.
        getLoaderManager().initLoader(LOADER_ID_VEHICLES_MOJIOS, null, this.vehiclesMojiosLoaderCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();

        // mapPresenter is created in onCreateView, so these forwards rely on the view having been
        // built before resume.
        mapPresenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        mapPresenter.onPause();
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            SwipeRefreshLayoutUtils.startRefreshing(this.swipeRefreshLayout);
        } else {
            this.swipeRefreshLayout.setRefreshing(false);
        }
    }

    protected void setDateString(String text) {
        this.dateTextView.setText(text);
    }

    protected void setCardTitle(String text) {
        titleTextView.setText(text);
    }

    /**
     * Prefers the given text and falls back to the stored address; the row is hidden only when
     * both are empty. For example, a null geocoder result with address "Main St" shows "Main St".
     */
    protected void setMapAddress(String text) {
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(this.address)) {
            addressContainer.setVisibility(View.GONE);
        } else {
            addressContainer.setVisibility(View.VISIBLE);
            addressTextView.setText(TextUtils.isEmpty(text) ? this.address : text);
        }
    }

    /**
     * Converts the LatLng doubles to the float fields of the SDK Location, losing some precision.
     */
    protected void setMapPoint(LatLng point) {
        Location location = new Location();
        location.setLat((float) point.latitude);
        location.setLng((float) point.longitude);

        // With a loaded vehicle, its location is overwritten by the notification point and its
        // ignition is set off before it goes to the presenter.
        if (this.decoratedVehicle != null && this.decoratedVehicle.getVehicle() != null) {
            this.decoratedVehicle.getVehicle().setLocation(location);
            BooleanState ignitionState = new BooleanState();
            ignitionState.setValue(false);
            this.decoratedVehicle.getVehicle().setIgnitionState(ignitionState);

            mapPresenter.setVehicle(this.decoratedVehicle);
        } else {
            // Without a loaded vehicle, a new Vehicle is built that is marked parked, with a
            // connected battery, so the presenter still has something to place at the point.
            BooleanState parkedState = new BooleanState();
            parkedState.setValue(true);
            Battery battery = new Battery();
            battery.setConnected(true);

            Vehicle vehicle = new Vehicle();
            vehicle.setLocation(location);
            vehicle.setParkedState(parkedState);
            vehicle.setBattery(battery);

            mapPresenter.setVehicle(vehicle);
        }
    }

    /**
     * Default mode; subclasses override this to change how the presenter shows the point.
     */
    protected BasicNotificationMapPresenter.MapMode getMapMode() {
        return BasicNotificationMapPresenter.MapMode.VEHICLE_LOCATION;
    }

    protected void setCardBody(String text) {
        if (TextUtils.isEmpty(text)) {
            this.bodyTextView.setVisibility(View.GONE);
        } else {
            this.bodyTextView.setVisibility(View.VISIBLE);
            this.bodyTextView.setText(text);
        }
    }

    protected Geocoder getGeocoder() {
        return this.geocoder;
    }

    /**
     * Keeps an existing geocoder across view recreation and builds one with the device's
     * configured locale only if the platform reports one is present.
     */
    private void initGeocoder() {
        if (Geocoder.isPresent() && this.geocoder == null) {
            this.geocoder = new Geocoder(getContext(), getContext().getResources().getConfiguration().locale);
        }
    }

    /**
     * Kept as a field so the fragment itself does not need to implement the callback interface.
     */
    private LoaderManager.LoaderCallbacks<DecoratedVehicle> vehiclesMojiosLoaderCallbacks = new LoaderManager.LoaderCallbacks<DecoratedVehicle>() {
        @Override
        public Loader<DecoratedVehicle> onCreateLoader(int id, Bundle args) {
            return new DecoratedVehicleLoader(getContext(), vehicleId);
        }

        @Override
        public void onLoadFinished(Loader<DecoratedVehicle> loader, DecoratedVehicle data) {
            // data may be null; setMapPoint then takes its else branch and builds its own vehicle.
            BasicMapNotificationDetailFragment.this.decoratedVehicle = data;
            setMapPoint(location);
        }

        @Override
        public void onLoaderReset(Loader<DecoratedVehicle> loader) {
            // No-op
        }
    };

    /**
     * Static, so it holds no implicit reference to the fragment. The weak reference lets the
     * fragment be collected while geocoding is still running.
     */
    static class LocationReverseGeocoderAsyncTask extends ReverseGeocoderAsyncTask {
        private WeakReference<BasicMapNotificationDetailFragment> parentRef;

        public LocationReverseGeocoderAsyncTask(Geocoder geocoder, LatLng location, BasicMapNotificationDetailFragment parent) {
            super(geocoder, location);
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        protected void onPostExecute(String address) {
            BasicMapNotificationDetailFragment parent = parentRef.get();
            // Null when the fragment was collected before geocoding finished; the result is then
            // discarded.
            if (parent != null) {
                parent.setMapAddress(address);
            }
        }
    }

}
