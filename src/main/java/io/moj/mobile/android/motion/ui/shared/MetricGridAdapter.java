/*
 * Backs a grid of label and value metrics, where a value of "-" means no reading and is shown grey
 * with a warning icon and a click listener. setMetrics swaps in a new list and notifies the grid,
 * which then calls getCount and getView. getView reuses row views through a MetricViewHolder kept
 * in each view's tag.
 */
package io.moj.mobile.android.motion.ui.shared;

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

import java.util.Collections;
import java.util.List;

public class MetricGridAdapter extends BaseAdapter {

    /**
     * Starts as an empty list so getCount is 0 before setMetrics; setMetrics assigns the list it
     * is given, and a null list would make getCount throw.
     */
    private List<Metric> items = Collections.emptyList();
    private Context context;

    public MetricGridAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Metric getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //Set up the view holder
        MetricViewHolder holder;
        // A new row is inflated and given a holder as its tag; a recycled row reuses that holder,
        // so the child lookups run once per row view.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_metric, parent, false);
            holder = new MetricViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MetricViewHolder) convertView.getTag();
        }

        //Get theme attribute
        TypedValue contactStateColor = new TypedValue();
        // Resolves the theme's body text colour attribute, and its resourceId is later used as the
        // colour resource for values that are not "-".
        holder.getLabelTextView().getContext().getTheme().resolveAttribute(R.attr.bodyTextOneColor, contactStateColor, true);
        int bodyTextColor = contactStateColor.resourceId;

        //Set details
        Metric data = getItem(position);
        holder.getLabelTextView().setText(data.getLabel());
        holder.getValueTextView().setText(data.getValue());

        // A null value would throw here. The check ignores case, so only a single "-" triggers the
        // warning styling.
        if (data.getValue().equalsIgnoreCase("-")) {
            holder.getValueTextView().setTextColor(ContextCompat.getColor(context, R.color.warm_grey));
            holder.getWarningIconView().setVisibility(View.VISIBLE);
            // For a plain two-argument Metric this listener is null, so the row stays unclickable
            // even with a missing value.
            convertView.setOnClickListener(data.getOnClickListener());
        } else {
            holder.getValueTextView().setTextColor(ContextCompat.getColor(context, bodyTextColor));
            holder.getWarningIconView().setVisibility(View.GONE);
            // Clearing the listener matters because a recycled row may still carry one from a "-"
            // metric shown earlier.
            convertView.setOnClickListener(null);
        }

        return convertView;
    }

    public void setMetrics(List<Metric> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private static class MetricViewHolder {
        TextView labelTextView;
        TextView valueTextView;
        ImageView warningIconView;

        MetricViewHolder(View item) {
            labelTextView = (TextView) item.findViewById(R.id.txt_label);
            valueTextView = (TextView) item.findViewById(R.id.txt_value);
            warningIconView = (ImageView) item.findViewById(R.id.img_error);
        }

        TextView getLabelTextView() {
            return labelTextView;
        }

        TextView getValueTextView() {
            return valueTextView;
        }

        ImageView getWarningIconView() {
            return warningIconView;
        }
    }

    /**
     * Holds one grid entry; its listener is used only when the value is "-".
     */
    public static class Metric {
        private String label;
        private String value;
        private View.OnClickListener onClickListener;

        public Metric(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public Metric(String label, String value, View.OnClickListener onClickListener) {
            this.label = label;
            this.value = value;
            this.onClickListener = onClickListener;
        }

        View.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }
}
