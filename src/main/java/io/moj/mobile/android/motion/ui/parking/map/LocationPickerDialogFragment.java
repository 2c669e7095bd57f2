/*
 * Full-screen dialog that lets the user pick a parking search location. The choices are the user's
 * or vehicle's location passed in as arguments, a row from a saved recent-search history, or a
 * Places autocomplete prediction typed into the search box. Each text change starts a background
 * autocomplete task that gets the typed text and the center location. Picking a prediction starts
 * a place-id lookup, and the first place found is added to the history and returned. Every path
 * ends in onLocationSelected. The history deque is loaded from a preference in onResume and saved
 * back in onPause.
 */
package io.moj.mobile.android.motion.ui.parking.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;

import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.task.LocationAutoCompleteSearchAsyncTask;
import io.moj.mobile.android.motion.task.ReverseLatLngGeocoderAsyncTask;
import io.moj.mobile.android.motion.ui.shared.ResultDialogFragment;
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration;
import io.moj.mobile.android.motion.util.ToolbarUtils;
import io.moj.mobile.android.motion.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

public class LocationPickerDialogFragment extends ResultDialogFragment implements View.OnClickListener, DialogInterface.OnShowListener, HistorySearchAdapter.OnHistoryItemClicked, HistorySearchAdapter.OnMoreItemClicked {
    private static final String ARG_USER_LOCATION = "ARG_USER_LOCATION";
    private static final String ARG_VEHICLE_LOCATION = "ARG_VEHICLE_LOCATION";
    private static final String ARG_CENTER_LOCATION = "ARG_CENTER_LOCATION";

    private static final String EXTRA_LAT_LNG = "EXTRA_LAT_LNG";
    private static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
    private static final String EXTRA_GEOCODE_RESULT_FLAG = "EXTRA_GEOCODE_RESULT_FLAG";

    /**
     * Upper bound of the history deque; once 10 places are held, adding a new one drops the oldest
     * from the tail in addSearchInput.
     */
    public static final int QUEUE_CAPACITY = 10;
    /**
     * Gson needs the full generic type to rebuild the stored JSON as a deque of PlaceWrapper
     * rather than a collection of untyped maps.
     */
    private static final Type SEARCH_HISTORY_PLACES_TYPE_TOKEN = new TypeToken<LinkedBlockingDeque<PlaceWrapper>>() {
    }.getType();

    public static final String TAG = LocationPickerDialogFragment.class.getSimpleName();
    /**
     * Newest first; this one deque is handed to the history adapter and serialized to the
     * preference, and its capacity keeps it at QUEUE_CAPACITY entries or fewer.
     */
    private Deque<PlaceWrapper> recentHistoryDeque = new LinkedBlockingDeque<>(QUEUE_CAPACITY);

    private LatLng userLocation;
    private LatLng vehicleLocation;
    private LatLng centerLocation;
    private TextView errorTextView;

    private AutoCompleteTextView editText;
    private AddressAutoCompleteAdapter editTextAdapter;
    private HistorySearchAdapter historySearchAdapter;

    /**
     * The three locations travel in the arguments bundle so they survive fragment recreation; any
     * may be null, and a null user or vehicle location hides that row in onCreateDialog.
     */
    public static LocationPickerDialogFragment newInstance(LatLng userLocation, LatLng vehicleLocation, LatLng centerLocation) {
        LocationPickerDialogFragment fragment = new LocationPickerDialogFragment();
        Bundle extras = new Bundle();
        extras.putParcelable(ARG_USER_LOCATION, userLocation);
        extras.putParcelable(ARG_VEHICLE_LOCATION, vehicleLocation);
        extras.putParcelable(ARG_CENTER_LOCATION, centerLocation);
        fragment.setArguments(extras);
        return fragment;
    }

    public static LatLng getLocationFromResultBundle(Intent data) {
        return data == null ? null : (LatLng) data.getParcelableExtra(EXTRA_LAT_LNG);
    }

