/*
 * Manages the card-number field. A text watcher regroups the entered digits into dash-separated
 * blocks of four and shows a card-brand icon at the end of the field. Pressing Next on the
 * keyboard hides the keyboard and tells the listener to move on. addFocus and removeFocus show or
 * hide the soft keyboard, either at once or after a 100 ms post on the container.
 */
package io.moj.mobile.android.motion.ui.payment.add_update;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout;
import io.moj.mobile.android.motion.util.CreditCardUtils;
import io.moj.mobile.android.motion.util.ViewUtils;

public class PaymentCreditCardNumberPresenter implements TextView.OnEditorActionListener {
    private StickyTextInputLayout creditCardEditText;
    private OnActionNextListener listener;
    /**
     * Used only to post the delayed keyboard actions.
     */
    private View container;

    PaymentCreditCardNumberPresenter(View containerView, OnActionNextListener actionListener) {
        container = containerView;
        creditCardEditText = (StickyTextInputLayout) containerView.findViewById(R.id.cc_number);
        creditCardEditText.getEditText().addTextChangedListener(new CreditCardTextWatcher());
        creditCardEditText.getEditText().setOnEditorActionListener(this);
        listener = actionListener;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean result = false;
        // Any other action, or a missing listener, returns false so the editor's default handling
        // applies.
        if (actionId == EditorInfo.IME_ACTION_NEXT && listener != null) {
            removeFocus(false);
            listener.onCreditCardNumberEnteredNextClicked();
            result = true;
        }
        return result;
    }

    /**
     * Returns the text as shown, dashes included, so a 16-digit entry comes back as 19 characters.
     */
    public String getNumber() {
        return creditCardEditText.getText().toString();
    }

    void addFocus(boolean delay) {
        if (delay) {
            // Queued on the container's message loop to run 100 ms later, not run at once.
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.showSoftKeyboard(creditCardEditText.getEditText());
                }
            }, 100);
        } else {
            ViewUtils.showSoftKeyboard(creditCardEditText.getEditText());
        }

    }

    void removeFocus(boolean delay) {
        if (delay) {
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.closeSoftKeyboard(creditCardEditText.getEditText());
                }
            }, 100);
        } else {
            ViewUtils.closeSoftKeyboard(creditCardEditText.getEditText());
        }
    }

    public interface OnActionNextListener {
        void onCreditCardNumberEnteredNextClicked();
    }

    // Groups the entered digits in blocks of four separated by dashes
    private class CreditCardTextWatcher implements TextWatcher {
        private static final String EMPTY_STRING = "";
        /**
         * Despite its name, this separator is a dash; it is stripped from the text and then
         * reinserted every four digits.
         */
        private static final String WHITE_SPACE = "-";
        /**
         * Holds the last formatted text written back to the field, so an unchanged field is not
         * rewritten.
         */
        private String lastSource = EMPTY_STRING;

        /**
         * Guards against re-entry: the setText below fires afterTextChanged again, which would
         * recurse without this flag.
         */
        private boolean isEditing;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (!isEditing) {
                isEditing = true;
                String origin = editable.toString();
                String source = origin.replace(WHITE_SPACE, EMPTY_STRING);
                StringBuilder reformatted = new StringBuilder();

                for (int i = 0; i < source.length(); i++) {
                    // A separator goes before every fourth index after zero; source "12345"
                    // becomes "1234-5", and "123456789" becomes "1234-5678-9".
                    if (i > 0 && (i % 4) == 0) {
                        reformatted.append(WHITE_SPACE);
                    }
                    reformatted.append(source.charAt(i));
                }

                String reformattedStr = reformatted.toString();
                // Skips the rewrite when the field already holds exactly the last formatted text,
                // which leaves both the icon and the cursor alone.
                if (!(TextUtils.equals(lastSource, origin))) {
                    if (!TextUtils.isEmpty(source)) {
                        // The brand icon is looked up from the text with its dashes; when no
                        // digits remain, the icon is cleared instead.
                        creditCardEditText.getEditText().setCompoundDrawables(null, null, CreditCardUtils.getCardDrawableForNumber(creditCardEditText.getContext(), origin), null);
                    } else {
                        creditCardEditText.getEditText().setCompoundDrawables(null, null, null, null);
                    }
                    lastSource = reformattedStr;
                    creditCardEditText.setText(reformattedStr);
                    // Moves the cursor to the end, since the rewrite changes the text length.
                    creditCardEditText.getEditText().setSelection(reformattedStr.length());
                }
                isEditing = false;
            }
        }
    }
}
