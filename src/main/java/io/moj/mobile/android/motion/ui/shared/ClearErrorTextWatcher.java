/*
 * Does its work only in onTextChanged. On each change it drops the layout's error, so an error
 * stays visible until the user next edits the field.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.text.Editable;
import android.text.TextWatcher;

import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout;

/**
 * Clears the error shown on a field as soon as the user edits it.
 */
public class ClearErrorTextWatcher implements TextWatcher {

    private final StickyTextInputLayout textInputLayout;

    public ClearErrorTextWatcher(StickyTextInputLayout textInputLayout) {
        this.textInputLayout = textInputLayout;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The check skips setError on keystrokes made while no error is shown.
        if (textInputLayout.hasError()) {
            // The cast fixes the argument type, which decides which setError overload runs. A null
            // error clears it.
            textInputLayout.setError((String) null);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
