package io.moj.mobile.android.motion.ui.notification;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.stream.ActivityObject;
import io.moj.java.sdk.model.stream.IconType;
import io.moj.java.sdk.model.stream.Image;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.ActivityStreamType;
import io.moj.mobile.android.motion.util.ActivityObjectUtils;
import io.moj.mobile.android.motion.util.ColorUtils;
import io.moj.mobile.android.motion.util.CursorUtils;
import io.moj.mobile.android.motion.util.TimeUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds activity stream rows directly from a cursor. Rows newer than the last-read time are
 * highlighted.
 */
class ActivityStreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private Cursor activityListCursor = null;
    private OnActivityClickedListener listener;
    private Map<String, Vehicle> vehicleMap = new HashMap<>();
    /**
     * Items whose sortTimestamp is after this value count as unread. It starts at construction
     * time, so until setLastReadTimestamp is called only newer items are highlighted.
     */
    private long lastReadTimestamp;


    ActivityStreamAdapter(Context context) {
        lastReadTimestamp = TimeUtils.getCurrentLocalTime(context);
    }

    @Override
    public ActivityStreamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ActivityStreamViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_activity_stream, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ActivityStreamViewHolder vh = (ActivityStreamViewHolder) holder;
        Context context = vh.itemView.getContext();

        // Binding happens only when getItemCount is above 0, so the cursor is non-null here. A
        // closed cursor leaves the recycled row as it was.
        if (!activityListCursor.isClosed()) {
            ActivityObjectExtended activity = CursorUtils.fromCursorActivityObjectExtended(activityListCursor, position);
            if (activity != null) {
                long timestamp = activity.getSortTimestamp();
                // Text is relative to the current local time at second resolution. For example, a
                // timestamp 90 000 ms old gives a one-minute-ago string.
                CharSequence timestampDescription = DateUtils.getRelativeTimeSpanString(timestamp, TimeUtils.getCurrentLocalTime(context), DateUtils.SECOND_IN_MILLIS);

                // 0 is transparent, so read rows clear a highlight left on a recycled view.
                int color = 0;
                if (lastReadTimestamp < timestamp) {
                    color = ContextCompat.getColor(context, R.color.dark_white);
                }
                vh.root.setBackgroundColor(color);


                String title = ActivityObjectUtils.getNameMapString(vh.itemView.getContext(), activity);
                vh.titleTextView.setText(title);
                vh.descriptionTextView.setText(timestampDescription);
                // Stores the adapter position so onClick re-reads the same cursor row.
                vh.itemView.setTag(R.id.tag_index, position);
                vh.itemView.setOnClickListener(this);


                String vehicleId = ActivityObjectUtils.getVehicleId(context, activity);
                Vehicle v = vehicleMap.get(vehicleId);
                // Falls back to the name carried in the activity when its vehicle is not in the
                // loaded list.
                String vehicleName = v == null ? ActivityObjectUtils.getVehicleName(vh.itemView.getContext(), activity) :
                        VehicleUtils.normalizeVehicleName(context, v);

                // The vehicle name is shown only when more than one vehicle is loaded.
                if (vehicleMap.size() > 1) {
                    vh.carNameTextView.setVisibility(View.VISIBLE);
                    vh.carNameTextView.setText(vehicleName);
                } else {
                    vh.carNameTextView.setVisibility(View.GONE);
                }

                ActivityStreamType type = ActivityStreamType.fromActivityObject(vh.itemView.getContext(), activity);
                // Reset on every bind because views are recycled and only some cases below change
                // the image.
                vh.criticalIcon.setImageResource(R.drawable.ic_error_black_24dp);

                if (type != null) {
                    switch (type) {
                        case TRIP_STARTED:
                        case TRIP_ENDED:
                            vh.criticalIcon.setImageResource(type == ActivityStreamType.TRIP_STARTED ? R.drawable.ic_notification_trip_started : R.drawable.ic_notification_trip_completed);
                            vh.criticalIcon.setColorFilter(ColorUtils.resolveAttributeToColor(context, R.attr.accentTwoColor));
                            vh.criticalIcon.setVisibility(View.VISIBLE);

                            int tripActivityResId = type == ActivityStreamType.TRIP_ENDED ? R.string.settings_notifications_formatted_end_trip_title : R.string.settings_notifications_formatted_start_trip_title;
                            String tripDescription = ActivityObjectUtils.getLocationAddress(activity);
                            title = context.getString(type == ActivityStreamType.TRIP_STARTED ? R.string.notification_list_name_trip_started : R.string.notification_list_name_trip_completed);

                            if (tripDescription != null) {
                                // The format string combines the label and the address into one
                                // line.
                                vh.titleTextView.setText(context.getString(tripActivityResId, title, tripDescription));
                            } else {
                                vh.titleTextView.setText(title);
                            }

                            break;
                        case DISTURBANCE_ALERT:
                            int disturbanceActivityResId = R.string.settings_notifications_formatted_disturbance_title;
                            String disturbanceDescription = ActivityObjectUtils.getLocationAddress(activity);
                            title = context.getString(R.string.notification_list_name_disturbance);

                            if (disturbanceDescription != null) {
                                vh.titleTextView.setText(context.getString(disturbanceActivityResId, title, disturbanceDescription));
                            } else {
                                vh.titleTextView.setText(title);
                            }

                            vh.criticalIcon.setVisibility(View.INVISIBLE);
                            break;
                        case ACCIDENT_DETECTED:
                        case TOW_ALERT:
                            if(type == ActivityStreamType.ACCIDENT_DETECTED) {
                                int accidentActivityResId = R.string.settings_notifications_formatted_end_trip_title;
                                String accidentDescription = ActivityObjectUtils.getLocationAddress(activity);
                                vh.titleTextView.setText(context.getString(accidentActivityResId, title, accidentDescription));
                            }

                            vh.criticalIcon.setColorFilter(ContextCompat.getColor(context, R.color.red));
                            vh.criticalIcon.setVisibility(View.VISIBLE);
                            break;
                        case DTC:
                        case LOW_BATTERY:
                            Image image = ActivityObjectUtils.getIcon(activity);
                            // A missing icon or an unknown key falls back to WARNING, which is
                            // tinted squash.
                            IconType iconType = image == null ? null : IconType.fromKey(image.getName());
                            if (iconType == null) {
                                iconType = IconType.WARNING;
                            }

                            switch (iconType) {
                                case ALERT:
                                    vh.criticalIcon.setColorFilter(ContextCompat.getColor(context, R.color.red));
                                    break;
                                case WARNING:
                                default:
                                    vh.criticalIcon.setColorFilter(ContextCompat.getColor(context, R.color.squash));
                                    break;
                            }

                            vh.criticalIcon.setVisibility(View.VISIBLE);
                            break;
                        case CHECK_ENGINE:
                        case RECALL:
                            vh.criticalIcon.setColorFilter(ContextCompat.getColor(context, R.color.squash));
                            vh.criticalIcon.setVisibility(View.VISIBLE);
                            break;
                        default:
                            vh.criticalIcon.setVisibility(View.INVISIBLE);
                            break;
                    }
                } else {
                    vh.criticalIcon.setVisibility(View.INVISIBLE);
                }

            }
        }
    }

    @Override
    public int getItemCount() {
        return activityListCursor == null ? 0 : activityListCursor.getCount();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The index was set in onBindViewHolder. The row is read again from the cursor at
            // click time.
            int index = (int) v.getTag(R.id.tag_index);
            ActivityObjectExtended activity = CursorUtils.fromCursorActivityObjectExtended(activityListCursor, index);


            if (activity != null) {
                listener.onActivityClicked(activity);
            }
        }
    }

    void setActivityListCursor(Cursor cursor) {
        activityListCursor = cursor;
        // The previous cursor is not closed here; closing cursors stays with the caller.
        notifyDataSetChanged();
    }

    public void setVehicles(List<Vehicle> vehicles) {
        // Replaces the whole map, and null clears it. With duplicate ids, the last vehicle wins.
        vehicleMap.clear();
        if (vehicles != null) {
            for (Vehicle loadedVehicle : vehicles) {
                vehicleMap.put(loadedVehicle.getId(), loadedVehicle);
            }
        }

        notifyDataSetChanged();
    }

    void setLastReadTimestamp(long lastReadTimestamp) {
        this.lastReadTimestamp = lastReadTimestamp;
        notifyDataSetChanged();
    }

    void setOnActivityClickedListener(OnActivityClickedListener listener) {
        this.listener = listener;
    }

    interface OnActivityClickedListener {
        /**
         * Receives the ActivityObjectExtended read from the cursor at click time.
         */
        void onActivityClicked(ActivityObject activity);
    }

    private static class ActivityStreamViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private ImageView criticalIcon;
        private TextView titleTextView;
        private TextView carNameTextView;
        private TextView descriptionTextView;


        ActivityStreamViewHolder(View v) {
            super(v);
            root = v.findViewById(R.id.container_item_activity_stream);
            criticalIcon = (ImageView) v.findViewById(R.id.img_critical);
            titleTextView = (TextView) v.findViewById(R.id.txt_activity_title);
            carNameTextView = (TextView) v.findViewById(R.id.txt_car_name);
            descriptionTextView = (TextView) v.findViewById(R.id.txt_activity_description);
        }
    }
}
