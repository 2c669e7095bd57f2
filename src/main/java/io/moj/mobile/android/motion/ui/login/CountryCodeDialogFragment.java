/*
 * Shows a full-screen dialog listing country calling codes and returns the country the user picks
 * through onResult. onCreateDialog builds the toolbar and list, applies any preselected country
 * from the arguments, and starts LoadCountriesTask. That task parses the countries asset in the
 * background and passes the parsed values to onCountriesLoaded. onCountriesLoaded picks out the
 * supported countries by alpha-2 code, fills the adapter, and waits for a layout pass to scroll
 * the selected row to the middle. Tapping back returns RESULT_CANCELED, and tapping a country
 * returns RESULT_OK with the Parcels-wrapped country under EXTRA_COUNTRY_CODE.
 */
package io.moj.mobile.android.motion.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import io.fabric.sdk.android.services.concurrency.AsyncTask;
import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.model.Country;
import io.moj.mobile.android.motion.ui.shared.ResultDialogFragment;
import io.moj.mobile.android.motion.util.ToolbarUtils;
import io.moj.mobile.android.motion.util.ViewUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.parceler.Parcels;

public class CountryCodeDialogFragment extends ResultDialogFragment
                                       implements View.OnClickListener,
                                                  AdapterView.OnItemClickListener,
                                                  ViewUtils.ListLayoutListener {
    public static final  String TAG                 = CountryCodeDialogFragment.class.getSimpleName();
    public static final  String EXTRA_COUNTRY_CODE  = "EXTRA_COUNTRY_CODE";
    /**
     * Holds the Parcels-wrapped preselected country; it is set only when newInstance receives a
     * non-null country.
     */
    private static final String EXTRA_SELECTED_COUNTRY = "EXTRA_SELECTED_COUNTRY";
    private static final String COUNTRIES_ASSET = "countries.json";


    private ListView listView;

    private CountryCodeAdapter adapter;


    public static CountryCodeDialogFragment newInstance(final Country selected) {
        final CountryCodeDialogFragment f = new CountryCodeDialogFragment();

        // With no selection, the fragment has no arguments at all, which onCreateDialog checks
        // for.
        if (selected != null) {
            final Bundle args = new Bundle();
            args.putParcelable(EXTRA_SELECTED_COUNTRY, Parcels.wrap(selected));
            f.setArguments(args);
        }

        return f;
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate
        final View root = LayoutInflater.from(getContext())
                                        .inflate(R.layout.fragment_country_code, null, false);

        // Initialize toolbar
        final Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_country_codes);
        ToolbarUtils.setupBackNavigation(toolbar, true);
        toolbar.setNavigationOnClickListener(this);


        // Initialize list
        listView = root.findViewById(R.id.list);

        adapter = new CountryCodeAdapter(getContext());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);


        // Get selected country from arguments, if given
        final Bundle args = getArguments();
        if (args != null) {
            // The selection is applied before any data loads, so the first bind already marks the
            // selected row.
            final Country selectedCountry = Parcels.unwrap(args.getParcelable(EXTRA_SELECTED_COUNTRY));
            adapter.setSelectedCountry(selectedCountry);
        }


        // Load the country data
        new LoadCountriesTask(this).execute();

        // Build the dialog
        final AlertDialog dialog = new AlertDialog.Builder(getContext(),
                                                           R.style.AppTheme_Dialog_Fullscreen)
                                                  .setView(root)
                                                  .create();

        return dialog;
    }


    @Override
    public Screen getScreen() {
        return Screen.REGISTER_COUNTRY_CODE;
    }


    @Override
    public void onClick(final View view) { // In response to toolbar back nav click
        Event.COUNTRY_CODE_TAP_BACK.track(getContext());

        // Cancelling passes no data back to the caller.
        onResult(Activity.RESULT_CANCELED, null);

        dismiss();
    }


    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Country country = adapter.getItem(position);
        // Divider rows return null from getItem, so tapping a header does nothing and the dialog
        // stays open.
        if (country != null) {
            Event.COUNTRY_CODE_TAP_SELECTION.track(getContext());

            // Package country in an intent to parent activity
            final Intent data = new Intent();
            // The country is wrapped with Parcels, so the receiver must unwrap the
            // EXTRA_COUNTRY_CODE extra with Parcels.unwrap.
            data.putExtra(EXTRA_COUNTRY_CODE, Parcels.wrap(country));
            onResult(Activity.RESULT_OK, data);

            dismiss();
        }
    }


    public void onCountriesLoaded(final Collection<Country> countries) {
        // Extract the supported countries
        final List<Country> supported = new ArrayList<>();
        final Set<String> supportedAlpha2s = new HashSet<>();
        // The resource array holds alpha-2 codes; a set gives constant-time lookups while scanning
        // every country.
        Collections.addAll(supportedAlpha2s, getResources().getStringArray(R.array.supported_countries));
        for (final Country country : countries) {
            // Supported countries are the same objects that stay in the full collection, so each
            // of them appears in both sections.
            if (supportedAlpha2s.contains(country.getAlpha2())) {
                supported.add(country);
            }
        }

        adapter.setData(countries, supported);

        final ViewUtils.ListLayoutListener layoutListener = this;
        final ViewUtils.ListViewLayoutListener listLayoutListener = new ViewUtils.ListViewLayoutListener(listView, layoutListener);
        // The listener is registered after setData so that the scroll in onListViewLayout can run
        // once rows exist for the new data.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(listLayoutListener);
    }


    @Override
    public void onListViewLayout() {
        // Child 0 is the first divider when the list is at the top, so child 1, the first country
        // row, supplies the row height.
        final int itemHeight = listView.getChildAt(1).getHeight();

        // Center the selected item vertically in the list
        final int selectionTop = (listView.getHeight() - itemHeight) / 2;

        listView.setSelectionFromTop(adapter.getSelectedCountryPosition(), selectionTop);
    }


    private static class LoadCountriesTask extends AsyncTask<Void, Void, Collection<Country>> {
        /**
         * A weak reference means the running task does not keep a dismissed fragment in memory.
         */
        private WeakReference<CountryCodeDialogFragment> parentRef;


        LoadCountriesTask(final CountryCodeDialogFragment parent) {
            parentRef = new WeakReference<>(parent);
        }


        @Override
        protected Collection<Country> doInBackground(final Void... voids) {
            Collection<Country> countries = null;

            final CountryCodeDialogFragment parent = parentRef.get();
            // A fragment detached while loading has no context any more.
            final Context context = parent == null ? null : parent.getContext();
            if (context != null) {
                try (final JsonReader reader = new JsonReader(new InputStreamReader(context.getAssets().open(COUNTRIES_ASSET)))) {

                    // The asset is read as a JSON object whose keys map to countries. Only the
                    // values are kept, and their order does not matter because the adapter sorts
                    // them.
                    final Map<String, Country> countryMap = App.getGson().fromJson(reader, new TypeToken<Map<String, Country>>() {}.getType());

                    countries = countryMap.values();
                } catch (final IOException e) {
                    // When reading fails, null is returned and passed on to onPostExecute.
                    Log.e(TAG, "Could not open " + COUNTRIES_ASSET, e);
                }
            } else {
                Log.w(TAG, "Parent context cleaned up before " + COUNTRIES_ASSET + " could be loaded!");
            }

            return countries;
        }


        @Override
        protected void onPostExecute(final Collection<Country> countries) {
            final CountryCodeDialogFragment parent = parentRef.get();
            // If the fragment was collected or detached while loading, the result is dropped.
            if (parent != null && parent.isAdded()) {
                parent.onCountriesLoaded(countries);
            }
        }
    }
}
