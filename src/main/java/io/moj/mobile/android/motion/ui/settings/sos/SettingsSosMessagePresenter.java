/*
 * Drives an SOS message text field and its character counter. It caps typed text at 120 characters
 * and keeps the counter updated. It clears the field on focus when only the default message is
 * showing, and compares the text against the loaded SosMessage to detect edits. The field starts
 * disabled; setMessageData enables it and stores the baseline that isChanged and
 * getUpdatedMessageData compare against.
 */
package io.moj.mobile.android.motion.ui.settings.sos;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.SosMessage;
import io.moj.mobile.android.motion.util.ViewUtils;

class SettingsSosMessagePresenter implements TextWatcher, View.OnFocusChangeListener {

    /**
     * Enforced while typing, and also used to shorten the default message before comparing it in
     * isChanged.
     */
    private static final int CHARACTER_LIMIT = 120;

    private EditText messageEditText;
    private TextView msgLengthTextView;
    private SosMessage sosMessage;

    SettingsSosMessagePresenter(EditText messageEditText, TextView msgLengthTextView) {
        this.messageEditText = messageEditText;
        this.msgLengthTextView = msgLengthTextView;
        this.messageEditText.addTextChangedListener(this);
        this.messageEditText.setOnFocusChangeListener(this);
        // Stays disabled until setMessageData receives non-null data.
        this.messageEditText.setEnabled(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        // Deleting the excess fires afterTextChanged again with a length within the limit, and
        // that second pass updates the counter. Example: pasting 130 characters deletes 10, then
        // the counter shows 120.
        if (s.length() > CHARACTER_LIMIT) {
            s.delete(CHARACTER_LIMIT, s.length());
        } else {
            msgLengthTextView.setText(messageEditText.getResources().getString(
                    R.string.settings_sos_message_length, s.length()));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When no custom message exists, or it equals the default, focus empties the field so
        // typing starts from blank instead of editing the default text.
        if(hasFocus && sosMessage != null &&
                (sosMessage.getCustomMessage() == null
                        || sosMessage.getCustomMessage().equals(sosMessage.getDefaultMessage()))
                ) {
            messageEditText.setText(null);
        }
    }

    void setMessageData(SosMessage messageData) {
        boolean isCustomMessageEnable =
                messageData != null && messageData.isEnableCustomMessage();
        int textCount = 0;
        if (messageData != null) {
            messageEditText.setEnabled(true);
            // While the field has focus its text is left alone, so incoming data does not
            // overwrite typing; the count then reflects the current text.
            if (!messageEditText.hasFocus()) {
                messageEditText.setText(isCustomMessageEnable
                        ? messageData.getCustomMessage() : messageData.getDefaultMessage());
            }
            textCount = messageEditText.getText().toString().length();
        }
        msgLengthTextView.setText(messageEditText.getResources().getString(
                R.string.settings_sos_message_length, textCount));
        // Becomes the baseline for isChanged and for onFocusChange's default-message check.
        sosMessage = messageData;
    }

    SosMessage getUpdatedMessageData() {

        // Only the enable flag and the custom text are set on the result.
        SosMessage messageData = new SosMessage();

        // The custom message is marked enabled when the text differs from the stored message or a
        // custom message is already enabled.
        messageData.setEnableCustomMessage(isChanged()
                || (sosMessage != null && sosMessage.isEnableCustomMessage()));
        // The field's text is saved as the custom message even when it equals the default.
        messageData.setCustomMessage(messageEditText.getText().toString());

        return messageData;
    }

    void setEditTextOnEditorActionListener(TextView.OnEditorActionListener listener) {
        messageEditText.setOnEditorActionListener(listener);
    }

    void closeKeyboard() {
        ViewUtils.closeSoftKeyboard(messageEditText);
    }

    boolean isChanged() {
        boolean isChanged = false;

        // With no baseline, any text at all counts as a change.
        if (sosMessage == null) { //if it has any text, and if sosMessage is null
            isChanged = !TextUtils.isEmpty(messageEditText.getText());
        } else if (sosMessage.isEnableCustomMessage()) {
            // Example: stored "Help" with field "Help" is unchanged; field "Help!" is changed.
            String customMessage = sosMessage.getCustomMessage();
            // counted as changed when the custom message and the entered
            // message are both empty, or when the texts differ
            if ((TextUtils.isEmpty(customMessage)
                    && TextUtils.isEmpty(messageEditText.getText().toString()))
                    || !TextUtils.equals(customMessage, messageEditText.getText().toString()
            )) {
                isChanged = true;
            } else {
                isChanged = false;
            }
        } else { //This 'else' is the else for 'is custom checkbox checked
            String defaultMessage = sosMessage == null ? null : sosMessage.getDefaultMessage();
            // Example: a 150-character default is compared by its first 120 characters, the most
            // the capped editor can hold.
            if (defaultMessage != null &&
                    defaultMessage.length() > CHARACTER_LIMIT) {
                // a longer default message is shortened to CHARACTER_LIMIT,
                // as the editor does
                defaultMessage = sosMessage.getDefaultMessage().substring(0, CHARACTER_LIMIT);
            }
            if ((TextUtils.isEmpty(defaultMessage)
                    && TextUtils.isEmpty(messageEditText.getText().toString()))
                    || !TextUtils.equals(defaultMessage, messageEditText.getText().toString()
            )) {
                isChanged = true;
            } else {
                isChanged = false;
            }
        }

        return isChanged;
    }
}
