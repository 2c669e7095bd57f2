/*
 * Shows a single-choice dialog listing every MeasurementUnit, with the unit passed to newInstance
 * preselected, and reports the chosen unit to OnUnitSelectListener when the positive button is
 * pressed. The initial unit travels as its key in the fragment arguments. The current choice lives
 * in selectedIndex: item taps update it and the positive button reads it.
 */
package io.moj.mobile.android.motion.ui.settings.account;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.model.MeasurementUnit;
import io.moj.mobile.android.motion.ui.BaseDialogFragment;

public class UnitSelectorDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private static final String ARG_INITIAL_UNIT = "ARG_INITIAL_UNIT";
    public static final String TAG = UnitSelectorDialogFragment.class.getSimpleName();

    /**
     * Stores the unit's key rather than the enum in the arguments; initialUnit must be non-null
     * because getKey is called on it.
     */
    public static UnitSelectorDialogFragment newInstance(final MeasurementUnit initialUnit) {
        Bundle args = new Bundle();
        args.putString(ARG_INITIAL_UNIT, initialUnit.getKey());
        UnitSelectorDialogFragment fragment = new UnitSelectorDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Position in MeasurementUnit.values() of the highlighted choice; it stays 0, the first unit,
     * if the initial key matches no unit.
     */
    private int selectedIndex;
    private OnUnitSelectListener listener;

    public UnitSelectorDialogFragment() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.settings_general_unit_selector_dialog_button_positive, this);

        final MeasurementUnit initialUnit = MeasurementUnit.fromKey(getArguments().getString(ARG_INITIAL_UNIT));

        ArrayAdapter<String> choiceAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);
        final MeasurementUnit[] units = MeasurementUnit.values();
        // The list follows the order of values(), so list position i is ordinal i, and that
        // position is what fromOrdinal later receives.
        for (int i = 0; i < units.length; ++i) {
            MeasurementUnit unit = units[i];
            choiceAdapter.add(getContext().getString(unit.getResId()));
            if (unit == initialUnit) {
                selectedIndex = i;
            }
        }

        return builder.setSingleChoiceItems(choiceAdapter, selectedIndex, this)
               .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Item taps arrive with which set to the non-negative row position, while buttons use
        // negative constants; the cancel button has a null listener, so the positive button is the
        // only button that reaches here.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            MeasurementUnit selected = MeasurementUnit.fromOrdinal(selectedIndex);
            if (listener != null) {
                listener.onUnitSelected(selected);
            }
        } else if (which >= 0) {
            // it's the index of the selected item
            selectedIndex = which;
        }
    }

    @Override
    public Screen getScreen() {
        return Screen.SETTINGS_UNIT_SELECTOR;
    }

    public void setListener(final OnUnitSelectListener listener) {
        this.listener = listener;
    }

    public interface OnUnitSelectListener {
        void onUnitSelected(MeasurementUnit unit);
    }
}
