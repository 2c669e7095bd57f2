/*
 * Shows a date picker dialog with a custom header title for choosing a payment expiration date,
 * and passes the result to a Listener. newInstance stores the starting time in the arguments.
 * onCreateDialog reads it back and builds an ExpirationDatePickerDialog with this fragment as its
 * date callback. onDateSet and onCancel then forward to the listener, if one is set. The listener
 * is a plain field rather than an argument, so a recreated fragment has none until
 * setOnDateListener is called again.
 */
package io.moj.mobile.android.motion.ui.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;

import org.joda.time.DateTime;

public class ExpDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String ARG_DATE = "ARG_DATE";
    private Listener listener;

    /**
     * Stores the initial time in milliseconds; passing 0 makes the dialog open on the current
     * date.
     */
    public static ExpDatePickerFragment newInstance(long timeInMillis) {
        ExpDatePickerFragment expDatePickerFragment = new ExpDatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_DATE, timeInMillis);
        expDatePickerFragment.setArguments(bundle);
        return expDatePickerFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DateTime date;
        if(getArguments()!=null) {
            long millisec = getArguments().getLong(ARG_DATE,0);
            // A stored 0, or no arguments at all, falls back to now, so 0 cannot serve as a real
            // starting time.
            if(millisec!=0) {
                date = new DateTime(millisec);
            } else {
                date = DateTime.now();
            }
        } else {
            date = DateTime.now();
        }


        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.datePickerDialogTheme, typedValue, true);
        final int themeResId = typedValue.resourceId;
        // Joda months run 1 to 12 while DatePicker months run 0 to 11, so one is subtracted here;
        // March (3) is passed as 2.
        final ExpirationDatePickerDialog dialog = new ExpirationDatePickerDialog(getActivity(),themeResId,this,date.getYear(), date.getMonthOfYear()-1,date.getDayOfMonth());

        TextView titleTextView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_picker_header,null);
        titleTextView.setText(getString(R.string.payment_expiration_dialog_title));
        dialog.setCustomTitle(titleTextView);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, null, (DialogInterface.OnClickListener)null); // Calling with null listener will hide button


        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(listener!=null) {
            listener.onCancel(dialog);
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if(listener!=null) {
            // Adds the one back so listeners get 1-based months: a picker month of 2 reaches
            // onDateSet as 3, March.
            listener.onDateSet(year,monthOfYear+1,dayOfMonth);
        }
    }

    public void setOnDateListener(Listener listener) {
        this.listener = listener;
    }
    public interface Listener {
        void onDateSet(int year, int month, int day);
        void onCancel(DialogInterface dialogInterface);
    }
}
