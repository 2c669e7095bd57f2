/*
 * Shows the colour list from ColorPickerAdapter inside an AlertDialog, preselecting the colour
 * whose storage key came in the arguments. Tapping a row highlights it, sends that colour's
 * storage key back through onResult with RESULT_OK and closes the dialog, so a single tap both
 * chooses and confirms.
 */
package io.moj.mobile.android.motion.ui.settings.car;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle.Color;
import io.moj.mobile.android.motion.ui.shared.ResultDialogFragment;

public class ColorPickerDialogFragment extends ResultDialogFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = ColorPickerDialogFragment.class.getSimpleName();

    public static final String EXTRA_SELECTED_COLOR = "EXTRA_SELECTED_COLOR";

    public static final String EXTRA_COLOR = "EXTRA_COLOR";


    /**
     * Create a new instance of ColorPickerDialogFragment, providing the initially selected color as an argument.
     */
    public static ColorPickerDialogFragment newInstance(Color selected) {
        ColorPickerDialogFragment f = new ColorPickerDialogFragment();
        Bundle args = new Bundle();
        // The colour is stored as its storage key so it fits in the Bundle; onCreateDialog turns
        // it back into a Color with fromString.
        args.putString(EXTRA_SELECTED_COLOR, selected.getStorageKey());
        f.setArguments(args);
        return f;
    }

    private ColorPickerAdapter adapter;

    public ColorPickerDialogFragment() {
    }

    @NonNull
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.fragment_color_picker, null, false);

        // With no arguments, this falls back to Color.fromString(null), the same default the
        // adapter starts with.
        Color selectedColor = Color.fromString(getArguments() != null ? getArguments().getString(EXTRA_SELECTED_COLOR) : null);

        ListView listView = (ListView) root.findViewById(R.id.list);
        adapter = new ColorPickerAdapter(getContext());
        adapter.setSelectedColor(selectedColor);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // No buttons are added, so closing the dialog without tapping a row produces no result
        // from this class.
        return new AlertDialog.Builder(getContext()).setView(root).create();
    }

    @Override
    public Screen getScreen() {
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int id, long l) {
        // The id parameter is the tapped row position, which is used to look up the colour in the
        // adapter.
        final Color color = adapter.getItem(id);
        adapter.setSelectedColor(color);
        // Only a non-null colour produces a result and closes the dialog.
        if (color != null) {
            Intent data = new Intent();
            data.putExtra(EXTRA_COLOR, color.getStorageKey());
            onResult(Activity.RESULT_OK, data);
            dismiss();
        }
    }
}
