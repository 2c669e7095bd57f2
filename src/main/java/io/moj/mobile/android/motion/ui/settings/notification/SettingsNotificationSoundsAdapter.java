/*
 * Lists notification sounds as radio rows and tracks a single selected sound. The list is fixed at
 * construction from NotificationSound.values(), with two sounds left out for TRIP_COMPLETE. The
 * owner sets the selection through setSelectedSound, which only rebinds. User picks come from
 * either a row tap or a radio check; they update selectedSound, report to OnItemSelectedListener
 * and rebind every row so only the matching radio stays checked.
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
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.shared.NotificationSound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsNotificationSoundsAdapter extends RecyclerView.Adapter<SettingsNotificationSoundsAdapter.ViewHolder> implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
    private static final String TAG = SettingsNotificationSoundsAdapter.class.getSimpleName();

    private List<NotificationSound> notificationSounds = new ArrayList<>();
    private OnItemSelectedListener listener;
    private NotificationSound selectedSound;

    /**
     * Keeps the enum's declaration order. For TRIP_COMPLETE, WARNING_BELL and ALARM_PULSE are
     * skipped, so row positions differ from those of other settings.
     */
    SettingsNotificationSoundsAdapter(SettingNotification setting) {
        if (setting == SettingNotification.TRIP_COMPLETE) {
            for (NotificationSound sound : NotificationSound.values()) {
                if (sound != NotificationSound.WARNING_BELL && sound != NotificationSound.ALARM_PULSE) {
                    notificationSounds.add(sound);
                }
            }
        } else {
            Collections.addAll(notificationSounds, NotificationSound.values());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selector_radio, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The row carries its position and the radio carries its sound, both under tag_index, so
        // each click path can recover the sound.
        holder.itemView.setTag(R.id.tag_index, position);
        holder.itemView.setOnClickListener(this);

        NotificationSound sound = notificationSounds.get(position);

        // The listener is detached while the checked state is set, so rebinding a recycled row is
        // not taken as a user pick that would loop through notifyDataSetChanged.
        holder.radioButton.setOnCheckedChangeListener(null);
        holder.radioButton.setChecked(sound == selectedSound);
        holder.radioButton.setOnCheckedChangeListener(this);
        holder.radioButton.setTag(R.id.tag_index, sound);

        holder.titleTextView.setText(sound.getNameResId());
    }

    @Override
    public int getItemCount() {
        return notificationSounds.size();
    }

    // OnCheckedChangeListener
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        NotificationSound sound = (NotificationSound) buttonView.getTag(R.id.tag_index);
        // A missing tag means the radio was never bound; the change is logged and ignored.
        if (sound == null) {
            Log.w(TAG, "Could not extract item position from tag");
            return;
        }

        selectedSound = sound;
        listener.onItemSelected(sound);
        // Rebinding every row unchecks the radio that was checked before.
        notifyDataSetChanged();
    }

    // OnClickListener
    @Override
    public void onClick(View v) {
        Object positionObj = v.getTag(R.id.tag_index);
        if (positionObj == null || !(positionObj instanceof Integer)) {
            return;
        }
        int position = (Integer) positionObj;
        // The bound position stays valid because the list never changes after construction.
        NotificationSound sound = notificationSounds.get(position);

        setSelectedSound(sound);
        listener.onItemSelected(sound);
    }

    /**
     * Used by the presenter to show a stored value; unlike the two click paths, it does not call
     * the listener.
     */
    void setSelectedSound(NotificationSound sound) {
        selectedSound = sound;
        notifyDataSetChanged();
    }

    void setOnItemSelectedListener(OnItemSelectedListener l) {
        listener = l;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private RadioButton radioButton;
        private TextView titleTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            radioButton = (RadioButton) itemView.findViewById(R.id.radio);
            titleTextView = (TextView) itemView.findViewById(R.id.txt_title);
        }
    }

    interface OnItemSelectedListener {
        void onItemSelected(NotificationSound sound);
    }
}
