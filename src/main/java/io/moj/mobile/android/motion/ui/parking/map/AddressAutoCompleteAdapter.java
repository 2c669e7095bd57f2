/*
 * The caller replaces the whole list through setAutocompletePredictionList, and getView shows each
 * prediction's full text. The filter is a pass-through: performFiltering only reports the current
 * count and publishResults just refreshes, so typing never hides or reorders suggestions. When a
 * suggestion is picked, convertResultToString writes its full text into the box.
 */
package io.moj.mobile.android.motion.ui.parking.map;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.google.android.gms.location.places.AutocompletePrediction;

import java.util.List;

/**
 * Drop-down of address suggestions for the location picker's search box. The suggestions are
 * searched elsewhere and set here, so its filter keeps them as they are.
 */
class AddressAutoCompleteAdapter extends ArrayAdapter<AutocompletePrediction> {

    AddressAutoCompleteAdapter(Context context) {
        // text1 is the TextView in the platform layout, and getView overwrites its text.
        super(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
    }

    /**
     * Null clears the suggestions.
     */
    void setAutocompletePredictionList(List<AutocompletePrediction> predictions) {
        // Stops clear and addAll from each notifying, so the list notifies once at the end.
        // notifyDataSetChanged turns auto-notify back on.
        setNotifyOnChange(false);
        clear();
        if (predictions != null) {
            addAll(predictions);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // Passing null asks for the full text without a highlight style.
        textView.setText(getItem(position).getFullText(null));
        return view;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return filter;
    }

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Runs on a worker thread and changes no data, only the count.
            results.count = getCount();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((AutocompletePrediction) resultValue).getFullText(null);
        }
    };
}
