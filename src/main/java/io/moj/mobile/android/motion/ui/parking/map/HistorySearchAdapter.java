/*
 * Backs a RecyclerView of recent search places that can be collapsed to a short preview or
 * expanded to the full list. The adapter keeps its own copy of the places, which
 * setHistoryAddresses replaces. getItemCount and getItemViewType both read a HistoryState to
 * decide how many rows exist and whether the last row is a "more" row. Place rows report clicks
 * through OnHistoryItemClicked and the more row through OnMoreItemClicked, while setState switches
 * modes and rebinds every row.
 */
package io.moj.mobile.android.motion.ui.parking.map;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

class HistorySearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type 0 is a place row; type 1 is the trailing more row, which appears only while
     * collapsed.
     */
    private static final int HISTORY_ITEM_VIEW_TYPE = 0;
    private static final int HISTORY_MORE_VIEW_TYPE = 1;

    /**
     * Number of places shown while collapsed before the more row takes the next slot.
     */
    private static final int COLLAPSED_MAX_ITEMS_VISIBLE = 2;

    private Context context;
    /**
     * Owned copy of the places; the constructor and setHistoryAddresses clear and refill it
     * instead of keeping the caller's collection.
     */
    private final List<PlaceWrapper> historyAddresses = new ArrayList<>();
    private OnHistoryItemClicked onHistoryItemClickedListener;
    private OnMoreItemClicked onMoreItemClickedListener;
    private HistoryState state;

    enum HistoryState {
        COLLAPSED,
        EXPANDED
    }

    HistorySearchAdapter(Context context, List<PlaceWrapper> historyAddresses) {
        this.context = context;
        this.historyAddresses.clear();
        this.historyAddresses.addAll(historyAddresses);
        // Starts collapsed, so a fresh adapter shows at most two places plus a more row.
        state = HistoryState.COLLAPSED;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An unknown view type leaves holder null; getItemViewType only ever returns the two
        // constants above.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case HISTORY_ITEM_VIEW_TYPE:
                holder = new HistoryPlaceItemViewHolder(LayoutInflater.from(context).inflate(R.layout.view_parking_history_picker_item, parent, false));
                break;
            case HISTORY_MORE_VIEW_TYPE:
                holder = new HistoryMoreItemViewHolder(LayoutInflater.from(context).inflate(R.layout.view_parking_history_picker_more_item, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        // The more row gets a click handler only if a more listener was set before binding.
        if (type == HISTORY_MORE_VIEW_TYPE && onMoreItemClickedListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoreItemClickedListener.onMoreItemClicked(holder.itemView);
                }
            });
        }
        // Place rows are filled only when a history listener is set; the position maps straight to
        // the list index, which stays in range because no place row follows the more row.
        if (historyAddresses.size() > 0) {
            if (type == HISTORY_ITEM_VIEW_TYPE && onHistoryItemClickedListener != null) {
                final PlaceWrapper address = historyAddresses.get(position);
                ((HistoryPlaceItemViewHolder) holder).bindView(address, onHistoryItemClickedListener);
            }
        }

    }

    @Override
    public int getItemCount() {
        // A null or empty list gives zero rows, so neither row type appears.
        if (historyAddresses == null || historyAddresses.size() == 0)
            return 0;
        if (state == HistoryState.COLLAPSED) {
            // Collapsed with more than two places gives two place rows plus one more row, e.g. 5
            // places give 3 rows; with exactly 3 places the count is also 3 and the more row takes
            // the third place's slot.
            if (historyAddresses.size() > COLLAPSED_MAX_ITEMS_VISIBLE) {
                return COLLAPSED_MAX_ITEMS_VISIBLE + 1;
            } else {
                return historyAddresses.size();
            }
        } else {
            return historyAddresses.size();
        }
    }


    @Override
    public int getItemViewType(int position) {
        if (state == HistoryState.COLLAPSED) {
            // The more row is the last position when the collapsed count is exactly three;
            // collapsed lists of one or two places have no more row.
            int i = getItemCount();
            if (i == COLLAPSED_MAX_ITEMS_VISIBLE + 1 && position == i - 1) {
                return HISTORY_MORE_VIEW_TYPE;
            }
        }
        return HISTORY_ITEM_VIEW_TYPE;
    }

    public HistoryState getState() {
        return state;
    }

    /**
     * notifyDataSetChanged is needed because both the row count and the last row's type depend on
     * state.
     */
    public void setState(HistoryState state) {
        this.state = state;
        notifyDataSetChanged();
    }

    private static class HistoryMoreItemViewHolder extends RecyclerView.ViewHolder {

        HistoryMoreItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class HistoryPlaceItemViewHolder extends RecyclerView.ViewHolder {

        private TextView street;
        private TextView city;

        HistoryPlaceItemViewHolder(View itemView) {
            super(itemView);
            street = (TextView) itemView.findViewById(R.id.txt_title);
            city = (TextView) itemView.findViewById(R.id.txt_subtitle);
        }

        /**
         * Fills the street and state lines and sets a click listener for this place; rebinding a
         * reused holder replaces the previous listener.
         */
        void bindView(final PlaceWrapper address, final OnHistoryItemClicked onHistoryItemClicked) {
            street.setText(address.getStreetAddress());
            city.setText(address.getStateAddress());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHistoryItemClicked.onAddressItemClicked(address);
                }
            });
        }
    }

    /**
     * Copies the deque in its iteration order, so its first element becomes the top row.
     */
    void setHistoryAddresses(LinkedBlockingDeque<PlaceWrapper> addresses) {
        historyAddresses.clear();
        historyAddresses.addAll(addresses);
        notifyDataSetChanged();
    }

    interface OnMoreItemClicked {
        void onMoreItemClicked(View v);
    }

    interface OnHistoryItemClicked {
        void onAddressItemClicked(PlaceWrapper address);
    }

    void setOnHistoryItemClickedListener(OnHistoryItemClicked onHistoryItemClickedListener) {
        this.onHistoryItemClickedListener = onHistoryItemClickedListener;
    }

    void setOnMoreItemClickedListener(OnMoreItemClicked onMoreItemClickedListener) {
        this.onMoreItemClickedListener = onMoreItemClickedListener;
    }
}
