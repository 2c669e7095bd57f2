/*
 * Manages the ZIP code field, the field where the form is submitted. Pressing Done on the keyboard
 * asks the listener to save the card. addFocus and removeFocus show or hide the soft keyboard,
 * either at once or posted 100 ms later on the field itself.
 */
package io.moj.mobile.android.motion.ui.payment.add_update;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout;
import io.moj.mobile.android.motion.util.ViewUtils;

public class PaymentZipCodePresenter implements TextView.OnEditorActionListener {
    private StickyTextInputLayout zipCodeEditText;
    private OnActionDoneListener listener;

    PaymentZipCodePresenter(StickyTextInputLayout editText, OnActionDoneListener doneListener) {
        zipCodeEditText = editText;
        listener = doneListener;
        zipCodeEditText.getEditText().setOnEditorActionListener(this);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean result = false;
        // Any other action, or a missing listener, returns false so the editor's default handling
        // applies.
        if (actionId == EditorInfo.IME_ACTION_DONE && listener != null) {
            listener.saveCreditCard();
            result = true;
        }
        return result;
    }

    /**
     * Returns the text exactly as typed, with no trimming or checks.
     */
    String getZipCode() {
        return zipCodeEditText.getText().toString();
    }

    void addFocus(boolean delay) {
        if (delay) {
            // Queued on the field's own message loop to run 100 ms later.
            zipCodeEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.showSoftKeyboard(zipCodeEditText.getEditText());
                }
            }, 100);
        } else {
            ViewUtils.showSoftKeyboard(zipCodeEditText.getEditText());
        }
    }

    void removeFocus(boolean delay) {
        if (delay) {
            zipCodeEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.closeSoftKeyboard(zipCodeEditText.getEditText());
                }
            }, 100);
        } else {
            ViewUtils.closeSoftKeyboard(zipCodeEditText.getEditText());
        }

    }

    public interface OnActionDoneListener {
        public void saveCreditCard();
    }
}
