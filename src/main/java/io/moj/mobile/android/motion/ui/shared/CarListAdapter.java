/*
 * Lists vehicles as rows, each showing the vehicle name over a circle coloured by its decoration.
 * The data comes from a DecoratedVehicleMojioMap set through setVehicles, which refreshes the
 * list. getView draws a row as offline when the vehicle's state is offline or when no Mojio is
 * found for the vehicle's id. Row clicks come to this adapter, which maps the clicked view back to
 * its position and hands that vehicle to the selection listener.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.content.Context;
import android.support.v4.content.ContextCompat;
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
import io.moj.mobile.android.motion.data.model.VehicleState;
import io.moj.mobile.android.motion.util.ProgressBarUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.util.List;

public class CarListAdapter extends BaseAdapter implements View.OnClickListener {

    private static final String TAG = CarListAdapter.class.getSimpleName();

    /**
     * Null until setVehicles is called; until then getCount returns 0, so no rows are requested.
     */
    private DecoratedVehicleMojioMap vehicleMojioMap;
    private OnItemSelectedListener listener;

    @Override
    public DecoratedVehicle getItem(int i) {
        // Positions index straight into the map's vehicle list, in the order that list holds.
        return vehicleMojioMap.getVehicles().get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {


        Context context = parent.getContext();

        ViewHolder holder;

        // Rows are recycled: a new view is inflated and its ViewHolder is stored in the tag, while
        // a recycled view reuses the stored holder.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.item_car_model_selector, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        DecoratedVehicle decoratedVehicle = getItem(position);
        Vehicle vehicle = decoratedVehicle.getVehicle();
        // The Mojio is looked up by vehicle id; with no map or no vehicle it stays null, which
        // marks the row offline.
        final Mojio mojio = vehicleMojioMap == null || vehicle == null ? null : vehicleMojioMap.getMojioWithVehicleId(vehicle.getId());
        VehicleState vehicleState = VehicleState.fromVehicle(context, vehicle);

        boolean isOffline = VehicleUtils.isOfflineState(vehicleState) || mojio == null;

        int colorCompat = decoratedVehicle.getDecoration().getColor().getColorId(context);

        // Every visual state is set on each bind, because a recycled view still carries the
        // previous row's image, colour filter and visibility.
        holder.getBackgroundView().setImageResource(R.drawable.shape_circle_stroke_black);
        // Offline rows get a warm_grey circle, the offline model icon and cool_grey text; online
        // rows get the decoration colour, the online icon and greyish_brown text.
        holder.getBackgroundView().setColorFilter(ContextCompat.getColor(context, isOffline ? R.color.warm_grey : colorCompat));

        DecoratedVehicle.Model model = decoratedVehicle.getDecoration().getModel();
        holder.getCarModelImageView().setImageResource(isOffline ? model.getOfflineIconId() : model.getOnlineIconId());
        holder.getCarModelImageView().setVisibility(View.VISIBLE);
        holder.getCarModelImageView().setColorFilter(null);
        holder.getCarNameTextView().setText(VehicleUtils.normalizeVehicleName(context, vehicle));
        holder.getCarNameTextView().setTextColor(ContextCompat.getColor(context, isOffline ? R.color.cool_grey : R.color.greyish_brown));

        holder.getProgressBar().setVisibility(View.GONE);
        holder.getFailedToConnectImageView().setVisibility(View.GONE);

        // The position is stored on the row view so that this one shared click listener can tell
        // which vehicle was tapped.
        holder.getItemView().setTag(R.id.tag_index, position);
        holder.getItemView().setOnClickListener(this);

        return view;
    }

    @Override
    public int getCount() {
        // Returns zero when no map or no vehicle list is set.
        return vehicleMojioMap == null || vehicleMojioMap.getVehicles() == null ? 0 : vehicleMojioMap.getVehicles().size();
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            Integer index = (Integer) view.getTag(R.id.tag_index);

            // A view without the position tag is logged and ignored.
            if (index == null) {
                Log.w(TAG, "Could not extract item position from tag");
                return;
            }

            // The vehicle is looked up in the current list at click time, so it reflects the data
            // last given to setVehicles.
            listener.onVehicleSelected(vehicleMojioMap.getVehicles().get(index));
        }
    }

    public List<DecoratedVehicle> getVehicles() {
        return vehicleMojioMap.getVehicles();
    }

    public void setVehicles(DecoratedVehicleMojioMap vehicles) {
        this.vehicleMojioMap = vehicles;
        // Makes the list ask for the count and the rows again.
        notifyDataSetChanged();
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnItemSelectedListener {
        void onVehicleSelected(DecoratedVehicle vehicle);
    }

    private static class ViewHolder {
        private ImageView backgroundView;
        private ImageView carModelImageView;
        private TextView carNameTextView;
        private ProgressBar progressBar;
        private View failedToConnectImageView;
        private View itemView;

        ViewHolder(View view) {
            itemView = view;
            backgroundView = (ImageView) view.findViewById(R.id.view_background);
            carModelImageView = (ImageView) view.findViewById(R.id.img_car_model);
            carNameTextView = (TextView) view.findViewById(R.id.txt_car_name);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            failedToConnectImageView = view.findViewById(R.id.img_failed_to_connect);

            // The progress bar tint is applied once, when the holder is built, not on each bind.
            ProgressBarUtils.applyTint(progressBar, ContextCompat.getColor(view.getContext(), R.color.warm_grey));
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
}
