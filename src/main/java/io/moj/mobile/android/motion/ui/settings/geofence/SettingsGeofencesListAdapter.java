/*
 * Binds the geofence list to rows showing each geofence's name, the vehicles it applies to and a
 * state icon, and forwards taps to a listener. onBindViewHolder stores the row index as a tag on
 * each item view, and onClick reads it back to find the geofence. The selection list belongs to
 * the listener and is passed in by reference. The adapter only reads it and redraws when
 * setupSelectedGeofences is called.
 */
package io.moj.mobile.android.motion.ui.settings.geofence;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.java.sdk.model.Geofence;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.util.ArrayList;
import java.util.List;

class SettingsGeofencesListAdapter extends RecyclerView.Adapter<SettingsGeofencesListAdapter.ViewHolder> implements View.OnClickListener {
	private List<Geofence> groupList = new ArrayList<>();
	private List<Vehicle> vehicleList = new ArrayList<>();
	private List<String> listOfSelectedGeofence = null;
	private OnGeofenceClickedListener listener;
	private int primaryColorResourceId;
	/**
	 * Holds the most recently inflated row. onBindViewHolder uses it only to read resources for
	 * the default name.
	 */
	private View root;

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		root = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_geofences_icon_text, parent, false);
		root.findViewById(R.id.container_geofence).setOnClickListener(this);
		root.findViewById(R.id.img_icon).setOnClickListener(this);

		TypedValue outValue = new TypedValue();
		parent.getContext().getTheme().resolveAttribute(R.attr.colorPrimary, outValue, true);
		// Resource id of the theme's primary color, resolved each time a row is created and used
		// to tint enabled geofences.
		primaryColorResourceId = outValue.resourceId;
		ViewHolder viewHolder = new ViewHolder(root);

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		if (groupList != null && vehicleList != null) {
			Context context = holder.itemView.getContext();
			holder.itemView.setTag(R.id.tag_index, position);
			Geofence geofence = groupList.get(position);

			// An empty name is replaced on the model object itself, so the default name stays in
			// groupList.
			if (TextUtils.isEmpty(geofence.getName())) {
				geofence.setName(root.getResources().getString(R.string.settings_geofences_default_name));
			}

			holder.titleTextView.setText(geofence.getName());

			// Vehicle names are hidden when there are fewer than two vehicles, so a single-vehicle
			// account shows titles only.
			holder.subtitleTextView.setVisibility(vehicleList.size() < 2 ? View.GONE : View.VISIBLE);
			holder.subtitleTextView.setText(VehicleUtils.getFormattedVehicleNameString(context, geofence.getVehicleIds(), vehicleList));

			// Selection takes precedence over the notification state, so a selected geofence shows
			// the red checkmark whatever its setting.
			if (listOfSelectedGeofence != null && listOfSelectedGeofence.contains(geofence.getId())) {
				holder.imageView.setImageResource(R.drawable.ic_connecting_checkmark);
				holder.imageView.setColorFilter(ContextCompat.getColor(context, R.color.red));
			} else if (geofence.getNotificationSetting() != Geofence.State.NEVER) {
				holder.imageView.setImageResource(R.drawable.ic_geofence_enabled_24dp);
				holder.imageView.setColorFilter(ContextCompat.getColor(context, primaryColorResourceId));
			} else {
				holder.imageView.setImageResource(R.drawable.ic_geofence_disabled_24dp);
				holder.imageView.setColorFilter(ContextCompat.getColor(context, R.color.cool_grey));
			}
		}
	}

	@Override
	public int getItemCount() {
		return groupList.size();
	}

	@Override
	public void onClick(View v) {
		// The tag is read from the clicked view's parent, which has to be the item view that
		// onBindViewHolder tagged.
		int n = (Integer) ((View) v.getParent()).getTag(R.id.tag_index);
		String geoId = groupList.get(n).getId();

		switch (v.getId()) {
			case R.id.img_icon:
				// The listener toggles the id and returns the whole selection, which is stored
				// here and redrawn.
				setupSelectedGeofences(listener.onDeleteSelected(geoId));
				break;
			case R.id.container_geofence:
				listener.onGeofenceClicked(geoId);
				break;
		}
	}

	public void setOnItemSelectedListener(OnGeofenceClickedListener listener) {
		this.listener = listener;
	}

	void populateVehicleList(List<Vehicle> data) {
		vehicleList = data;
		notifyDataSetChanged();
	}

	void populateGeofenceList(List<Geofence> data) {
		// Keeps the caller's list by reference rather than copying it.
		groupList = data;
		notifyDataSetChanged();
	}

	void setupSelectedGeofences(List<String> listOfSelectedGeofence) {
		this.listOfSelectedGeofence = listOfSelectedGeofence;
		notifyDataSetChanged();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		private ImageView imageView;
		private TextView titleTextView;
		private TextView subtitleTextView;

		public ViewHolder(View itemView) {
			super(itemView);

			imageView = (ImageView) itemView.findViewById(R.id.img_icon);
			titleTextView = (TextView) itemView.findViewById(R.id.txt_title);
			subtitleTextView = (TextView) itemView.findViewById(R.id.txt_subtitle);
		}
	}

	interface OnGeofenceClickedListener {
		void onGeofenceClicked(String geofenceId);

		List<String> onDeleteSelected(String geofenceId);
	}
}
