/*
 * Feeds vehicles to a spinner, showing each one by its normalized vehicle name. Each view reuses a
 * recycled convertView when one is given and keeps its TextView in a tag holder, so findViewById
 * runs only when a row is first inflated. getVehiclePosition maps a stored vehicle id back to a
 * spinner index, so a saved selection can be restored.
 */
package io.moj.mobile.android.motion.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.VehicleUtils;

public class HomeSpinnerAdapter extends ArrayAdapter<Vehicle> {
    public HomeSpinnerAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Builds the collapsed spinner view from item_home_spinner. The holder stored in the view's
     * tag avoids repeated view lookups.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Vehicle vehicle = getItem(position);

        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_home_spinner, parent, false);

            viewHolder.textView = (TextView) convertView.findViewById(R.id.txt_spinner_item);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.textView.setText(VehicleUtils.normalizeVehicleName(getContext(), vehicle));

        return convertView;
    }

    /**
     * Builds a drop-down row from a separate layout and a separate holder type. A recycled view is
     * cast to DropDownViewHolder, so it must come from this method and not from getView.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final Vehicle vehicle = getItem(position);

        DropDownViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new DropDownViewHolder();

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_home_spinner_drop_down, parent, false);

            viewHolder.textView = (TextView) convertView.findViewById(R.id.txt_spinner_item);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DropDownViewHolder) convertView.getTag();
        }

        viewHolder.textView.setText(VehicleUtils.normalizeVehicleName(getContext(), vehicle));

        return convertView;
    }

    /**
     * Does a linear search for the first vehicle whose id equals vehicleId and returns -1 when
     * none matches. Vehicles with a null id are skipped, so a null vehicleId also gives -1. For
     * example, with ids [a, b, c] and "b", the result is 1.
     */
    public int getVehiclePosition(String vehicleId) {
        int vehiclePosition = -1;

        final int count = getCount();

        for (int i = 0; i < count; i++) {
            final Vehicle vehicle = getItem(i);
            if (vehicle.getId() != null && vehicle.getId().equals(vehicleId)) {
                vehiclePosition = i;
                break;
            }
        }

        return vehiclePosition;
    }

    private static class ViewHolder {
        private TextView textView;
    }

    private static class DropDownViewHolder {
        private TextView textView;
    }
}