    public static String getAddressFromResultBundle(Intent data) {
        return data == null ? null : data.getStringExtra(EXTRA_ADDRESS);
    }

    /**
     * Returns null only when there is no Intent; a missing flag reads as false. True comes from
     * the user or vehicle rows, false from a search result or a history pick.
     */
    public static Boolean getGeocodeResultFlagFromResultBundle(Intent data) {
        return data == null ? null : data.getBooleanExtra(EXTRA_GEOCODE_RESULT_FLAG, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userLocation = getArguments().getParcelable(ARG_USER_LOCATION);
        vehicleLocation = getArguments().getParcelable(ARG_VEHICLE_LOCATION);
        centerLocation = getArguments().getParcelable(ARG_CENTER_LOCATION);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (recentHistoryDeque == null) {
            recentHistoryDeque = new LinkedBlockingDeque<>(QUEUE_CAPACITY);
        }

        // With no stored history the deque keeps what it holds; otherwise its contents are
        // replaced by the stored list, which onPause wrote newest first.
        String searchHistoryString = Preference.PARKING_SEARCH_HISTORY.getValue(getContext());
        if (null != searchHistoryString) {
            recentHistoryDeque.clear();
            recentHistoryDeque.addAll((Collection<PlaceWrapper>) App.getGson().fromJson(searchHistoryString, SEARCH_HISTORY_PLACES_TYPE_TOKEN));
        }
        // The cast holds because the field is only ever assigned a LinkedBlockingDeque; the
        // adapter exists here because onCreateDialog runs before onResume.
        historySearchAdapter.setHistoryAddresses((LinkedBlockingDeque<PlaceWrapper>) recentHistoryDeque);
    }

    @Override
    public void onPause() {
        super.onPause();
        // An empty history is never written, so the preference keeps the last non-empty list.
        if (null != recentHistoryDeque && recentHistoryDeque.size() > 0) {
            String searchHistoryString = App.getGson().toJson(recentHistoryDeque);
            Preference.PARKING_SEARCH_HISTORY.setValue(getContext(), searchHistoryString);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        View root = LayoutInflater.from(context).inflate(R.layout.fragment_parking_location_picker, null, false);

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.parking_title);
        ToolbarUtils.setupBackNavigation(toolbar, false);
        toolbar.setNavigationOnClickListener(this);

        RecyclerView historyRecyclerView = (RecyclerView) root.findViewById(R.id.recycler_history_search);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        historyRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.history_divider));
        // The adapter starts with a copy of the deque; onResume and addSearchInput later give it
        // the deque itself.
        historySearchAdapter = new HistorySearchAdapter(getContext(), new ArrayList<>(recentHistoryDeque));
        historySearchAdapter.setOnHistoryItemClickedListener(this);
        historySearchAdapter.setOnMoreItemClickedListener(this);
        historyRecyclerView.setAdapter(historySearchAdapter);

