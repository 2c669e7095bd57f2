/*
 * Lists candidate parking locations nearest-first relative to the old reservation's location. Each
 * row shows name, address, distance in the user's unit and expected price. setOldReservation
 * stores the origin coordinates used by both the sort in setReservationList and each row's
 * distance text, so it must be called first. Each row view is tagged with its position, and the
 * adapter, as the shared click listener, turns a tap back into its ParkingPop for the
 * OnClickListener.
 */
package io.moj.mobile.android.motion.ui.parking.reservation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.model.parking.ParkingPop;
import io.moj.mobile.android.motion.data.model.parking.ParkingReservation;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.LocationUtils;
import io.moj.mobile.android.motion.util.ParkingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ParkingChangeListFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {

    /**
     * setReservationList appends to this list and never clears it, so calling it twice shows every
     * location twice.
     */
    private final List<ParkingPop> parkingList = new ArrayList<>();
    private Context context;

    /**
     * Both coordinates stay 0.0 until setOldReservation runs; a list set earlier would be sorted
     * by distance from that point.
     */
    private double oldParkingReservationLat;
    private double oldParkingReservationLng;

    private OnClickListener onClickListener;

    /**
     * Receives the location the user tapped.
     */
    interface OnClickListener {
        void onParkingClicked(ParkingPop parkingPop);
    }

    ParkingChangeListFragmentAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is a single view type, so every row uses this layout.
        return new ItemViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.view_parking_change_reservation_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ParkingPop parkingPop = getItem(position);
        boolean isLastItemInList = isLastItemInList(position);

        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        // The old coordinates are passed in because the holder is static and cannot read the
        // adapter's fields.
        viewHolder.bindData(parkingPop, isLastItemInList, oldParkingReservationLat, oldParkingReservationLng);

        // Set tag and listener
        viewHolder.view.setTag(R.id.tag_index, position);
        // The tag set just above is rewritten on every bind, so a recycled row always carries its
        // current position for onClick.
        viewHolder.view.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return parkingList.size();
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until a listener has been set.
        if (onClickListener != null) {
            // Reads back the position stored at bind time and maps it to the list entry.
            int position = (int) v.getTag(R.id.tag_index);
            ParkingPop parkingReservation = getItem(position);
            onClickListener.onParkingClicked(parkingReservation);
        }
    }

    void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Appends the given locations, sorts the whole list ascending by distance from the old
     * reservation, then redraws everything. For example, a location 1200 m away compared with one
     * 300 m away gives Double.compare(1200, 300) = 1, so the 300 m one comes first. Each
     * comparison recomputes both distances.
     */
    void setReservationList(List<ParkingPop> parkingPops) {
        parkingList.addAll(parkingPops);
        Collections.sort(parkingList, new Comparator<ParkingPop>() {
            @Override
            public int compare(ParkingPop o1, ParkingPop o2) {

                return Double.compare(LocationUtils.distanceBetween(oldParkingReservationLat, oldParkingReservationLng, o1.getGeolocation().getLatitude(), o1.getGeolocation().getLongitude()),
                        LocationUtils.distanceBetween(oldParkingReservationLat, oldParkingReservationLng, o2.getGeolocation().getLatitude(), o2.getGeolocation().getLongitude()));
            }
        });
        notifyDataSetChanged();
    }

    private ParkingPop getItem(int position) {
        return parkingList.get(position);
    }

    /**
     * With three items only position 2 counts as last; an empty list never binds a row.
     */
    private boolean isLastItemInList(int position) {
        return position == parkingList.size() - 1;
    }

    /**
     * Needs a reservation whose parking pop and geolocation are non-null; only the latitude and
     * longitude are kept.
     */
    protected void setOldReservation(ParkingReservation oldParkingReservation) {
        oldParkingReservationLat = oldParkingReservation.getParkingPop().getGeolocation().getLatitude();
        oldParkingReservationLng = oldParkingReservation.getParkingPop().getGeolocation().getLongitude();
    }

    /**
     * Caches the row's child views once, so binding does not repeat the lookups.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        private View view;
        private TextView nameTextView;
        private TextView addressTextView;
        private TextView distanceTextView;
        private TextView amountTextView;
        private View divider;

        ItemViewHolder(View itemView) {
            super(itemView);
            view = itemView;

            nameTextView = (TextView) itemView.findViewById(R.id.txt_name);
            addressTextView = (TextView) itemView.findViewById(R.id.txt_address);
            distanceTextView = (TextView) itemView.findViewById(R.id.txt_distance);
            amountTextView = (TextView) itemView.findViewById (R.id.txt_amount);
            divider = itemView.findViewById(R.id.view_divider);
        }

        /**
         * A null entry leaves the row's views as they were.
         */
        void bindData(ParkingPop parkingPop, boolean isLastItem, double oldParkingReservationLat, double oldParkingReservationLng) {
            if (parkingPop != null) {
                Context context = view.getContext();

                nameTextView.setText(parkingPop.getName());

                addressTextView.setText(parkingPop.getAddress());

                UnitConversionManager unitManager = App.getUnitConversionManager();
                // The distance is narrowed to float and handed to the METERS converter, which
                // turns it into the user's unit before rounding.
                float distance = (float) LocationUtils.distanceBetween(oldParkingReservationLat, oldParkingReservationLng, parkingPop.getGeolocation().getLatitude(), parkingPop.getGeolocation().getLongitude());
                String convertedDistance = ContentUtils.roundForSignificance(unitManager
                        .getConverter(DistanceUnit.METERS)
                        .convert(distance),
                        4, 1);
                // The label reads miles when the unit manager reports MILES and kilometers for any
                // other unit, lowercased for the formatted string.
                String distanceUnit = context.getString(unitManager.getDistanceUnit() == DistanceUnit.MILES
                        ? R.string.miles : R.string.kilometers).toLowerCase();
                distanceTextView.setText(context.getString(R.string.reservation_change_distance, convertedDistance, distanceUnit));

                // The expected amount is rounded to the nearest whole number before formatting
                // with its currency; for example, 12.5 becomes 13 and 12.4 becomes 12.
                amountTextView.setText(ParkingUtils.getParkingPriceString(
                        context,
                        Math.round(parkingPop
                                .getAvailabilityDetails()
                                .getExpectedAmount()
                                .doubleValue()),
                        parkingPop
                                .getAvailabilityDetails()
                                .getExpectedCurrency()
                ));

                // The last row hides its divider so no line trails the list.
                divider.setVisibility(isLastItem ? View.GONE : View.VISIBLE);
            }
        }
    }
}
