/*
 * A grid adapter over every DecoratedVehicle.Model value. It draws each model's icon on a circle
 * tinted with the current color, filled for the selected model and outlined for the rest. A tap
 * selects the tapped model and reports it to the OnSelectedListener. The fragment pushes color and
 * model in through the setters, and each setter redraws the grid through notifyDataSetChanged.
 */
package io.moj.mobile.android.motion.ui.settings.car;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;

class SettingsCarAppearanceModelAdapter extends BaseAdapter
        implements View.OnClickListener {

    private OnSelectedListener listener;
    private Context context;
    /**
     * All enum values in declaration order, so a grid position is also an index into this array.
     */
    private DecoratedVehicle.Model[] models;
    private DecoratedVehicle.Color selectedColor;
    private DecoratedVehicle.Model selectedModel;

    interface OnSelectedListener {
        void onSelected(DecoratedVehicle.Model model);
    }

    /**
     * Caches the child lookups for one item view. It is stored as the view's tag, so recycled
     * views skip findViewById.
     */
    private static class ViewHolder {
        private View itemView;

        private ImageView backgroundView;
        private ImageView carModelImageView;

        ViewHolder(View item) {
            itemView = item;
            backgroundView = (ImageView) item.findViewById(R.id.view_background);
            carModelImageView = (ImageView) item.findViewById(R.id.img_car_model);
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
    }

    SettingsCarAppearanceModelAdapter(Context context) {
        this.context = context;
        models = DecoratedVehicle.Model.values();
        // Defaults until the fragment supplies the stored or picked values.
        selectedColor = DecoratedVehicle.Color.fromString(null);
        selectedModel = DecoratedVehicle.Model.fromString(null);
    }

    @Override
    public int getCount() {
        return models.length;
    }

    @Override
    public DecoratedVehicle.Model getItem(int i) {
        return models[i];
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means a new item is inflated; otherwise the recycled view's holder is
        // reused and rebound.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_car_model, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DecoratedVehicle.Model model = getItem(position);
        holder.getCarModelImageView().setImageResource(model.getOnlineIconId());
        final boolean isSelected = model == selectedModel;
        holder.getBackgroundView().setImageResource(
                isSelected ?
                        R.drawable.shape_circle_solid_black :
                        R.drawable.shape_circle_stroke_black);
        holder.getBackgroundView().setColorFilter(
                ContextCompat.getColor(context, selectedColor.getColorId(context)));
        // Every bind rewrites the position tag, so a recycled view always maps back to the model
        // it currently shows.
        holder.getItemView().setTag(R.id.tag_index, position);
        holder.getItemView().setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View view) {
        // The boxed Integer tag set in getView unboxes to the position of the tapped item.
        int position = (int) view.getTag(R.id.tag_index);
        DecoratedVehicle.Model model = models[position];
        // Selection is updated and redrawn here first, so the grid changes even when no listener
        // is set.
        setSelectedModel(model);

        if (listener != null) {
            listener.onSelected(models[position]);
        }
    }

    public void setListener(SettingsCarAppearanceModelAdapter.OnSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedColor(DecoratedVehicle.Color selectedColor) {
        this.selectedColor = selectedColor;
        notifyDataSetChanged();
    }

    public void setSelectedModel(DecoratedVehicle.Model selectedModel) {
        this.selectedModel = selectedModel;
        notifyDataSetChanged();
    }
}
