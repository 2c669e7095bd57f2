/*
 * Shows a full-screen dialog where the user picks vehicles, and returns the chosen vehicle IDs as
 * a result. The arguments carry a description, an optional error text and the starting selection;
 * the vehicles themselves come through setVehicles, which may run before or after the dialog is
 * built. When no error text is given, a check-all/uncheck-all row is shown and its label follows
 * the adapter's callbacks. When error text is given, closing with nothing selected shows an alert
 * and keeps the dialog open. The toolbar back arrow and the back key both submit through
 * checkOnResult.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration;
import io.moj.mobile.android.motion.util.ToolbarUtils;

import java.util.ArrayList;
import java.util.List;

public class CarPickerFragment extends ResultDialogFragment implements View.OnClickListener,
        DialogInterface.OnKeyListener,
    CarPickerAdapter.OnCarCheckListener {

    public static final String TAG = CarPickerFragment.class.getSimpleName();

    private static final String EXTRA_NO_SELECTION_ERROR = "EXTRA_NO_SELECTION_ERROR";
    private static final String EXTRA_SELECTED_VEHICLES = "EXTRA_SELECTED_VEHICLES";
    private static final String EXTRA_DESCRIPTION = "EXTRA_DESCRIPTION";

    private CarPickerAdapter adapter;
    private String noSelectionError;
    private List<Vehicle> vehicles;
    private TextView deselectTextView;

    /**
     * selectedVehicles must not be null, because it is copied into an ArrayList.
     */
    public static CarPickerFragment newInstance(String description, List<String> selectedVehicles,
                                                String noSelectionError) {
        CarPickerFragment fragment = new CarPickerFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_DESCRIPTION, description);
        args.putString(EXTRA_NO_SELECTION_ERROR, noSelectionError);
        args.putStringArrayList(EXTRA_SELECTED_VEHICLES,
                new ArrayList<>(selectedVehicles));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Callers use this to read the ID list out of the result Intent; a null Intent gives null.
     */
    public static List<String> getSelectedVehicles(Intent result) {
        return result != null ? result.getStringArrayListExtra(EXTRA_SELECTED_VEHICLES) : null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.fragment_car_picker_list, null, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_car_selector_title);
        ToolbarUtils.setupBackNavigation(toolbar, false);
        // The navigation click falls to the default branch of onClick, so the back arrow submits
        // the selection.
        toolbar.setNavigationOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));

        TextView descriptionTextView = (TextView) view.findViewById(R.id.txt_description);
        String description = getArguments().getString(EXTRA_DESCRIPTION);
        descriptionTextView.setText(description);
        // The description view is hidden only when no description was given.
        descriptionTextView.setVisibility(description == null ? View.GONE : View.VISIBLE);

        noSelectionError = getArguments().getString(EXTRA_NO_SELECTION_ERROR);
        adapter = new CarPickerAdapter();
        recyclerView.setAdapter(adapter);

        // The deselect row and the listener are wired only when the error text is null or empty,
        // so onCarChecked runs only when deselectTextView has been found.
        if(TextUtils.isEmpty(noSelectionError)) {
            View deselectContainer = view.findViewById(R.id.container_deselect_cars);
            deselectContainer.setVisibility(View.VISIBLE);
            deselectContainer.setOnClickListener(this);
            deselectTextView = (TextView) deselectContainer.findViewById(R.id.txt_title);
            adapter.setOnCarCheckListener(this);
        }

        // Applies any vehicles handed over through setVehicles before the adapter existed.
        updateDisplay();

        List<String> selectedVehicles;
        // Saved state takes priority over the arguments, so picks made before a recreation are
        // kept.
        if(savedInstanceState == null) {
            selectedVehicles = getArguments().getStringArrayList(EXTRA_SELECTED_VEHICLES);
        } else {
            selectedVehicles = savedInstanceState.getStringArrayList(EXTRA_SELECTED_VEHICLES);
        }
        // Also fires onCarChecked when the listener is set, which gives the toggle label its first
        // text.
        adapter.setSelectedVehicles(selectedVehicles);

        return new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog_Fullscreen)
                .setView(view)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key listener is attached here because the dialog exists only after onCreateDialog.
        getDialog().setOnKeyListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(EXTRA_SELECTED_VEHICLES,
                new ArrayList<>(getSelectedVehicles()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.container_deselect_cars:
                adapter.checkUncheckVehicles();
                break;
            default:
                checkOnResult();
                break;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // The back key is consumed only on key-up when checkOnResult refused to close, i.e. when
        // the alert was shown. When the result was set, the dialog has already been dismissed.
        return keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP
                && !checkOnResult();
    }

    private boolean checkOnResult() {
        boolean resultSet;
        List<String> selectedVehicles = getSelectedVehicles();

        // Blocks only when error text was supplied and nothing is selected. Otherwise an empty
        // list is a valid result.
        if (noSelectionError != null && selectedVehicles.size() == 0) {
            resultSet = false;
            AlertDialogFragment alertDialog = new AlertDialogFragment.Builder(getContext())
                    .title(R.string.settings_car_selector_error_title)
                    .message(noSelectionError)
                    .positiveButton(R.string.ok).build();
            alertDialog.show(getFragmentManager(), AlertDialogFragment.class.getSimpleName());
        } else {
            resultSet = true;
            Intent result = new Intent();
            result.putExtra(EXTRA_SELECTED_VEHICLES, new ArrayList<>(selectedVehicles));
            // The result is delivered before dismiss, and true tells onKey not to consume the key.
            onResult(Activity.RESULT_OK, result);
            dismiss();
        }
        return resultSet;
    }

    /**
     * Stored so that updateDisplay can apply it once the adapter is created, if it is not created
     * yet.
     */
    public void setVehicles(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
        updateDisplay();
    }

    private void updateDisplay() {
        if (adapter != null) {
            adapter.setVehicles(vehicles);
        }
    }

    private List<String> getSelectedVehicles() {
        // Returns a copy so later changes to the list do not touch the adapter's set.
        return new ArrayList<>(adapter.getSelectedVehicles());
    }

    @Override
    public Screen getScreen() {
        return null;
    }

    @Override
    public void onCarChecked(boolean carSelected) {
        // Shows "uncheck all" while any car is selected and "check all" when none is.
        deselectTextView.setText(carSelected ?
                R.string.settings_geofences_car_picker_uncheck_all
                : R.string.settings_geofences_car_picker_check_all);
    }
}
