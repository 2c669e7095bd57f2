/*
 * Turns two lists that arrive separately, vehicles and Mojio devices, into rows: one row per
 * vehicle whose linked Mojio has a WifiRadio. setVehicles and setMojios each index their input by
 * id and then call invalidate. invalidate rebuilds connectedVehicles from both maps and notifies
 * the RecyclerView, so either list may arrive first. Rows appear only once both maps hold matching
 * entries. Each bound row carries its position as a view tag, so the one shared click handler can
 * find the vehicle and its Mojio and pass both to the listener.
 */
package io.moj.mobile.android.motion.ui.settings.wifi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.WifiRadio;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.MojioUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsWifiListAdapter extends RecyclerView.Adapter<SettingsWifiListAdapter.ViewHolder>
        implements View.OnClickListener {

    private static final String TAG = SettingsWifiListAdapter.class.getSimpleName();
    /**
     * Rows in display order, which follows the iteration order of the mojios map. It is rebuilt on
     * every set call, so positions can change after each update.
     */
    private final List<Vehicle> connectedVehicles = new ArrayList<>();
    /**
     * Keyed by vehicle id; when ids repeat, the last vehicle in the list wins.
     */
    private final Map<String, Vehicle> vehicles = new HashMap<>();
    /**
     * Keyed by Mojio id; when ids repeat, the last Mojio in the list wins.
     */
    private final Map<String, Mojio> mojios = new HashMap<>();
    private OnItemSelectedListener listener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_setting_text, parent, false);
        // The adapter is the click listener for every row, and it recovers the row from the
        // position tag set in onBindViewHolder.
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        // The tag is rewritten on each bind because recycled views move between positions.
        holder.itemView.setTag(R.id.tag_index, position);

        Vehicle vehicle = connectedVehicles.get(position);
        // This lookup always finds a Mojio, because invalidate keeps only vehicles whose mojio id
        // equals a key of this map.
        Mojio mojio = mojios.get(vehicle.getMojioId());

        holder.titleTextView.setText(VehicleUtils.normalizeVehicleName(context, vehicle));
        holder.subtitleTextView.setVisibility(View.VISIBLE);
        holder.subtitleTextView.setText(MojioUtils.isWifiEnabled(mojio)
                ? R.string.settings_wifi_on : R.string.settings_wifi_off);
    }

    @Override
    public int getItemCount() {
        return connectedVehicles.size();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The tag is null only for a view that was never bound; that case is logged and
            // ignored.
            Integer position = (Integer) v.getTag(R.id.tag_index);
            if (position == null) {
                Log.w(TAG, "Could not extract item position from tag");
            } else {
                Vehicle vehicle = connectedVehicles.get(position);
                Mojio mojio = mojios.get(vehicle.getMojioId());
                listener.onItemSelected(vehicle, mojio);
            }
        }
    }

    /**
     * Replaces the vehicles rather than merging them; a null list clears every vehicle and so
     * empties the visible list.
     */
    public void setVehicles(List<Vehicle> vehicles) {
        this.vehicles.clear();
        if (vehicles != null) {
            for (Vehicle vehicle : vehicles) {
                this.vehicles.put(vehicle.getId(), vehicle);
            }
        }
        invalidate();
    }

    public void setMojios(List<Mojio> mojios) {
        this.mojios.clear();
        if (mojios != null) {
            for (Mojio mojio : mojios) {
                this.mojios.put(mojio.getId(), mojio);
            }
        }
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private void invalidate() {
        connectedVehicles.clear();
        // A vehicle is listed only when its Mojio has a WifiRadio, the Mojio's vehicle id
        // resolves, and the vehicle's mojio id points back to this Mojio. For example, if Mojio M1
        // names vehicle V1 but V1 names M2, then V1 is skipped for M1.
        for (Mojio mojio: mojios.values()) {
            WifiRadio wifi = mojio.getWifiRadio();
            if (wifi != null) {
                Vehicle vehicle = vehicles.get(mojio.getVehicleId());
                if (vehicle != null && mojio.getId().equals(vehicle.getMojioId())) {
                    connectedVehicles.add(vehicle);
                }
            }
        }
        // Sends a full refresh, since the list is rebuilt wholesale rather than edited item by
        // item.
        notifyDataSetChanged();
    }

    public interface OnItemSelectedListener {
        void onItemSelected(Vehicle vehicle, Mojio mojio);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView titleTextView, subtitleTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.txt_title);
            subtitleTextView = (TextView) itemView.findViewById(R.id.txt_subtitle);
        }
    }
}
