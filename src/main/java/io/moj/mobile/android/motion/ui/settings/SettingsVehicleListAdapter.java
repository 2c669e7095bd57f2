/*
 * RecyclerView adapter that shows one text row per vehicle and reports the tapped row's Vehicle to
 * a single listener. At bind time, each row's position is stored as a view tag. The adapter itself
 * is the click listener for every row and reads that tag back to find which vehicle was tapped.
 */
package io.moj.mobile.android.motion.ui.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsVehicleListAdapter extends RecyclerView.Adapter<SettingsVehicleListAdapter.ViewHolder> implements View.OnClickListener {

    private static final String TAG = SettingsVehicleListAdapter.class.getSimpleName();

    private List<Vehicle> vehicles = new ArrayList<>();
    private OnItemSelectedListener listener;

    public interface OnItemSelectedListener {
        void onItemSelected(Vehicle vehicle);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting_text, parent, false);
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        // The tag is rewritten on every bind because recycled views move between positions, and
        // onClick relies on this tag being current.
        holder.itemView.setTag(R.id.tag_index, position);
        Vehicle vehicle = vehicles.get(position);
        holder.titleTextView.setText(VehicleUtils.normalizeVehicleName(context, vehicle));
    }

    @Override
    public int getItemCount() {
        return vehicles.size();
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks are ignored.
        if (listener != null) {
            Integer position = (Integer) v.getTag(R.id.tag_index);
            // A row clicked before it has ever been bound has no tag, so it is logged and skipped.
            if (position == null) {
                Log.w(TAG, "Could not extract item position from tag");
            } else {
                listener.onItemSelected(vehicles.get(position));
            }
        }
    }

    public void setVehicles(List<Vehicle> vehicles) {
        // A null argument becomes an empty list, and a non-null list is kept as given rather than
        // copied. notifyDataSetChanged then rebinds all rows, so their position tags match the new
        // list.
        this.vehicles = (vehicles == null) ? Collections.<Vehicle> emptyList() : vehicles;
        notifyDataSetChanged();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView titleTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.txt_title);
        }
    }
}
