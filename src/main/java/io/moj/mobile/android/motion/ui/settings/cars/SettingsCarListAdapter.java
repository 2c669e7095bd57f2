/*
 * Builds the rows of a RecyclerView listing the user's cars in a fixed order: vehicles that have a
 * location, then unconnected entries, then vehicles still without a location, an optional add-car
 * row, and a footer that is always last. setVehicles splits a DecoratedVehicleMojioMap into the
 * located and unlocated lists, and setUnconnectedVehicles supplies the middle group; each call
 * refreshes the whole list. A position is turned into a list index by subtracting the sizes of the
 * earlier groups. Each bound row stores its position as a view tag, so onClick can map a tap back
 * to its item and to the matching OnItemSelectedListener callback.
 */
package io.moj.mobile.android.motion.ui.settings.cars;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.data.model.DecoratedVehicleMojioMap;
import io.moj.mobile.android.motion.data.model.UnconnectedVehicle;
import io.moj.mobile.android.motion.data.model.VehicleState;
import io.moj.mobile.android.motion.service.connection.ConnectionService;
import io.moj.mobile.android.motion.service.connection.state.ConnectionState;
import io.moj.mobile.android.motion.ui.widget.TintableImageView;
import io.moj.mobile.android.motion.util.ColorUtils;
import io.moj.mobile.android.motion.util.ProgressBarUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter itself is the click listener for every clickable row, so onClick must work out which
 * row was tapped from the view's tag.
 */
public class SettingsCarListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {
    private static final String TAG = SettingsCarListAdapter.class.getSimpleName();

    private static final int VIEW_TYPE_VEHICLE = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    private OnItemSelectedListener listener;
    /**
     * Stays null until setVehicles first receives a non-null map; row binding and onClick use it
     * to find the mojio paired with a vehicle id.
     */
    private DecoratedVehicleMojioMap vehicleMojioMap;
    /**
     * Vehicles for which VehicleUtils.hasLocation is true; they form the first group of rows.
     */
    private List<Vehicle> connectedVehicles = new ArrayList<>();
    /**
     * May be set to null through setUnconnectedVehicles, which is why every count and emptiness
     * check guards against null.
     */
    private List<UnconnectedVehicle> unconnectedVehicles = new ArrayList<>();
    /**
     * Vehicles from the map that have no location yet; they form the third group of rows.
     */
    private List<Vehicle> connectingVehicles = new ArrayList<>();
    /**
     * Used by getItemCount to read the mojio limit resource and by onClick to look up connection
     * state.
     */
    private Context context;

    SettingsCarListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the footer, so the add-car row gets the vehicle type and
        // reuses the vehicle row layout. For example, with five items, position 4 is the footer
        // and positions 0 to 3 are vehicle-type rows.
        return position == getItemCount() - 1 ? VIEW_TYPE_FOOTER : VIEW_TYPE_VEHICLE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == VIEW_TYPE_VEHICLE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_setting_cars_icon_text, parent, false);
            // Footer rows never get this listener, so a tap on the footer position never reaches
            // onClick.
            view.setOnClickListener(this);
            holder = new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_setting_cars_footer, parent, false);
            holder = new FooterViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Context context = viewHolder.itemView.getContext();

        // The branches test cumulative group sizes in row order, so each later branch only runs
        // once the position is past all earlier groups.
        if (position < getConnectedVehiclesCount()) {
            ViewHolder holder = (ViewHolder) viewHolder;
            Vehicle vehicle = connectedVehicles.get(position);
            // A null vehicle gives a null mojio, which the offline test below treats as offline.
            Mojio mojio = vehicle == null? null: vehicleMojioMap.getMojioWithVehicleId(vehicle.getId());
            VehicleState state = VehicleState.fromVehicle(context, vehicle);
            // A vehicle counts as offline either when its state is an offline one or when no mojio
            // is paired with it in the map.
            boolean isOffline = VehicleUtils.isOfflineState(state) || mojio == null;
            // The selected and activated states both track the online flag, so the row's
            // state-based drawables can tell online and offline cars apart.
            holder.itemView.setSelected(!isOffline);
            holder.statusTextView.setText(isOffline?
                    R.string.vehicle_state_offline: R.string.vehicle_state_active);
            holder.statusTextView.setVisibility(View.VISIBLE);
            holder.titleTextView.setText(VehicleUtils.normalizeVehicleName(context, vehicle));
            // A recycled holder may still carry a colour override from an unconnected or
            // connecting row, so the saved default colours are put back first.
            restoreTitleTextColor(holder.titleTextView);
            holder.iconImageView.setImageResource(R.drawable.ic_directions_car_black_24dp);
            holder.iconImageView.setColorFilter(ContextCompat.getColor(context, isOffline?
                    R.color.pinkish_grey: ColorUtils.resolveAttributeToResource(context, R.attr.accentOneColor)));
            holder.iconImageView.setVisibility(View.VISIBLE);
            holder.spinner.setVisibility(View.GONE);
            holder.itemView.setActivated(!isOffline);
            // The position is stored under a keyed tag, which keeps it separate from the untagged
            // slot that the title view uses for its saved colours.
            holder.itemView.setTag(R.id.tag_index, position);
            holder.itemView.setOnClickListener(this);
        } else if (position < getConnectedVehiclesCount() + getUnconnectedVehiclesCount()) {
            ViewHolder holder = (ViewHolder) viewHolder;
            // For example, with two connected vehicles, position 3 maps to index 1 of
            // unconnectedVehicles.
            UnconnectedVehicle vehicle = unconnectedVehicles
                    .get(getUnconnectedVehicleItemPosition(position));
            UnconnectedVehicle.UnconnectedStatus status = vehicle.getStatus();
            int resId = status.getIcon();

            holder.titleTextView.setText(context.getString(vehicle.getStatus() ==
                    UnconnectedVehicle.UnconnectedStatus.CONNECTING?
                    R.string.connecting_vehicle: R.string.vehicle_connection_failed));
            restoreTitleTextColor(holder.titleTextView);
            holder.statusTextView.setVisibility(View.GONE);
            // The colour is set only after the restore, so setTitleTextColor saves the layout's
            // default colours rather than an earlier override.
            setTitleTextColor(holder.titleTextView, ContextCompat.getColor(context, status.getColor()));

            // A status icon id of 0 means the status has no icon, so a spinner is shown in its
            // place.
            if (resId != 0) {
                holder.iconImageView.setImageResource(resId);
                holder.iconImageView.setColorFilter(status.getTint(context));
                holder.iconImageView.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.GONE);
            } else {
                holder.iconImageView.setVisibility(View.GONE);
                holder.spinner.setVisibility(View.VISIBLE);
            }

            holder.itemView.setActivated(true);
            holder.itemView.setTag(R.id.tag_index, position);
            holder.itemView.setOnClickListener(this);
        } else if (position < getConnectedVehiclesCount() +
                getUnconnectedVehiclesCount() + getConnectingVehiclesCount()) {
            ViewHolder holder = (ViewHolder) viewHolder;
            // The index skips both earlier groups; with two connected and one unconnected row,
            // position 3 maps to index 0.
            int connectPosition = getConnectingVehicleItemPosition(position);
            Vehicle connectingVehicle = connectingVehicles.get(connectPosition);
            String vehicleId = connectingVehicle == null? null: connectingVehicle.getId();
            Mojio mojio = vehicleMojioMap.getMojioWithVehicleId(vehicleId);

            if (connectingVehicle != null) {
                // With a paired mojio the last state is looked up by mojio id, otherwise by
                // vehicle id with a null mojio id.
                ConnectionState state = mojio != null? ConnectionService.getLastState(context, mojio.getId()):
                        ConnectionService.getLastState(context, null, vehicleId);
                // Only WAITING_FOR_GPS is shown as connecting; every other state, including null,
                // is shown as a GPS failure.
                UnconnectedVehicle.UnconnectedStatus status = state == ConnectionState.WAITING_FOR_GPS?
                        UnconnectedVehicle.UnconnectedStatus.CONNECTING:
                        UnconnectedVehicle.UnconnectedStatus.FAILED_TO_FIND_GPS;
                int resId = status.getIcon();

                holder.titleTextView
                        .setText(VehicleUtils.normalizeVehicleName(context, connectingVehicle));
                restoreTitleTextColor(holder.titleTextView);
                holder.statusTextView.setVisibility(View.GONE);
                setTitleTextColor(holder.titleTextView, ContextCompat.getColor(context, status.getColor()));

                if (resId != 0) {
                    holder.iconImageView.setImageResource(resId);
                    holder.iconImageView.setColorFilter(status.getTint(context));
                    holder.iconImageView.setVisibility(View.VISIBLE);
                    holder.spinner.setVisibility(View.GONE);
                } else {
                    holder.iconImageView.setVisibility(View.GONE);
                    holder.spinner.setVisibility(View.VISIBLE);
                }

                holder.itemView.setActivated(true);
                holder.itemView.setTag(R.id.tag_index, position);
                holder.itemView.setOnClickListener(this);
            }
        } else if (position != getItemCount() - 1) {
            // This branch is the add-car row; the footer position matches no branch, so nothing is
            // bound to it.
            ViewHolder holder = (ViewHolder) viewHolder;
            holder.iconImageView.setImageResource(R.drawable.ic_add_black_24dp);
            holder.titleTextView.setText(R.string.settings_cars_add_a_car);
            restoreTitleTextColor(holder.titleTextView);
            holder.iconImageView.setSelected(true);
            holder.iconImageView.setVisibility(View.VISIBLE);
            holder.iconImageView.setColorFilter(ContextCompat.getColor(context,
                    ColorUtils.resolveAttributeToResource(context, R.attr.accentOneColor)));
            holder.spinner.setVisibility(View.GONE);
            holder.statusTextView.setVisibility(View.GONE);
            holder.itemView.setActivated(true);
            holder.itemView.setTag(R.id.tag_index, position);
            holder.itemView.setOnClickListener(this);
        }
    }

    @Override
    public int getItemCount() {
        // The add-car row depends on this resource limit, so the count must be recomputed from
        // resources on every call.
        int mojiosToSync = context.getResources().getInteger(R.integer.mojios_to_sync);
        // For example, 2 connected, 1 unconnected and 0 connecting vehicles, with fewer mojios
        // than the limit, give 2 + 1 + 0 + 1 + 1 = 5 rows, the last being the footer.
        return getConnectedVehiclesCount() + getUnconnectedVehiclesCount() +
                getConnectingVehiclesCount() + getAddCarRowCount(mojiosToSync) + 1;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The tag is written during binding, so a view that was never bound has no position
            // and only a warning is logged.
            Integer position = (Integer) v.getTag(R.id.tag_index);

            if (position == null) {
                Log.w(TAG, "Could not extract item position from tag");
            } else if (isVehicle(position)) {
                listener.onVehicleSelected(connectedVehicles.get(position));
            } else if (isUnconnectedVehicle(position)) {
                int vehiclePosition = getUnconnectedVehicleItemPosition(position);
                listener.onUnconnectedVehicleSelected(unconnectedVehicles.get(vehiclePosition));
            } else if (isConnectingVehicle(position)) {
                // The connecting row has no UnconnectedVehicle behind it, so one is built here
                // with the same state-to-status rule used in binding and with the claimed flag set
                // to true.
                int vehiclePosition = getConnectingVehicleItemPosition(position);
                Vehicle vehicle = connectingVehicles.get(vehiclePosition);
                String vehicleId = vehicle == null ? null : vehicle.getId();
                // The map is checked for null here before the lookup; with no map or no vehicle
                // the mojio id passed on is null.
                Mojio mojio = vehicleMojioMap == null || vehicle == null ? null :
                        vehicleMojioMap.getMojioWithVehicleId(vehicle.getId());
                String mojioId = mojio == null ? null : mojio.getId();
                ConnectionState state = ConnectionService.getLastState(context, mojioId, vehicleId);
                UnconnectedVehicle.UnconnectedStatus status = state == ConnectionState.WAITING_FOR_GPS?
                        UnconnectedVehicle.UnconnectedStatus.CONNECTING:
                        UnconnectedVehicle.UnconnectedStatus.FAILED_TO_FIND_GPS;
                UnconnectedVehicle vehicleData = new UnconnectedVehicle(mojioId, status, true);
                listener.onUnconnectedVehicleSelected(vehicleData);
            } else {
                // Any remaining position that reaches here is the add-car row, because footer
                // views have no click listener.
                listener.onAddCarSelected();
            }
        }
    }

    /**
     * Returns the live list, but setVehicles replaces it with a new list object, so a list
     * obtained earlier is not updated afterwards.
     */
    public List<Vehicle> getConnectedVehicles() {
        return connectedVehicles;
    }

    public boolean hasUnconnectedOrConnectingVehicles() {
        return (unconnectedVehicles != null && !unconnectedVehicles.isEmpty()) ||
                (connectingVehicles != null && !connectingVehicles.isEmpty());
    }

    public void setVehicles(DecoratedVehicleMojioMap vehicleMojioMap) {
        // A null map is ignored, and the previous vehicles and map stay in place.
        if (vehicleMojioMap != null) {
            this.vehicleMojioMap = vehicleMojioMap;
            // Fresh lists are built on every call, so vehicles removed from the map disappear
            // instead of piling up.
            connectedVehicles = new ArrayList<>();
            connectingVehicles = new ArrayList<>();

            for (DecoratedVehicle decoratedVehicle : vehicleMojioMap.getVehicles())
                if (decoratedVehicle != null && decoratedVehicle.getVehicle() != null) {
                    Vehicle vehicle = decoratedVehicle.getVehicle();

                    // Having a location decides the group: vehicles with one are listed as
                    // connected, all others as connecting.
                    if (VehicleUtils.hasLocation(vehicle)) {
                        connectedVehicles.add(vehicle);
                    } else {
                        connectingVehicles.add(vehicle);
                    }
                }

            notifyDataSetChanged();
        }
    }

    void setUnconnectedVehicles(List<UnconnectedVehicle> unconnectedVehicles) {
        // The list is stored as given, not copied, and null is allowed because the count helpers
        // treat it as empty.
        this.unconnectedVehicles = unconnectedVehicles;
        notifyDataSetChanged();
    }

    private int getConnectedVehiclesCount() {
        return connectedVehicles == null ? 0 : connectedVehicles.size();
    }

    private int getConnectingVehiclesCount() {
        return connectingVehicles == null ? 0 : connectingVehicles.size();
    }

    private int getUnconnectedVehiclesCount() {
        return unconnectedVehicles == null ? 0 : unconnectedVehicles.size();
    }

    private int getAddCarRowCount(int mojiosToSync) {
        // The add-car row appears only when a map with a non-null mojio list exists and holds
        // fewer mojios than the limit; otherwise it contributes 0.
        return vehicleMojioMap != null && vehicleMojioMap.getMojios() != null &&
                vehicleMojioMap.getMojios().size() < mojiosToSync ? 1 : 0;
    }

    private boolean isVehicle(int position) {
        return position < getConnectedVehiclesCount();
    }

    private boolean isUnconnectedVehicle(int position) {
        return position >= getConnectedVehiclesCount() &&
                getUnconnectedVehicleItemPosition(position) < getUnconnectedVehiclesCount();
    }

    private boolean isConnectingVehicle(int position) {
        // In onClick this is reached only after the first two tests fail, so the position is
        // already past the first two groups and the index bound decides the result.
        return position >= getUnconnectedVehiclesCount() &&
                getConnectingVehicleItemPosition(position) < getConnectingVehiclesCount();
    }

    private int getUnconnectedVehicleItemPosition(int position) {
        return position - getConnectedVehiclesCount();
    }

    private int getConnectingVehicleItemPosition(int position) {
        // For example, with 2 connected and 1 unconnected vehicles, position 4 maps to index 1 of
        // connectingVehicles.
        return position - getConnectedVehiclesCount() - getUnconnectedVehiclesCount();
    }

    /**
     * The default colours are saved in the view's untagged slot only when nothing is saved yet, so
     * repeated overrides keep the first, original colours.
     */
    private static void setTitleTextColor(TextView textView, int textColor) {
        ColorStateList colors = (ColorStateList) textView.getTag();
        // Save default text colors in the text view tag to be restored later
        if (colors == null) {
            textView.setTag(textView.getTextColors());
        }

        textView.setTextColor(textColor);
    }

    /**
     * Puts back the saved colours and clears the tag, so the next override saves fresh defaults;
     * it does nothing if no colours were saved.
     */
    private static void restoreTitleTextColor(TextView textView) {
        ColorStateList colors = (ColorStateList) textView.getTag();

        if (colors != null) {
            textView.setTextColor(colors);
            textView.setTag(null);
        }
    }

    void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TintableImageView iconImageView;
        private TextView titleTextView;
        private TextView statusTextView;
        private ProgressBar spinner;

        public ViewHolder(View itemView) {
            super(itemView);
            iconImageView = (TintableImageView) itemView.findViewById(R.id.img_setting_item_icon);
            titleTextView = (TextView) itemView.findViewById(R.id.txt_title);
            statusTextView = (TextView) itemView.findViewById(R.id.txt_status);
            spinner = (ProgressBar) itemView.findViewById(R.id.img_spinner);
            // The spinner is tinted once when the holder is created, so binding never needs to
            // tint it again.
            ProgressBarUtils.applyTint(spinner, R.color.pinkish_grey);
        }
    }

    /**
     * Implemented by the screen that hosts the list; onClick calls exactly one of these methods
     * per tap that has a position tag.
     */
    interface OnItemSelectedListener {
        void onVehicleSelected(Vehicle vehicle);
        void onUnconnectedVehicleSelected(UnconnectedVehicle data);
        void onAddCarSelected();
    }

    /**
     * Footer rows carry no data and are never bound, so the holder only wraps the inflated view.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

}