        editText = (AutoCompleteTextView) root.findViewById(R.id.edit_search_box);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change starts its own task with the full current text, so several can be in
                // flight; answers for text that has since changed are dropped in
                // onAddressListFetched and onAddressListFetchError.
                new LocalLocationAutoCompleteSearchAsyncTask(LocationPickerDialogFragment.this,
                        editText.getText().toString(), centerLocation).execute();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editTextAdapter = new AddressAutoCompleteAdapter(getContext());
        editText.setAdapter(editTextAdapter);
        editText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AutocompletePrediction placeInfo = editTextAdapter.getItem(position);
                // Setting the text fires onTextChanged as well, so a new autocomplete search also
                // starts for the chosen full text.
                editText.setText(placeInfo != null ? placeInfo.getFullText(null) : null);
                if (null != placeInfo) {
                    // A prediction carries no coordinates, so its place id must be looked up
                    // before a location can be returned.
                    new LocalReverseLatLngGeocoderAsyncTask(LocationPickerDialogFragment.this, placeInfo.getPlaceId()).execute();
                }
            }
        });
        errorTextView = (TextView) root.findViewById(R.id.txt_error);

        View userLocationView = root.findViewById(R.id.container_user_location);
        View vehicleLocationView = root.findViewById(R.id.container_vehicle_location);

        userLocationView.setVisibility(userLocation != null ? View.VISIBLE : View.GONE);
        vehicleLocationView.setVisibility(vehicleLocation != null ? View.VISIBLE : View.GONE);

        userLocationView.setOnClickListener(this);
        vehicleLocationView.setOnClickListener(this);

        // Both rows use the same child ids, so the icon and title are looked up inside each row's
        // container rather than in root.
        ImageView iconView = (ImageView) userLocationView.findViewById(R.id.img_icon);
        iconView.setImageResource(R.drawable.ic_my_location_black_24dp);
        iconView.setColorFilter(
                ContextCompat.getColor(context, R.color.warm_grey));
        TextView titleView = (TextView) userLocationView.findViewById(R.id.txt_title);
        titleView.setText(R.string.parking_location_picker_user_location);

        iconView = (ImageView) vehicleLocationView.findViewById(R.id.img_icon);
        iconView.setImageResource(R.drawable.ic_directions_car_black_24dp);
        iconView.setColorFilter(
                ContextCompat.getColor(context, R.color.warm_grey));
        titleView = (TextView) vehicleLocationView.findViewById(R.id.txt_title);
        titleView.setText(R.string.parking_location_picker_vehicle_location);

        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog_Fullscreen_Darker)
                .setView(root)
                .create();
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Runs once the dialog is on screen, so the cursor goes to the end of any existing text
        // and the keyboard can open on a visible field.
        editText.setSelection(editText.getText().length());
        ViewUtils.showSoftKeyboard(editText);
    }

    @Override
    public Screen getScreen() {
        return null;
    }

    @Override
    public void onClick(View v) {
        // The toolbar's navigation listener is also this method, so any id other than the two rows
        // is treated as back.
        switch (v.getId()) {
            case R.id.container_user_location:
                onLocationSelected(userLocation, getString(R.string.parking_location_picker_user_location), true);
                break;
            case R.id.container_vehicle_location:
                onLocationSelected(vehicleLocation, getString(R.string.parking_location_picker_vehicle_location), true);
                break;
            default:
                // Toolbar's home button
                dismiss();
        }
    }

    private void onAddressListFetched(String addressSearched, List<AutocompletePrediction> addresses) {
        // Drops stale replies: for example, a result for "Mai" that arrives after the user typed
        // "Main" fails this check and is ignored.
        if (TextUtils.equals(addressSearched, editText.getText().toString())) {
            errorTextView.setVisibility(View.GONE);
            editTextAdapter.setAutocompletePredictionList(addresses);
        }
    }

    private void onAddressListFetchError(String addressSearched) {
        if (TextUtils.equals(addressSearched, editText.getText().toString())) {
            // Under the same staleness check, a failed search empties the suggestions and shows
            // the list error.
            editTextAdapter.setAutocompletePredictionList(null);
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(R.string.parking_location_picker_location_list_fetch_error);
        }

    }

    private void onLocationSelected(LatLng location, String address, boolean geocodeResultFlag) {
        // Clears any earlier lookup error before the result Intent is built; onResult receives
        // RESULT_OK and the dialog is then dismissed.
        errorTextView.setVisibility(View.GONE);
        Intent result = new Intent();
        result.putExtra(EXTRA_LAT_LNG, location);
        result.putExtra(EXTRA_ADDRESS, address);
        result.putExtra(EXTRA_GEOCODE_RESULT_FLAG, geocodeResultFlag);
        onResult(Activity.RESULT_OK, result);
        dismiss();
    }

    /**
     * The dialog stays open after this error so the user can pick again.
     */
    private void onPlaceIdLookupError() {
        errorTextView.setVisibility(View.VISIBLE);
        errorTextView.setText(R.string.parking_location_picker_place_id_fetch_error);
    }

    /**
     * Static with a weak reference, so a pending task does not hold a closed dialog in memory; if
     * the fragment has been collected the result is discarded.
     */
    private static class LocalLocationAutoCompleteSearchAsyncTask extends LocationAutoCompleteSearchAsyncTask {
        private WeakReference<LocationPickerDialogFragment> parentRef;
        /**
         * The text this task searched for, compared later against the box to detect a stale
         * result.
         */
        private String address;

        LocalLocationAutoCompleteSearchAsyncTask(LocationPickerDialogFragment parent, String address, @Nullable LatLng latLng) {
            super(address, latLng);
            parentRef = new WeakReference<>(parent);
            this.address = address;
        }

        @Override
        protected void onPostExecute(List<AutocompletePrediction> result) {
            LocationPickerDialogFragment parent = parentRef.get();
            if (null != parent) {
                // Only null counts as failure; an empty prediction list is applied as a normal
                // result.
                if (result != null) {
                    parent.onAddressListFetched(address, result);
                } else {
                    parent.onAddressListFetchError(address);
                }
            }
        }
    }

    private static class LocalReverseLatLngGeocoderAsyncTask extends ReverseLatLngGeocoderAsyncTask {
        private WeakReference<LocationPickerDialogFragment> parentRef;

        LocalReverseLatLngGeocoderAsyncTask(LocationPickerDialogFragment parent, String placeId) {
            super(placeId);
            parentRef = new WeakReference<>(parent);
        }

        @Override
        protected void onPostExecute(List<Place> places) {
            LocationPickerDialogFragment parent = parentRef.get();
            if (null != parent) {
                // A null or empty list counts as failure; otherwise only the first place is used.
                if (null != places && !places.isEmpty()) {
                    Place place = places.get(0);
                    // only when successfully able to fetch the place from placeId, then add to the history search
                    parent.addSearchInput(new PlaceWrapper(place));
                    // The address may be null when the place has none; the flag is false for
                    // looked-up results.
                    parent.onLocationSelected(place.getLatLng(), place.getAddress() != null ? place.getAddress().toString() : null, false);
                } else {
                    parent.onPlaceIdLookupError();
                }
            }
        }
    }

    @Override
    public void onAddressItemClicked(PlaceWrapper address) {
        moveToTop(address);
        onLocationSelected(address.getLocation(), address.getFullAddress(), false);
    }

    @Override
    public void onMoreItemClicked(View view) {
        // Hides the keyboard so the expanded history list is not covered.
        ViewUtils.closeSoftKeyboard(view);
        historySearchAdapter.setState(HistorySearchAdapter.HistoryState.EXPANDED);
    }

    /**
     * Duplicates are found with contains, so PlaceWrapper equality decides them, and a repeat is
     * moved to the top instead of added twice. offerFirst fails only when the deque is full: with
     * 10 entries, the tail entry is removed and the new place goes to the head.
     */
    private void addSearchInput(PlaceWrapper placeWrapper) {
        if (!recentHistoryDeque.contains(placeWrapper)) {
            if (!recentHistoryDeque.offerFirst(placeWrapper)) {
                recentHistoryDeque.removeLast();
                recentHistoryDeque.addFirst(placeWrapper);
            }
            historySearchAdapter.setHistoryAddresses((LinkedBlockingDeque<PlaceWrapper>) recentHistoryDeque);
        }
        else{
            moveToTop(placeWrapper);
        }
    }

    private void moveToTop(PlaceWrapper placeWrapper){
        // Re-adds the place only when it was present, so this never inserts a place that was not
        // already in the history.
        if (recentHistoryDeque.removeFirstOccurrence(placeWrapper))
            recentHistoryDeque.addFirst(placeWrapper);
    }

}
