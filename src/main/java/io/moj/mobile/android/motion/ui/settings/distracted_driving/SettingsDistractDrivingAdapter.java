/*
 * Lists vehicles in a RecyclerView, each with a switch showing its dnd setting from a map keyed by
 * vehicle id. Binding writes the row position into the switch tag, and onCheckedChanged reads it
 * back to pass the matching vehicle and new state to the listener. Setters swap in new data and
 * redraw the whole list.
 */
package io.moj.mobile.android.motion.ui.settings.distracted_driving;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.SwitchUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SettingsDistractDrivingAdapter extends RecyclerView.Adapter<SettingsDistractDrivingAdapter.ViewHolder> implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = SettingsDistractDrivingAdapter.class.getSimpleName();

    private OnSwitchToggledListener listener;
    /**
     * Empty defaults let counting and binding work before any setter is called.
     */
    private List<Vehicle> vehicles = Collections.emptyList();
    private Map<String, Boolean> dndSettings = Collections.emptyMap();

    @Override
    public SettingsDistractDrivingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.item_setting_switch, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Context context = holder.itemView.getContext();
        final Vehicle vehicle = vehicles.get(position);
        final String id = vehicle.getId();

        holder.titleTextView.setText(VehicleUtils.normalizeVehicleName(context, vehicle));

        // A vehicle missing from the map, or mapped to null, shows as off; with a map of {"a":
        // true}, vehicle "b" is off.
        final boolean enabled = dndSettings.containsKey(id) && dndSettings.get(id) != null && dndSettings.get(id);
        SwitchUtils.setState(holder.switchView, enabled, this);

        // set position as tag on the switch view
        holder.switchView.setTag(R.id.tag_index, position);
    }

    @Override
    public int getItemCount() {
        return vehicles.size();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changes from switches not yet laid out are ignored, as are all changes while no listener
        // is set.
        if (!ViewCompat.isLaidOut(buttonView) || listener == null) {
            return;
        }

        // The tag is the position written in onBindViewHolder.
        final Integer position = (Integer) buttonView.getTag(R.id.tag_index);
        if (position == null) {
            Log.w(TAG, "Could not extract item position from tag");
            return;
        }

        listener.onSwitchToggled(vehicles.get(position), isChecked);
    }

    public void setVehicles(List<Vehicle> vehicles) {
        // A null list becomes an empty list; a non-null list is kept by reference, not copied.
        this.vehicles = vehicles != null ? vehicles : Collections.emptyList();
        notifyDataSetChanged();
    }

    public void setVehicleDndSettings(Map<String, Boolean> dndSettings) {
        // A null map becomes an empty map; a non-null map is kept by reference, so later updates
        // also change the caller's map.
        this.dndSettings = dndSettings != null ? dndSettings : Collections.emptyMap();
        notifyDataSetChanged();
    }

    public void setDndSetting(String id, boolean enabled) {
        // Only ids already in the map are updated; an unknown id is ignored and nothing is
        // redrawn.
        if (dndSettings == null || !dndSettings.containsKey(id)) {
            return;
        }
        dndSettings.put(id, enabled);
        notifyDataSetChanged();
    }

    public Map<String, Boolean> getVehicleDndSettings() {
        // Returns the held map itself, including changes made through setDndSetting.
        return dndSettings;
    }

    public void setOnItemSelectedListener(OnSwitchToggledListener listener) {
        this.listener = listener;
    }

    /**
     * Interface for callbacks related to switch toggled events.
     */
    public interface OnSwitchToggledListener {
        void onSwitchToggled(Vehicle vehicle, boolean isChecked);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView titleTextView;
        private SwitchCompat switchView;

        public ViewHolder(View itemView) {
            super(itemView);

            titleTextView = (TextView) itemView.findViewById(R.id.txt_title);
            switchView = (SwitchCompat) itemView.findViewById(R.id.switch_value);
        }
    }
}
