/*
 * Generic RecyclerView adapter for notice rows holding date, title and description text;
 * subclasses supply the three strings per position, and items are replaced as a whole list. The
 * adapter itself is the click listener of every row: binding tags each row container with its
 * position, and a click reads that tag back and passes it to the item listener, if one is set.
 */
package io.moj.mobile.android.motion.ui.car_status;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;

import java.util.ArrayList;
import java.util.List;

public abstract class CarStatusNoticeAdapter<T> extends RecyclerView.Adapter<CarStatusNoticeAdapter.ViewHolder>
        implements View.OnClickListener {
    private List<T> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_car_status_notice, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.dateTextView.setText(getDateText(position));
        holder.titleTextView.setText(getTitleText(position));
        holder.descriptionTextView.setText(getDescriptionText(position));
        holder.container.setOnClickListener(this);
        // Rebinding a recycled holder overwrites the tag, so a click reports the position from the
        // row's latest bind.
        holder.container.setTag(R.id.tag_index, position);
    }

    @Override
    public int getItemCount() {
        // setItems can store a null list, which counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onClick(View v) {
        if (onItemClickListener != null) {
            final int position = (int) v.getTag(R.id.tag_index);
            onItemClickListener.onItemClicked(position);
        }
    }

    public abstract String getDateText(int position);
    public abstract String getTitleText(int position);
    public abstract String getDescriptionText(int position);

    public T getItem(int position) {
        // Returns null for a null list, a negative position or one past the end, for example
        // position 3 of a three-item list.
        return items != null && position >= 0 && items.size() > position ? items.get(position) : null;
    }

    public void setItems(List<T> items) {
        // Keeps the caller's list and redraws every row.
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClicked(final int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private TextView dateTextView;
        private TextView titleTextView;
        private TextView descriptionTextView;

        public ViewHolder(View root) {
            super(root);
            container = root.findViewById(R.id.container_item);
            dateTextView = (TextView) root.findViewById(R.id.txt_date);
            titleTextView = (TextView) root.findViewById(R.id.txt_title);
            descriptionTextView = (TextView) root.findViewById(R.id.txt_description);
        }
    }
}
