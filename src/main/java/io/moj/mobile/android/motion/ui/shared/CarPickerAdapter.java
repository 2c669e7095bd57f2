/*
 * Shows a list of vehicles, each with a checkbox, and keeps the set of checked vehicle IDs. The
 * owning fragment pushes in the vehicles and the first selection, and later reads the selection
 * back through getSelectedVehicles. Each bound row carries its position and its checkbox as view
 * tags, so a click on the row or on the checkbox toggles that vehicle's ID. An optional listener
 * is told whether any vehicle is selected each time the selection passes between empty and
 * non-empty, and on every bulk change.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CarPickerAdapter extends RecyclerView.Adapter<CarPickerAdapter.ViewHolder> {

    /**
     * The adapter's own copy; setVehicles replaces its contents rather than keeping the caller's
     * list.
     */
    private List<Vehicle> vehicles = new ArrayList<>();
    /**
     * Holds vehicle IDs, not positions, so the selection is left as it is when setVehicles swaps
     * the list.
     */
    private Set<String> selectedVehicles = new HashSet<>();
    private OnCarCheckListener listener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_selector_check, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();

        // onClickItem reads these two tags back from itemView to find the vehicle and the checkbox
        // to update.
        holder.itemView.setTag(R.id.tag_index, position);
        holder.itemView.setTag(R.id.tag_switch, holder.getCheckbox());

        Vehicle vehicle = vehicles.get(position);
        holder.getTitleTextView().setText(VehicleUtils.normalizeVehicleName(context, vehicle));

        // Checked state is always taken from the set, so a recycled row does not keep the previous
        // vehicle's tick.
        holder.getCheckbox().setChecked(selectedVehicles.contains(vehicle.getId()));
    }

    @Override
    public int getItemCount() {
        return vehicles.size();
    }

    /**
     * A null list is ignored and the current rows stay.
     */
    public void setVehicles(List<Vehicle> vehicles) {
        if (vehicles != null) {
            this.vehicles.clear();
            this.vehicles.addAll(vehicles);
            notifyDataSetChanged();
        }
    }

    /**
     * The listener gets true for any non-empty list, e.g. ["a"] gives true and [] gives false; a
     * null list changes nothing and fires no callback.
     */
    void setSelectedVehicles(List<String> vehicles) {
        if (vehicles != null) {
            selectedVehicles.clear();
            selectedVehicles.addAll(vehicles);
            notifyDataSetChanged();
            if (listener != null) {
                listener.onCarChecked(vehicles.size() > 0);
            }
        }
    }

    public void setOnCarCheckListener(OnCarCheckListener listener) {
        this.listener = listener;
    }

    /**
     * Toggles everything at once: an empty selection becomes every listed ID, and any non-empty
     * one is cleared. For example, 1 of 3 selected clears all 3 rather than filling.
     */
    void checkUncheckVehicles() {
        if (selectedVehicles.isEmpty()) {
            fillSelectedVehicles();
        } else {
            clearSelectedVehicle();
        }
        notifyDataSetChanged();
    }

    private void clearSelectedVehicle() {
        selectedVehicles.clear();
        if (listener != null) {
            listener.onCarChecked(false);
        }
    }

    /**
     * With no vehicles listed the set stays empty and the listener is told false.
     */
    private void fillSelectedVehicles() {
        for (Vehicle vehicle : vehicles) {
            selectedVehicles.add(vehicle.getId());
        }
        if (listener != null) {
            listener.onCarChecked(!selectedVehicles.isEmpty());
        }
    }

    /**
     * Returns the live set, not a copy; the fragment copies it before use.
     */
    Set<String> getSelectedVehicles() {
        return selectedVehicles;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CheckBox checkbox;
        private TextView titleTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            // Both the row and the checkbox route to onClick, which always works from itemView,
            // where the tags live.
            itemView.setOnClickListener(this);

            checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
            checkbox.setOnClickListener(this);
            titleTextView = (TextView) itemView.findViewById(R.id.txt_title);
        }

        public CheckBox getCheckbox() {
            return checkbox;
        }

        public TextView getTitleTextView() {
            return titleTextView;
        }

        @Override
        public void onClick(View v) {
            onClickItem(itemView);
        }

        /**
         * The listener fires only on a change between empty and non-empty: removing the last ID
         * reports false, and adding to an empty set reports true (the size is checked before the
         * add). Going from 2 to 1 fires nothing.
         */
        private void onClickItem(View v) {
            Object positionObj = v.getTag(R.id.tag_index);
            if (positionObj != null && positionObj instanceof Integer) {
                int position = (int) positionObj;
                Vehicle vehicle = vehicles.get(position);
                boolean isOn = false;
                if (selectedVehicles.contains(vehicle.getId())) {
                    selectedVehicles.remove(vehicle.getId());
                    if (selectedVehicles.size() == 0 && listener != null) {
                        listener.onCarChecked(false);
                    }
                } else {
                    if (selectedVehicles.size() == 0 && listener != null) {
                        listener.onCarChecked(true);
                    }
                    isOn = true;
                    selectedVehicles.add(vehicle.getId());
                }

                // Sets the checkbox explicitly, since a tap on the row alone would not toggle it,
                // and a direct tap on the box must match the set.
                Object switchObj = v.getTag(R.id.tag_switch);
                if (switchObj != null && switchObj instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) switchObj;
                    checkBox.setChecked(isOn);
                }
            }
        }
    }

    interface OnCarCheckListener {
        void onCarChecked(boolean carSelected);
    }
}
