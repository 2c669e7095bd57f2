/*
 * Backs a list of vehicle rows for choosing a car: vehicles with a location come first, then
 * entries from a separate unconnected list, then vehicles still without a location, then an
 * optional add-car row. setVehicles splits incoming vehicles into the connected and connecting
 * lists and keeps the vehicle-to-mojio map that getView and onClick use for lookups, while
 * setUnconnectedVehicles and setSelectedVehicle supply the rest of the state. getView maps each
 * position to a section and a ViewType, and configureView resets and then styles the recycled row.
 * Each row carries its position as a tag, so onClick can map a tap back to its section and call
 * the matching OnSelectedListener method.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import io.moj.mobile.android.motion.util.ProgressBarUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiVehicleSelectorAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = MultiVehicleSelectorAdapter.class.getSimpleName();

    private Context context;
    /**
     * Filled by setVehicles with the vehicles whose location is known; null until the first
     * non-null setVehicles call, which the count helpers treat as zero.
     */
    private List<DecoratedVehicle> connectedVehicles;
    /**
     * Filled by setVehicles with the vehicles that have no location yet; these rows come after the
     * unconnected entries.
     */
    private List<DecoratedVehicle> connectingVehicles;
    /**
     * Starts empty so the count is zero before setUnconnectedVehicles is called; that setter may
     * still store null, which getUnconnectedVehicleCount also treats as zero.
     */
    private List<UnconnectedVehicle> unconnectedVehicles = Collections.emptyList();
    private OnSelectedListener listener;
    /**
     * When true, getCount adds one extra row, and that row is always the last position.
     */
    private boolean addCarEnabled = false;
    /**
     * Replaced only together with the vehicle lists in setVehicles; used to find a vehicle's mojio
     * or a mojio's vehicle.
     */
    private DecoratedVehicleMojioMap vehicleMojioMap;
    /**
     * Compared by id in configureView to draw the selected row with a filled circle.
     */
    private String selectedVehicleId;

    public MultiVehicleSelectorAdapter(Context context, OnSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Sum of all sections, for example 2 connected, 1 unconnected, 1 connecting and add car
        // enabled gives 5 rows, with add car at position 4.
        return getVehiclesCount() +
                getConnectingVehiclesCount() +
                getUnconnectedVehicleCount() +
                (addCarEnabled ? 1 : 0);
    }

    @Override
    public DecoratedVehicle getItem(int position) {
        // Only connected rows map to an item; positions in the other sections and out-of-range
        // positions return null.
        if (connectedVehicles != null && position >= 0 && position < connectedVehicles.size()) {
            return connectedVehicles.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // Inflates and caches a ViewHolder only for a new row; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.item_car_model_selector, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Sections are tested in row order: connected [0, c), unconnected [c, c+u), connecting
        // [c+u, c+u+g), then add car.
        if (position < getVehiclesCount()) {
            // Handle vehicle
            DecoratedVehicle vehicle = connectedVehicles.get(position);
            configureView(holder, vehicle, null, ViewType.CONNECTED_CAR);
        } else if ((position - getVehiclesCount()) < getUnconnectedVehicleCount()) {
            // Handle unconnected vehicle
            UnconnectedVehicle unconnected = unconnectedVehicles.get(getUnconnectedVehicleItemPosition(position));
            UnconnectedVehicle.UnconnectedStatus status = unconnected.getStatus();
            String mojioId = unconnected.getMojioId();
            // The vehicle may be null when no vehicle has this mojio id; configureView then shows
            // the status message instead of a name.
            DecoratedVehicle vehicle = vehicleMojioMap.getVehicleWithMojioId(mojioId);
            // Only the CONNECTING status shows a spinner; every other status is drawn as a failed
            // connection.
            if (status == UnconnectedVehicle.UnconnectedStatus.CONNECTING) {
                configureView(holder, vehicle, status, ViewType.CONNECTING_CAR);
            } else {
                configureView(holder, vehicle, status, ViewType.CONNECTION_FAILED);
            }
        } else if (position - getVehiclesCount() - getUnconnectedVehicleCount() < getConnectingVehiclesCount()) {
            // Handle vehicle readying for connection
            int itemPosition = getConnectingVehicleItemPosition(position);
            DecoratedVehicle vehicle = connectingVehicles.get(itemPosition);
            Vehicle veh = vehicle == null ? null : vehicle.getVehicle();
            String vehicleId = veh == null ? null : veh.getId();
            // Looks up the device by vehicle id, which is null when the vehicle or its data is
            // null.
            Mojio mojio = vehicleMojioMap.getMojioWithVehicleId(vehicleId);
            if (mojio != null) {
                // The last reported connection state for this device decides the row:
                // WAITING_FOR_GPS means still connecting, and any other state, including null, is
                // shown as failed.
                ConnectionState state = ConnectionService.getLastState(context, mojio.getId());
                final UnconnectedVehicle.UnconnectedStatus stat;
                if (state == ConnectionState.WAITING_FOR_GPS) {
                    stat = UnconnectedVehicle.UnconnectedStatus.CONNECTING;
                } else {
                    stat = UnconnectedVehicle.UnconnectedStatus.FAILED_TO_FIND_GPS;
                }

                if (stat == UnconnectedVehicle.UnconnectedStatus.CONNECTING) {
                    configureView(holder, vehicle, stat, ViewType.CONNECTING_CAR);
                } else {
                    configureView(holder, vehicle, stat, ViewType.CONNECTION_FAILED);
                }
            } else {
                // A vehicle with no matching mojio is always shown as failed to find GPS.
                configureView(holder, vehicle, UnconnectedVehicle.UnconnectedStatus.FAILED_TO_FIND_GPS, ViewType.CONNECTION_FAILED);
            }
        } else if (addCarEnabled) {
            // Handle add car item
            configureView(holder, null, null, ViewType.ADD_CAR);
        }

        // The position stored here is what onClick reads to decide which section was tapped.
        holder.getItemView().setTag(R.id.tag_index, position);
        holder.getItemView().setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // With no listener, taps are ignored.
        if (listener != null) {
            final Integer position = (Integer) v.getTag(R.id.tag_index);
            if (position == null) {
                Log.w(TAG, "Could not extract item position from tag");
            } else {
                // Checked in order: connected row, add-car row (only ever the last position),
                // unconnected row; anything left is treated as a connecting row.
                if (isVehicle(position)) {
                    DecoratedVehicle vehicle = getItem(position);
                    if (vehicle != null && vehicle.getVehicle() != null) {
                        listener.onVehicleSelected(vehicle.getVehicle().getId());
                    }
                } else if (addCarEnabled && position == getCount() - 1) {
                    listener.onAddCarSelected();
                } else if (isUnconnectedVehicle(position)) {
                    int pos = getUnconnectedVehicleItemPosition(position);
                    UnconnectedVehicle vehicle = unconnectedVehicles.get(pos);
                    if (vehicle != null) {
                        listener.onUnconnectedVehicleSelected(vehicle);
                    }
                } else {
                    // A connecting row has no UnconnectedVehicle of its own, so one is built here
                    // from the mojio id and a status derived from the last connection state, just
                    // as getView does.
                    int pos = getConnectingVehicleItemPosition(position);
                    DecoratedVehicle vehicle = connectingVehicles.get(pos);
                    Vehicle veh = vehicle.getVehicle();
                    String vehicleId = veh == null ? null : veh.getId();
                    Mojio mojio = vehicleMojioMap != null && veh != null ? vehicleMojioMap.getMojioWithVehicleId(veh.getId()) : null;
                    String mojioId = mojio == null ? null : mojio.getId();
                    UnconnectedVehicle unconnectedVehicle;
                    // Unlike getView, this lookup passes both the mojio id and the vehicle id, so
                    // it still runs when no mojio was found.
                    ConnectionState state = ConnectionService.getLastState(context, mojioId, vehicleId);
                    final UnconnectedVehicle.UnconnectedStatus status;
                    if (state == ConnectionState.WAITING_FOR_GPS) {
                        status = UnconnectedVehicle.UnconnectedStatus.CONNECTING;
                    } else {
                        status = UnconnectedVehicle.UnconnectedStatus.FAILED_TO_FIND_GPS;
                    }
                    unconnectedVehicle = new UnconnectedVehicle(mojioId, status, true);
                    listener.onUnconnectedVehicleSelected(unconnectedVehicle);
                }
            }
        }
    }

    /**
     * Set the list of available vehicles.
     */
    public void setVehicles(List<DecoratedVehicle> vehicles, DecoratedVehicleMojioMap mojioMap) {
        // A null list is ignored, so the previous lists and map stay in place.
        if (vehicles != null) {
            vehicleMojioMap = mojioMap;
            connectedVehicles = new ArrayList<>();
            connectingVehicles = new ArrayList<>();
            for (DecoratedVehicle vehicle : vehicles) {
                // Null entries and entries without a vehicle are dropped and never get a row.
                if (vehicle != null && vehicle.getVehicle() != null) {
                    final Vehicle veh = vehicle.getVehicle();
                    // Having a location is the only test that separates connected from connecting
                    // vehicles.
                    if (VehicleUtils.hasLocation(veh)) {
                        connectedVehicles.add(vehicle);
                    } else {
                        connectingVehicles.add(vehicle);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Set the list of vehicles that are in a non-connected state.
     */
    public void setUnconnectedVehicles(List<UnconnectedVehicle> unconnectedVehicles) {
        // Replaces the list as given and refreshes; null is allowed and counts as empty.
        this.unconnectedVehicles = unconnectedVehicles;
        notifyDataSetChanged();
    }

    /**
     * Set currently selected vehicle.
     */
    public void setSelectedVehicle(String selectedVehicleId) {
        // Null is ignored, so this method cannot clear an existing selection.
        if (selectedVehicleId != null) {
            this.selectedVehicleId = selectedVehicleId;
            notifyDataSetChanged();
        }
    }

    /**
     * Enable the "Add Car" item at the end of the vehicle list.
     */
    public void enableAddCar() {
        // Does not notify observers; the extra row appears on the next data change or redraw.
        addCarEnabled = true;
    }

    /**
     * Get the number of connected vehicles in the adapter.
     *
     * @return Connected vehicle count.
     */
    private int getVehiclesCount() {
        return connectedVehicles == null ? 0 : connectedVehicles.size();
    }

    /**
     * Get the number of vehicles that are still waiting for GPS.
     *
     * @return The number of connecting vehicles.
     */
    private int getConnectingVehiclesCount() {
        return connectingVehicles == null ? 0 : connectingVehicles.size();
    }

    /**
     * Get the number of unconnected vehicles in the adapter.
     *
     * @return Unconnected vehicle count.
     */
    private int getUnconnectedVehicleCount() {
        return unconnectedVehicles == null ? 0 : unconnectedVehicles.size();
    }

    /**
     * Convert the item's adapter position to an unconnected vehicle list position.
     *
     * @param position The adapter position.
     * @return The index in the unconnected vehicles list.
     */
    private int getUnconnectedVehicleItemPosition(int position) {
        // Unconnected rows follow the connected ones, for example 2 connected vehicles and adapter
        // position 3 give index 1.
        return position - getVehiclesCount();
    }

    /**
     * Convert the item's adapter position to a vehicle list position not yet connected to GPS.
     *
     * @param position The adapter position.
     * @return The index in the waiting for gps vehicles list.
     */
    private int getConnectingVehicleItemPosition(int position) {
        // Connecting rows follow both earlier sections, for example 2 connected, 1 unconnected and
        // position 4 give index 1.
        return position - getVehiclesCount() - getUnconnectedVehicleCount();
    }

    /**
     * Update the state of the view holder to match the given state.
     *
     * @param holder  The created view holder.
     * @param vehicle The vehicle to be displayed in the view holder.
     * @param status  The status of the unconnected vehicle.
     * @param type    The type of view to configure.
     */
    private void configureView(ViewHolder holder, DecoratedVehicle vehicle, UnconnectedVehicle.UnconnectedStatus status, ViewType type) {
        // Recycled rows keep the filters, alpha and visibility set by their earlier type, so all
        // of these are reset before the type is applied.
        holder.getCarModelImageView().clearColorFilter();
        holder.getCarModelImageView().setAlpha(1f);

        holder.getCarModelImageView().setVisibility(View.VISIBLE);
        holder.getParkedStateTextView().setVisibility(View.GONE);
        holder.getProgressBar().setVisibility(View.GONE);
        holder.getFailedToConnectImageView().setVisibility(View.GONE);

        final Vehicle veh = vehicle == null ? null : vehicle.getVehicle();
        // A row counts as selected only when it has a vehicle whose id equals selectedVehicleId.
        boolean isSelected = veh != null && TextUtils.equals(vehicle.getVehicle().getId(), selectedVehicleId);
        boolean isOnline = false;
        boolean isParked = false;

        TypedValue value = new TypedValue();
        // Resolves the theme's body text color attribute to a color resource id, used for every
        // row type except an offline connected car.
        holder.itemView.getContext().getTheme().resolveAttribute(R.attr.bodyTextOneColor, value, true);
        int textColorId = value.resourceId;

        switch (type) {
            case CONNECTED_CAR:
                // A connected car counts as online only if it has a mojio and its VehicleState is
                // not an offline one.
                Mojio mojio = vehicleMojioMap != null && veh != null ? vehicleMojioMap.getMojioWithVehicleId(veh.getId()) : null;
                VehicleState state = VehicleState.fromVehicle(context, veh);
                DecoratedVehicle.Model model = vehicle == null ?
                        DecoratedVehicle.Model.fromString(null) :
                        vehicle.getDecoration().getModel();
                isOnline = !VehicleUtils.isOfflineState(state) && mojio != null;
                // The parked label appears only for an online car in the PARKED state.
                isParked = isOnline && state == VehicleState.PARKED;
                // With no vehicle, the color and model come from fromString(null); otherwise they
                // come from the vehicle's decoration.
                int colorId = vehicle == null ?
                        DecoratedVehicle.Color.fromString(null).getColorId(context) :
                        vehicle.getDecoration().getColor().getColorId(context);

                // Selected rows get a filled circle and others a stroked one, tinted with the
                // vehicle color when online and warm grey when offline.
                holder.getBackgroundView().setImageResource(isSelected ? R.drawable.shape_circle_solid_black : R.drawable.shape_circle_stroke_black);
                holder.getBackgroundView().setColorFilter(ContextCompat.getColor(context, isOnline ? colorId : R.color.warm_grey));

                holder.getCarModelImageView().setImageResource(isOnline ? model.getOnlineIconId() : model.getOfflineIconId());
                holder.getCarNameTextView().setText(VehicleUtils.normalizeVehicleName(context, veh));
                holder.getCarNameTextView().setTextColor(ContextCompat.getColor(context, isOnline ? textColorId : R.color.cool_grey));
                holder.getParkedStateTextView().setVisibility(isParked ? View.VISIBLE : View.GONE);

                break;
            case CONNECTING_CAR:
                // With no vehicle, the row shows the status error message as its name, so status
                // must not be null here.
                String name = veh == null ?
                        context.getString(status.getErrorMessageId()) :
                        VehicleUtils.normalizeVehicleName(context, veh);

                holder.getBackgroundView().setImageResource(R.drawable.shape_circle_stroke_black);
                holder.getBackgroundView().setColorFilter(ContextCompat.getColor(context, R.color.warm_grey));

                // The spinner replaces the car image while connecting.
                holder.getProgressBar().setVisibility(View.VISIBLE);
                holder.getCarModelImageView().setVisibility(View.GONE);

                holder.getCarNameTextView().setText(name);
                holder.getCarNameTextView().setTextColor(ContextCompat.getColor(context, textColorId));

                break;
            case CONNECTION_FAILED:
                String name2 = veh == null ?
                        context.getString(status.getErrorMessageId()) :
                        VehicleUtils.normalizeVehicleName(context, veh);
                // Failed rows always show the default model's online icon together with the
                // failure marker.
                DecoratedVehicle.Model model2 = DecoratedVehicle.Model.fromString(null);
                holder.getBackgroundView().setImageResource(R.drawable.shape_circle_stroke_black);
                holder.getBackgroundView().setColorFilter(ContextCompat.getColor(context, R.color.warm_grey));

                holder.getCarModelImageView().setImageResource(model2.getOnlineIconId());
                holder.getCarNameTextView().setText(name2);
                holder.getCarNameTextView().setTextColor(ContextCompat.getColor(context, textColorId));

                holder.getFailedToConnectImageView().setVisibility(View.VISIBLE);

                break;
            case ADD_CAR:
                TypedValue pTypedValue = new TypedValue();
                // The add-car row is tinted with the theme's primary color; the color filter on
                // the car image is cleared by the reset above when the row is reused.
                context.getTheme().resolveAttribute(R.attr.colorPrimary, pTypedValue, true);
                int primaryColor = ContextCompat.getColor(context, pTypedValue.resourceId);

                holder.getBackgroundView().setImageResource(R.drawable.shape_circle_stroke_dashed_black);
                holder.getBackgroundView().setColorFilter(primaryColor);

                holder.getCarModelImageView().setImageResource(R.drawable.ic_add_black_24dp);
                holder.getCarModelImageView().setColorFilter(primaryColor);

                holder.getCarNameTextView().setText(R.string.settings_cars_add_a_car);
                holder.getCarNameTextView().setTextColor(ContextCompat.getColor(context, textColorId));

                break;
        }
    }

    private boolean isVehicle(int position) {
        return position < getVehiclesCount();
    }

    private boolean isUnconnectedVehicle(int position) {
        return position >= getVehiclesCount() && position < (getVehiclesCount() + getUnconnectedVehicleCount());
    }

    /**
     * Receives taps: a connected vehicle by id, the add-car row, or an unconnected or connecting
     * entry as an UnconnectedVehicle.
     */
    public interface OnSelectedListener {
        void onVehicleSelected(String vehicleId);

        void onAddCarSelected();

        void onUnconnectedVehicleSelected(UnconnectedVehicle vehicle);
    }

    /**
     * Looks up the row's child views once so getView does not search them on every bind.
     */
    private static class ViewHolder {
        private View itemView;
        private ImageView backgroundView;
        private ImageView carModelImageView;
        private TextView parkedStateTextView;
        private TextView carNameTextView;
        private View failedToConnectImageView;
        private ProgressBar progressBar;

        ViewHolder(View itemView) {
            this.itemView = itemView;
            backgroundView = (ImageView) itemView.findViewById(R.id.view_background);
            carModelImageView = (ImageView) itemView.findViewById(R.id.img_car_model);
            parkedStateTextView = (TextView) itemView.findViewById(R.id.txt_parked_indicator);
            carNameTextView = (TextView) itemView.findViewById(R.id.txt_car_name);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            failedToConnectImageView = itemView.findViewById(R.id.img_failed_to_connect);
            // The spinner is tinted warm grey once, when the holder is created.
            ProgressBarUtils.applyTint(progressBar, ContextCompat.getColor(itemView.getContext(), R.color.warm_grey));
        }

        public View getItemView() {
            return itemView;
        }

        ImageView getBackgroundView() {
            return backgroundView;
        }

        ImageView getCarModelImageView() {
            return carModelImageView;
        }

        TextView getParkedStateTextView() {
            return parkedStateTextView;
        }

        TextView getCarNameTextView() {
            return carNameTextView;
        }

        ProgressBar getProgressBar() {
            return progressBar;
        }

        View getFailedToConnectImageView() {
            return failedToConnectImageView;
        }
    }

    private enum ViewType {
        CONNECTING_CAR,
        CONNECTED_CAR,
        CONNECTION_FAILED,
        ADD_CAR
    }
}
