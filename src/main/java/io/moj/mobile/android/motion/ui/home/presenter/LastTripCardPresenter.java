/*
 * Drives the home screen's last-trip card: a dated title, a locations block and a metrics block,
 * each handled by its own presenter built in the constructor. setTrip and setVehicle store state
 * and both rerun updateCardVisibility, which hides the card, shows it with trip content, or shows
 * a no-trips panel. Taps on the locations or metrics blocks both reach one private method, which
 * passes the trip to a single details listener.
 */
package io.moj.mobile.android.motion.ui.home.presenter;

import android.view.View;
import android.widget.TextView;

import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.model.VehicleState;
import io.moj.mobile.android.motion.ui.trip.TripLocationsPresenter;
import io.moj.mobile.android.motion.ui.trip.TripMetricsPresenter;
import io.moj.mobile.android.motion.ui.trip.TripTitlePresenter;

public class LastTripCardPresenter implements TripLocationsPresenter.OnClickListener, TripMetricsPresenter.OnClickListener {
    /**
     * Starts false, so the card stays hidden until setTrip reports a synced trip.
     */
    private boolean tripSynced = false;

    private OnTripDetailsClickedListener tripDetailsListener;

    private Vehicle vehicle;
    private Trip trip;

    private View root;
    private TripTitlePresenter titlePresenter;
    private TripLocationsPresenter locationsPresenter;
    private TripMetricsPresenter metricsPresenter;
    private View titleView;
    private View contentView;
    private View noContentView;

    public LastTripCardPresenter(View rootView, UnitConversionManager unitConversionManager) {
        this.root = rootView;

        titleView = rootView.findViewById(R.id.view_title);
        titlePresenter = new TripTitlePresenter((TextView) rootView.findViewById(R.id.txt_title),
                R.string.home_last_trip_date_format);

        locationsPresenter = new TripLocationsPresenter(rootView.findViewById(R.id.container_trip_locations));
        locationsPresenter.setOnClickListener(this);

        View metricsContainer = rootView.findViewById(R.id.container_trip_metrics);
        metricsPresenter = new TripMetricsPresenter(metricsContainer, unitConversionManager);
        metricsPresenter.setOnClickListener(this);
        contentView = rootView.findViewById(R.id.container_content);

        noContentView = rootView.findViewById(R.id.container_no_content);
        // The divider under the title is always hidden on this card.
        rootView.findViewById(R.id.view_title_divider).setVisibility(View.GONE);
    }

    @Override
    public void onTripLocationsClicked(Trip trip) {
        onTripDetailsClicked(trip);
    }

    @Override
    public void onTripMetricsClicked(Trip trip) {
        onTripDetailsClicked(trip);
    }

    private void onTripDetailsClicked(Trip trip) {
        if (tripDetailsListener != null) {
            tripDetailsListener.onTripDetailsClicked(trip);
        }
    }

    public void setTrip(Trip trip, boolean tripSynced, boolean hasTripHistory) {
        // trip and tripSynced are stored before updateCardVisibility runs, because that method
        // reads both fields.
        this.trip = trip;
        this.tripSynced = tripSynced;
        updateCardVisibility(hasTripHistory);
        if (trip != null) {
            titlePresenter.setDate(trip.getStartTimestamp());
            locationsPresenter.setTrip(trip);
            metricsPresenter.setTrip(trip);
        } else {
            // With no trip the title gets a no-trips string, but updateCardVisibility has already
            // hidden either the title view or the whole card in that case.
            titlePresenter.setTitle(root.getContext().getString(R.string.home_last_trip_no_trips));
        }
    }

    public void setVehicle(Vehicle vehicle, boolean hasTripHistory) {
        this.vehicle = vehicle;
        updateCardVisibility(hasTripHistory);
    }

    public void setOnTripDetailsClickedListener(OnTripDetailsClickedListener listener) {
        this.tripDetailsListener = listener;
    }

    /**
     * Hides the card while the trip is unsynced, no vehicle is set, the vehicle state is DRIVING
     * or DRIVING_BUT_OFFLINE, the trip is incomplete, or there is no trip but history exists.
     * Otherwise a null trip shows only the no-content panel, and a trip shows the title and
     * content. Example: trip null, synced true, a vehicle in neither driving state and
     * hasTripHistory false gives the no-content panel; the same inputs with hasTripHistory true
     * hide the card.
     */
    public void updateCardVisibility(boolean hasTripHistory) {
        if (!tripSynced ||
                vehicle == null ||
                VehicleState.fromVehicle(root.getContext(), vehicle) == VehicleState.DRIVING ||
                VehicleState.fromVehicle(root.getContext(), vehicle) == VehicleState.DRIVING_BUT_OFFLINE ||
                (trip != null && !trip.getCompleted()) ||
                (trip == null && hasTripHistory)) {
            root.setVisibility(View.GONE);
        } else {
            if (trip == null) {
                contentView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                noContentView.setVisibility(View.VISIBLE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                noContentView.setVisibility(View.GONE);
            }
            root.setVisibility(View.VISIBLE);
        }
    }

    public interface OnTripDetailsClickedListener {
        void onTripDetailsClicked(Trip trip);
    }
}
