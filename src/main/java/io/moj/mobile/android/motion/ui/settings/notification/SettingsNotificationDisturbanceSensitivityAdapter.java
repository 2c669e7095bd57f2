/*
 * Shows every DeviceConfiguration.DisturbanceThreshold value as a radio row, one row per enum
 * constant in declaration order, titled through THRESHOLD_NAMES. The chosen value lives in
 * selectedSensitivity. Tapping a row or changing its radio button stores the value, reports it to
 * the listener and rebinds all rows, so only the matching button stays checked. A listener must be
 * set through setOnItemSelectedListener before rows can be tapped, because both handlers call it
 * without a null check.
 */
package io.moj.mobile.android.motion.ui.settings.notification;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.values.DeviceConfiguration;
import io.moj.mobile.android.motion.R;

public class SettingsNotificationDisturbanceSensitivityAdapter extends RecyclerView.Adapter<SettingsNotificationDisturbanceSensitivityAdapter.ViewHolder> implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {


    private static final String TAG = SettingsNotificationDisturbanceSensitivityAdapter.class.getSimpleName();
    /**
     * Looked up with a threshold to get an Integer string resource id, which becomes the row
     * title.
     */
    private static final SettingNotificationDisturbanceSensitivityThreshold THRESHOLD_NAMES = new SettingNotificationDisturbanceSensitivityThreshold();

    interface OnItemSelectedListener {
        void onSensitivityItemSelected(DeviceConfiguration.DisturbanceThreshold sensitivity);
    }

    /**
     * Stays null until setSelectedSensitivity runs or a row is tapped; while it is null, binding
     * leaves each radio button's checked state as it was.
     */
    private DeviceConfiguration.DisturbanceThreshold selectedSensitivity;
    private OnItemSelectedListener listener;

    SettingsNotificationDisturbanceSensitivityAdapter() {}

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selector_radio, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The row carries its adapter position, which onClick turns back into the matching enum
        // constant.
        holder.itemView.setTag(R.id.tag_index, position);
        holder.itemView.setOnClickListener(this);

        // The listener is detached so that the setChecked below does not fire onCheckedChanged,
        // which would report a selection and call notifyDataSetChanged from inside a bind.
        holder.radioButton.setOnCheckedChangeListener(null);
        // With no selection yet, a recycled holder keeps whatever checked state it had before.
        if (selectedSensitivity != null) {
            holder.radioButton.setChecked(DeviceConfiguration.DisturbanceThreshold.values()[position].equals(selectedSensitivity));
        }
        holder.radioButton.setOnCheckedChangeListener(this);
        // The radio button is tagged with the enum constant itself rather than the index;
        // onCheckedChanged casts this tag straight back.
        holder.radioButton.setTag(R.id.tag_index, DeviceConfiguration.DisturbanceThreshold.values()[position]);

        holder.titleTextView.setText(THRESHOLD_NAMES.get(DeviceConfiguration.DisturbanceThreshold.values()[position]).intValue());
    }

    @Override
    public int getItemCount() {
        // One row per threshold constant; for example, an enum with three constants gives three
        // rows.
        return DeviceConfiguration.DisturbanceThreshold.values().length;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        DeviceConfiguration.DisturbanceThreshold sensitivity = (DeviceConfiguration.DisturbanceThreshold) buttonView.getTag(R.id.tag_index);
        // The tag is absent only on a button that has never been bound.
        if (sensitivity == null) {
            Log.w(TAG, "Could not extract item position from tag");
        } else {
            selectedSensitivity = sensitivity;
            listener.onSensitivityItemSelected(sensitivity);
            // The rows are separate radio buttons with no shared group, so a full rebind is what
            // unchecks the previously chosen row.
            notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        Object positionObj = v.getTag(R.id.tag_index);
        // The instanceof test already rejects null, so a view without the tag is ignored.
        if (positionObj != null && positionObj instanceof Integer) {
            int position = (int) positionObj;
            DeviceConfiguration.DisturbanceThreshold sensitivity = DeviceConfiguration.DisturbanceThreshold.values()[position];
            // The selection is stored and the rows are refreshed before the listener hears about
            // it.
            setSelectedSensitivity(sensitivity);
            listener.onSensitivityItemSelected(sensitivity);
        }
    }

    void setSelectedSensitivity(DeviceConfiguration.DisturbanceThreshold sensitivity) {
        selectedSensitivity = sensitivity;
        notifyDataSetChanged();
    }

    void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Caches the radio button and title views of one inflated item_selector_radio row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private RadioButton radioButton;
        private TextView titleTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            radioButton = (RadioButton) itemView.findViewById(R.id.radio);
            titleTextView = (TextView) itemView.findViewById(R.id.txt_title);
        }
    }
}
