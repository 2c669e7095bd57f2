/*
 * Shows countries in a list split into two sections, each headed by a divider row: supported
 * countries first, then all countries. Rows are laid out as position 0 for the first divider, 1 to
 * S for the S supported countries, S+1 for the second divider, and S+2 onward for all countries.
 * getCount, getItem, getItemViewType and getSelectedCountryPosition all depend on that layout.
 * setData fills, sorts and publishes both lists. setSelectedCountry marks the country whose row is
 * drawn activated and whose position is used for scrolling. getView inflates one layout per row
 * type and caches a holder in each view's tag.
 */
package io.moj.mobile.android.motion.ui.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.Country;
import io.moj.mobile.android.motion.util.CountryUtils;
import io.moj.mobile.android.motion.util.PhoneUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CountryCodeAdapter extends BaseAdapter {
    private static final int VIEW_TYPE_DIVIDER = 0;
    private static final int VIEW_TYPE_COUNTRY = 1;

    /**
     * Both lists are private and changed only in setData, so row positions stay consistent with
     * getCount until the next notifyDataSetChanged.
     */
    private final List<Country> supportedCountries = new ArrayList<>();
    private final List<Country> allCountries = new ArrayList<>();
    /**
     * Compared with equals when binding rows and searched with indexOf when locating the scroll
     * position; when it is null, no row is drawn activated.
     */
    private Country selectedCountry;

    private final Context context;


    public CountryCodeAdapter(Context context) {
        this.context = context;
    }


    @Override
    public int getCount() {
        // Both divider rows are counted even when the lists are empty, so both headers always
        // appear; for example, 3 supported and 10 countries give 3 + 10 + 2 = 15 rows.
        int count =
                supportedCountries.size() + // Supported countries
                allCountries.size()       + // All countries
                2;                          // Separating dividers;

        return count;
    }


    @Override
    public Country getItem(final int position) {
        Country country;

        final int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_DIVIDER) {
            country = null;
        } else {
            // Position S+1 is the second divider and is filtered out above, so any country
            // position above S falls in the second section; with S = 3, position 5 minus offset 5
            // is allCountries index 0.
            if (position > supportedCountries.size()) {
                // In all countries

                // First divider, plus supported countries, plus second divider
                final int offset = supportedCountries.size() + 1 + 1;
                country = allCountries.get(position - offset);
            } else {
                // In supported countries

                // First divider
                final int offset = 1;
                country = supportedCountries.get(position - offset);
            }
        }

        return country;
    }


    @Override
    public int getViewTypeCount() {
        return 2;
    }


    @Override
    public int getItemViewType(final int position) {
        // These two divider positions must match the offsets in getItem and
        // getSelectedCountryPosition; rearranging the sections means changing all three.
        if (position == 0 || // First divider
            position == 1 + supportedCountries.size()) { // Second divider
            return VIEW_TYPE_DIVIDER;
        } else {
            return VIEW_TYPE_COUNTRY;
        }
    }


    @Override
    public long getItemId(final int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final int viewType = getItemViewType(position);
        final boolean isDivider = (viewType == VIEW_TYPE_DIVIDER);

        final Object holder;
        if (convertView == null) {
            // Inflate
            final int layoutId = isDivider ? R.layout.item_country_code_divider : R.layout.item_country_code;
            final LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layoutId, parent, false);

            // The holder is kept in the tag so recycled views skip findViewById. The casts below
            // depend on ListView recycling views only within the same type, which getViewTypeCount
            // of 2 makes possible.
            holder = isDivider ? new DividerViewHolder(convertView) : new CountryViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // Re-use
            holder = convertView.getTag();
        }

        if (isDivider) {
            bindDividerView(position, (DividerViewHolder) holder);
        } else {
            bindCountryView(position, (CountryViewHolder) holder);
        }

        return convertView;
    }


    /**
     * Populate the adapter data. Each country list is sorted individually.
     *
     * @param countries All available countries.
     * @param supported Supported countries.
     */
    public void setData(final Collection<Country> countries, final Collection<Country> supported) {
        // One comparator, built from the context, sorts both sections, so each section is ordered
        // independently.
        final CountryUtils.CountryComparator comparator = new CountryUtils.CountryComparator(context);

        supportedCountries.clear();
        // A null collection leaves that section empty, but its divider row is still counted and
        // shown.
        if (supported != null) {
            supportedCountries.addAll(supported);
            Collections.sort(supportedCountries, comparator);
        }

        allCountries.clear();
        if (countries != null) {
            allCountries.addAll(countries);
            Collections.sort(allCountries, comparator);
        }

        // Tells the list that positions and counts have changed, so it rebinds every visible row.
        notifyDataSetChanged();
    }


    public void setSelectedCountry(final Country selectedCountry) {
        this.selectedCountry = selectedCountry;
    }


    public int getSelectedCountryPosition() {
        final int position;

        // A country in both lists resolves to its supported row, because that section is checked
        // first.
        if (supportedCountries.indexOf(selectedCountry) < 0) {
            // Selected country is within the all countries section

            // First divider, plus second divider, plus supported positions
            final int offset = 1 + 1 + supportedCountries.size();
            // For example, with 3 supported countries and the selection at index 7 of all
            // countries, the position is 7 + 5 = 12.
            position = allCountries.indexOf(selectedCountry) + offset;
        } else {
            // Selected country is within the supported countries section

            // First divider
            final int offset = 1;
            position = supportedCountries.indexOf(selectedCountry) + offset;
        }

        return position;
    }


    public void bindDividerView(final int position, final DividerViewHolder holder) {
        // Only the first divider is at position 0, so any other divider is the second one and gets
        // the all-countries label.
        holder.nameTextView.setText(position == 0 ? R.string.supported_countries : R.string.all_countries);
    }


    public void bindCountryView(final int position, final CountryViewHolder holder) {
        final Context context = holder.root.getContext();
        // Only called for country rows, so getItem returns a country here and never the null it
        // returns for dividers.
        final Country country = getItem(position);

        // The activated state marks the row of the currently selected country.
        holder.root.setActivated(country.equals(selectedCountry));

        // Name
        holder.nameTextView.setText(CountryUtils.getLocalizedName(context, country));

        // Phone code
        holder.codeTextView.setText(PhoneUtils.formatCountryCode(country.getCode()));
    }


    public static class DividerViewHolder {
        private TextView nameTextView;


        public DividerViewHolder(final View root) {
            nameTextView = root.findViewById(R.id.txt_title);
        }
    }


    public static class CountryViewHolder {
        private View     root;
        private TextView nameTextView;
        private TextView codeTextView;


        public CountryViewHolder(final View root) {
            super();

            this.root   = root;

            nameTextView = root.findViewById(R.id.txt_title);
            codeTextView = root.findViewById(R.id.txt_code);
        }

    }

}
