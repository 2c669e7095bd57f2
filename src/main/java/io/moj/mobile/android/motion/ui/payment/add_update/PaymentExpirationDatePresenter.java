/*
 * Manages the expiry field, which is covered by an interceptor view. A tap parses the current
 * MM/yy text, opens an ExpDatePickerFragment at that date and receives the choice in onDateSet,
 * which fills the field, stores month and year and advances focus. The OnDialogActionListener is
 * told about the tap, the chosen date and a cancel, so the card fragment can manage focus around
 * the dialog. getExpMonth and getExpYear return null until a date has been picked.
 */
package io.moj.mobile.android.motion.ui.payment.add_update;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.widget.ExpDatePickerFragment;
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

class PaymentExpirationDatePresenter implements View.OnClickListener, ExpDatePickerFragment.Listener {
    private static final String TIME_PICKER_DIALOG_TAG = "TIME_PICKER_DIALOG_TAG";
    /**
     * Two-digit month, slash, two-digit year, in the device default locale; both parsing in
     * onClick and display in onDateSet use it.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("MM/yy", Locale.getDefault());

    private PaymentAddCardFragment targetFragment;
    private StickyTextInputLayout expiryDateEditText;
    private View clickInterceptor;
    /**
     * Stored as plain decimal strings of the picker's values, with no zero padding: month 7 is
     * kept as "7".
     */
    private String month;
    private String year;

    interface OnDialogActionListener {
        void onExpiryDateFieldClicked();
        void onDateSet();
        void onCancel();
    }
    private OnDialogActionListener listener;

    PaymentExpirationDatePresenter(View view,
            StickyTextInputLayout editText,
            PaymentAddCardFragment fragment,
            OnDialogActionListener expirationListener) {
        clickInterceptor = view;
        targetFragment = fragment;
        expiryDateEditText = editText;
        listener = expirationListener;
        clickInterceptor.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_expiration_interceptor:
                if (listener != null) {
                    listener.onExpiryDateFieldClicked();
                }
                String dateStr = expiryDateEditText.getText().toString();
                Date date = null;
                // Empty text skips parsing, so the picker opens at the current time.
                if (!TextUtils.isEmpty(dateStr)) {
                    try {
                        date = DATE_FORMATTER.parse(dateStr);

                    } catch(ParseException ex) {
                        // On a parse failure the field shows an error and the picker is not
                        // opened.
                        expiryDateEditText.setError("Invalid Expiration format");
                        break;
                    }
                }
                DateTime now = new DateTime();
                DateTime dateTime = date == null ? now : new DateTime(date);

                // A parsed MM/yy lands on day 1 of that month, so a date before now gets today's
                // day of month, capped at that month's length; if today is the 31st and the month
                // has 30 days, day 30 is used.
                if (dateTime.isBefore(now)) {
                    dateTime = dateTime.withDayOfMonth(Math.min(now.getDayOfMonth(), dateTime.dayOfMonth().getMaximumValue()));
                }
                ExpDatePickerFragment expirationDateDialog = ExpDatePickerFragment.newInstance(dateTime.getMillis());
                expirationDateDialog.setOnDateListener(this);
                expirationDateDialog.show(targetFragment.getFragmentManager(), TIME_PICKER_DIALOG_TAG);
                break;
        }
    }

    @Override
    public void onDateSet(int year, int month, int day) {
        this.month = String.valueOf(month);
        this.year = String.valueOf(year);
        // Joda counts months from 1 to 12, so the picker must report month in that range; month 7
        // formats back as "07".
        DateTime dateTime = new DateTime(year, month, day, 0, 0);
        expiryDateEditText.setText(DATE_FORMATTER.format(dateTime.toDate()));
        // Advances focus as if the user had pressed Next on the field.
        expiryDateEditText.getEditText().onEditorAction(EditorInfo.IME_ACTION_NEXT);
        if (listener != null) {
            listener.onDateSet();
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    String getExpYear() {
        return year;
    }

    String getExpMonth() {
        return month;
    }

    void setFocus() {
        onClick(clickInterceptor);
    }
}
