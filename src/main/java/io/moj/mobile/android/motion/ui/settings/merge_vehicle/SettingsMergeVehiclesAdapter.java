/*
 * Shows vehicles as single-choice radio rows and tracks the selection by vehicle id, not by row
 * position. Each row's radio button carries its position in a tag. When a button is checked, the
 * adapter maps it back to a vehicle, stores that vehicle's id, reports it to the listener and
 * rebinds every row. After the rebind, only the row whose id matches is checked. The list to show
 * comes from setVehicles, and a selection can be preset with setSelectedVehicle.
 */
package io.moj.mobile.android.motion.ui.settings.merge_vehicle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsMergeVehiclesAdapter extends RecyclerView.Adapter<SettingsMergeVehiclesAdapter.ViewHolder>
    implements CompoundButton.OnCheckedChangeListener {

  private static final String TAG = SettingsMergeVehiclesAdapter.class.getSimpleName();

  /**
   * Replaced as a whole by setVehicles, never edited in place here.
   */
  private List<Vehicle> vehicles;
  /**
   * Null means no row is checked, because no vehicle id equals it unless a vehicle's own id is
   * null.
   */
  private String selectedVehicleId;
  private OnItemSelectedListener listener;

  public SettingsMergeVehiclesAdapter() {
    this.vehicles = new ArrayList<>();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_selector_radio, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    final Context context = holder.itemView.getContext();

    holder.itemView.setTag(R.id.tag_index, position);

    final Vehicle vehicle = vehicles.get(position);
    // The listener is detached before setChecked so that binding a recycled row does not fire
    // onCheckedChanged and report a selection the user never made; it is attached again right
    // after.
    holder.radioButton.setOnCheckedChangeListener(null);
    holder.radioButton.setChecked(TextUtils.equals(vehicle.getId(), selectedVehicleId));
    holder.radioButton.setOnCheckedChangeListener(this);
    // onCheckedChanged reads this tag to map the button back to its vehicle.
    holder.radioButton.setTag(R.id.tag_index, position);
    holder.titleTextView.setText(VehicleUtils.normalizeVehicleName(context, vehicle));
  }

  @Override
  public int getItemCount() {
    return vehicles.size();
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    final Integer position = (Integer) buttonView.getTag(R.id.tag_index);
    if (position == null) {
      Log.w(TAG, "Could not extract item position from tag");
      return;
    }

    final Vehicle vehicle = vehicles.get(position);
    // Example: rows A and B with A checked; the user taps B, so selectedVehicleId becomes B's id
    // and the rebind below unchecks A.
    selectedVehicleId = vehicle.getId();

    listener.onItemSelected(selectedVehicleId);

    // Rebinding every row is what clears the previously checked button, since each bind checks
    // only the row whose id matches selectedVehicleId.
    notifyDataSetChanged();
  }

  public List<Vehicle> getVehicles() {
    return vehicles;
  }

  public void setSelectedVehicle(String vehicleId) {
    this.selectedVehicleId = vehicleId;
    notifyDataSetChanged();
  }

  public void setVehicles(List<Vehicle> vehicles) {
    // Null becomes an empty list, so getItemCount returns 0 instead of failing.
    this.vehicles = vehicles == null ? Collections.<Vehicle>emptyList() : vehicles;
    notifyDataSetChanged();
  }

  void setOnItemSelectedListener(OnItemSelectedListener listener) {
    this.listener = listener;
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

    void onItemSelected(String vehicleId);

  }

}
