/*
 * Shows a list of past parking reservations under a single header row. setReservationList copies
 * the reservations and inserts a null at index 0 to stand for the header. getItemViewType and
 * onBindViewHolder both rely on that slot: position 0 gets a header holder, and every other
 * position gets an item holder bound to its reservation. Each item row carries its adapter
 * position as a view tag. The adapter is the click listener for every row, and it uses that tag to
 * find the reservation to pass to the registered OnClickListener.
 */
package io.moj.mobile.android.motion.ui.parking.reservation;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.parking.ParkingReservation;
import io.moj.mobile.android.motion.data.model.parking.Pop;
import io.moj.mobile.android.motion.util.ParkingUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter itself is the View.OnClickListener for every item row, so one listener instance
 * serves all rows and tells them apart by their tag.
 */
class ReservationHistoryFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {

    /**
     * The view type depends only on position, never on the data, so the header is always the first
     * row.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    interface OnClickListener {

        void onReservationClicked(ParkingReservation reservation);
    }

    private String header;
    /**
     * Resolved once from the theme's colorPrimary in the constructor and handed to every header
     * holder created.
     */
    private int headerColor = 0;
    private int headerStringId;
    private Context context;
    /**
     * Before the first setReservationList call this list is empty and the adapter shows nothing,
     * not even the header; afterwards it holds one more entry than the reservations passed in.
     */
    private final List<ParkingReservation> reservationList = new ArrayList<>();
    private OnClickListener onClickListener;

    /**
     * The context is kept both for inflating rows and for formatting the header string later in
     * setReservationList.
     */
    ReservationHistoryFragmentAdapter(Context context, @StringRes int headerStringId) {
        this.context = context;
        this.headerStringId = headerStringId;

        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, references are followed, so typedValue.data ends up
        // holding the final colour value that the header text uses.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        headerColor = typedValue.data;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only two layouts exist: the header layout for type 0 and the item layout for anything
        // else.
        if (viewType == VIEW_TYPE_HEADER) {
            return new HeaderViewHolder(LayoutInflater.from(context).inflate(
                    R.layout.view_parking_reservation_history_header, parent, false), headerColor);
        } else {
            return new ItemViewHolder(LayoutInflater.from(context).inflate(
                    R.layout.view_parking_reservation_history_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The null test matches getItemViewType because setReservationList places the null at
        // index 0, so position 0 gets a HeaderViewHolder and the cast holds.
        ParkingReservation parkingReservation = reservationList.get(position);
        if (parkingReservation == null) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.bindData(header);

        } else {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.bindData(parkingReservation);
            // The stored position counts the header row, so onClick can index reservationList
            // directly with no offset.
            itemHolder.clickableView.setTag(R.id.tag_index, position);
            itemHolder.clickableView.setOnClickListener(this);
        }
    }

    @Override
    public int getItemCount() {
        return reservationList.size();
    }

    @Override
    public void onClick(View v) {
        if (onClickListener != null) {
            // For example, tapping the third item row gives tag 3, and reservationList.get(3) is
            // the third reservation that was passed in, since index 0 is the header.
            int index = (Integer) v.getTag(R.id.tag_index);
            ParkingReservation parkingReservation = reservationList.get(index);
            onClickListener.onReservationClicked(parkingReservation);
        }
    }

    void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    /**
     * The incoming list is copied, not kept, so later changes to the caller's list don't reach the
     * adapter until this method is called again.
     */
    void setReservationList(List<ParkingReservation> reservations) {
        reservationList.clear();
        reservationList.addAll(reservations);

        // a null entry at position 0 stands for the header view
        reservationList.add(0, null);

        // The count comes from the incoming list rather than reservationList, so the header
        // placeholder isn't counted: three reservations give a four-entry list and a header
        // formatted with 3.
        header = context.getString(headerStringId, reservations.size());
        // A full refresh, because both the header text and every row may have changed.
        notifyDataSetChanged();
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        HeaderViewHolder(View itemView, int headerColor) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.txt_title);
            // The colour is applied once when the holder is created; bindData only changes the
            // text.
            textView.setTextColor(headerColor);
        }

        void bindData(String data) {
            textView.setText(data);
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private View clickableView;
        private TextView startDateTextView;
        private TextView durationTextView;
        private TextView nameTextView;
        private TextView addressTextView;

        ItemViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            clickableView = itemView.findViewById(R.id.view_item);
            startDateTextView = (TextView) itemView.findViewById(R.id.txt_start_date);
            durationTextView = (TextView) itemView.findViewById(R.id.txt_duration);
            nameTextView = (TextView) itemView.findViewById(R.id.txt_name);
            addressTextView = (TextView) itemView.findViewById(R.id.txt_address);
        }

        /**
         * A null reservation leaves every view untouched.
         */
        void bindData(ParkingReservation parkingReservation) {
            // The name and address are set only when a Pop is present; otherwise those views are
            // cleared.
            if (parkingReservation != null) {
                // The start date is formatted from the start timestamp, and the duration text is
                // built from the start and end timestamps together.
                startDateTextView.setText(TimeUtils.formatServerTimestampLongAbbrevWeekday(
                        view.getContext(), parkingReservation.getStartTimestamp()));
                durationTextView.setText(ParkingUtils.getParkingDurationString(view.getContext(),
                        parkingReservation.getStartTimestamp(), parkingReservation.getEndTimestamp()));

                Pop parkingPop = parkingReservation.getParkingPop();
                if (parkingPop != null) {
                    nameTextView.setText(parkingPop.getName());
                    addressTextView.setText(parkingPop.getAddress());
                } else {
                    // Clearing is needed because holders are recycled, and a reused row would
                    // otherwise keep the previous reservation's name and address.
                    nameTextView.setText("");
                    addressTextView.setText("");
                }
            }
        }
    }
}
