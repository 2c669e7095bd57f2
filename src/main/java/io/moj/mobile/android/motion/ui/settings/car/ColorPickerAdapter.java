/*
 * Feeds a ListView with one row per DecoratedVehicle Color, drawing each as a tinted swatch with
 * its label and highlighting the single selected colour. setSelectedColor changes which colour is
 * highlighted and asks the list to redraw. getView then compares each row's colour to that
 * selection by identity.
 */
package io.moj.mobile.android.motion.ui.settings.car;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle.Color;

class ColorPickerAdapter extends BaseAdapter {

    private Context context;
    private Color[] colors;
    /**
     * Starts as whatever Color.fromString(null) yields and keeps that value until setSelectedColor
     * replaces it.
     */
    private Color selectedColor;

    ColorPickerAdapter(Context context) {
        this.context = context;
        colors = Color.values();
        selectedColor = Color.fromString(null);
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Color getItem(int i) {
        return colors[i];
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Rows are recycled: a new view is inflated only when none is offered, and its ViewHolder
        // is kept in the view's tag so the child lookups are not repeated.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_color, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Color color = getItem(position);
        final boolean isSelected = color == selectedColor;

        final int colorId = ContextCompat.getColor(context, color.getColorId(context));

        // The selected row gets a solid circle and other rows a hollow one; both are tinted with
        // the row's own colour.
        holder.getColorImageView().setImageResource(
                isSelected ? R.drawable.shape_circle_solid_black : R.drawable.shape_color_picker_hollow_black);
        holder.getColorImageView().setColorFilter(colorId);
        // Unselected labels use the theme's body text colour, resolved to a resource id; the
        // selected label takes the swatch colour instead.
        TypedValue unselectedColorTextResId = new TypedValue();
        holder.itemView.getContext().getTheme().resolveAttribute(R.attr.bodyTextOneColor, unselectedColorTextResId, true);
        // DEFAULT shows a dedicated label string instead of its getStringResId.
        holder.getColorTextView().setText(color == Color.DEFAULT ? R.string.vehicle_color_default_color : color.getStringResId());
        holder.getColorTextView().setTextColor(isSelected ? colorId : ContextCompat.getColor(context, unselectedColorTextResId.resourceId));

        // The checkmark is shown only on the selected row; GONE removes it from the layout on all
        // other rows.
        holder.getCheckmarkImageView().setVisibility(isSelected ? View.VISIBLE : View.GONE);
        holder.getCheckmarkImageView().setColorFilter(colorId);

        return view;
    }

    /**
     * Redraws every row, so the previously selected colour loses its highlight.
     */
    void setSelectedColor(final Color color) {
        selectedColor = color;
        notifyDataSetChanged();
    }

    private static class ViewHolder {

        private View itemView;
        private ImageView colorImageView;
        private TextView colorTextView;
        private ImageView checkmarkImageView;

        public ViewHolder(final View root) {
            this.itemView = root;
            colorImageView = (ImageView) root.findViewById(R.id.img_color);
            colorTextView = (TextView) root.findViewById(R.id.txt_color_label);
            checkmarkImageView = (ImageView) root.findViewById(R.id.img_checkmark);
        }

        View getItemView() {
            return itemView;
        }

        ImageView getColorImageView() {
            return colorImageView;
        }

        TextView getColorTextView() {
            return colorTextView;
        }

        ImageView getCheckmarkImageView() {
            return checkmarkImageView;
        }

    }
}
