/*
 * Shows candidate parking locations that can replace an existing reservation.
 * newIntentForParkingChangeList packs the candidates and the old reservation into Parcels-wrapped
 * arguments, and onCreateView unwraps them into the adapter. The old reservation is set before the
 * list because the adapter sorts by distance from it. A tap comes back through onParkingClicked
 * and opens the detail screen for a result. An OK result then finishes the host activity with OK,
 * so the change reaches whoever opened this list.
 */
package io.moj.mobile.android.motion.ui.parking.reservation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.model.parking.ParkingPop;
import io.moj.mobile.android.motion.data.model.parking.ParkingReservation;
import io.moj.mobile.android.motion.ui.parking.details.ParkingDetailActivity;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class ParkingChangeListFragment extends BaseParkingReservationFragment implements
        ParkingChangeListFragmentAdapter.OnClickListener {

    // Request codes
    private static final int REQUEST_CODE_RESERVATION_CHANGED = 5;
    /**
     * Both request codes get the same handling in onActivityResult.
     */
    private static final int REQUEST_CODE_RESERVATION_EXTENDED = 6;

    // Bundle keys
    private static final String BUNDLE_PARKING_POPS = "BUNDLE_PARKING_POPS";
    private static final String BUNDLE_OLD_PARKING_RESERVATION = "BUNDLE_OLD_PARKING_RESERVATION";

    /**
     * Filled from the fragment arguments in onCreateView and handed to the adapter.
     */
    ArrayList<ParkingPop> parkingPops;
    /**
     * Serves as the distance origin for the list and is forwarded to the detail screen so it knows
     * which reservation is being replaced.
     */
    private ParkingReservation oldParkingReservation;

    /**
     * Parcels wraps both values so they can travel as Bundle parcelables. The fragment class name
     * and the bundle then go to ParkingReservationActivity.newIntent, which builds the launching
     * Intent.
     */
    public static Intent newIntentForParkingChangeList(Context context, List<ParkingPop> parkingPops,
                                                       ParkingReservation oldParkingReservation) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_PARKING_POPS, Parcels.wrap(parkingPops));
        bundle.putParcelable(BUNDLE_OLD_PARKING_RESERVATION, Parcels.wrap(oldParkingReservation));

        String fragmentName = ParkingChangeListFragment.class.getName();
        return ParkingReservationActivity.newIntent(context, fragmentName, bundle);
    }

    public static Bundle newArguments() {
        return new Bundle();
    }

    /**
     * Uses an empty argument bundle; the candidate list and old reservation are only put into
     * arguments by newIntentForParkingChangeList.
     */
    public static ParkingChangeListFragment newInstance() {
        Bundle bundle = newArguments();

        ParkingChangeListFragment f = new ParkingChangeListFragment();
        f.setArguments(bundle);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_parking_reservation_list, container, false);

        // Makes the change-parking info section of the list layout visible for this screen.
        root.findViewById(R.id.container_change_parking_info).setVisibility(View.VISIBLE);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(
                R.id.refresh_layout);
        // Only the colour scheme is applied here; no refresh listener is attached.
        SwipeRefreshLayoutUtils.setColorScheme(swipeRefreshLayout);

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.upcomingRecycler);

        ParkingChangeListFragmentAdapter adapter = new ParkingChangeListFragmentAdapter(getContext());
        adapter.setOnClickListener(this);

        //extract args from bundle
        Bundle bundle = this.getArguments();
        parkingPops = Parcels.unwrap(bundle.getParcelable(BUNDLE_PARKING_POPS));
        oldParkingReservation = Parcels.unwrap(bundle.getParcelable(BUNDLE_OLD_PARKING_RESERVATION));
        // Must come before setReservationList, because the sort inside it measures distance from
        // the coordinates stored by this call.
        adapter.setOldReservation(oldParkingReservation);
        adapter.setReservationList(parkingPops);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title is set here because the activity is attached by now; the null check covers
        // hosts that are not a ParkingReservationActivity.
        ParkingReservationActivity parent = getParkingReservationActivity();
        if (parent != null) {
            parent.setScreenTitle(R.string.parking_list_select_new_location_title);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_RESERVATION_CHANGED:
            case REQUEST_CODE_RESERVATION_EXTENDED:
                // Only an OK result finishes the host, with an empty OK intent; a cancelled detail
                // screen leaves the user on this list to pick again.
                if (resultCode == Activity.RESULT_OK) {
                    // Pass result back to the host activity
                    Intent intent = new Intent();
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Screen getScreen() {
        return null;
    }

    @Override
    public void onParkingClicked(ParkingPop parkingPop) {
        onParkingSelected(parkingPop);
    }

    /**
     * The chosen location and the old reservation go to the detail screen; its result returns to
     * onActivityResult under REQUEST_CODE_RESERVATION_CHANGED.
     */
    public void onParkingSelected(ParkingPop parkingPop) {
        startActivityForResult(
                ParkingDetailActivity.newIntentForPaymentScreen(getContext(), parkingPop, oldParkingReservation, false),
                REQUEST_CODE_RESERVATION_CHANGED);
    }
}
