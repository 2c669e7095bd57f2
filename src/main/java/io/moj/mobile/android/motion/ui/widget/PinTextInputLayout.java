/*
 * Builds a PIN entry row with one input field per digit and keeps input moving strictly left to
 * right. init inflates the layout and adds the fields, enabling only the first. Every text change
 * rebuilds the PIN from the filled fields on the left, enables and focuses the next field,
 * disables the rest, and reports the PIN. The delete key in an empty field clears the previous
 * field and moves back to it. Touches on the row pull focus back to the current field. setError
 * shows a message under the row and flags every field.
 */
package io.moj.mobile.android.motion.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class PinTextInputLayout extends FrameLayout implements TextWatcher, View.OnKeyListener {


    private OnPinChangedListener listener;
    private TextView errorTextView;

    /**
     * One field per digit in left-to-right order, sized to the digit count in init and not changed
     * afterwards.
     */
    private List<StickyTextInputLayout> textViews;


    public PinTextInputLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public PinTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PinTextInputLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {

        View root = LayoutInflater.from(context).inflate(R.layout.view_pin_text_input_layout,this,true);
        errorTextView = (TextView) root.findViewById(R.id.txt_error);
        LinearLayout inputContainer = (LinearLayout) root.findViewById(R.id.container_edit_texts);
        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.PinTextInputLayout, defStyle, 0);
        try {


            int inputType = a.getInt(R.styleable.PinTextInputLayout_pin_input_type,EditorInfo.TYPE_NULL);
            // -1 marks the attribute as absent, leaving the fields' own padding in place.
            int padding = (int) a.getDimension(R.styleable.PinTextInputLayout_pin_padding,-1);

            // Defaults to four digits. Each field gets zero width and weight 1/digits, so four
            // fields take a quarter of the row each.
            final int digits = a.getInt(R.styleable.PinTextInputLayout_pin_digits,4);
            textViews = new ArrayList<>(digits);
            final float weight = (1.0f)/digits;
            for (int i=0; i<digits; i++) {
                final StickyTextInputLayout textInput = new StickyTextInputLayout(context,attrs,defStyle);
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);

                textInput.setLayoutParams(layoutParams);
                textInput.setInputType(inputType);
                textInput.setTextIsSelectable(false);
                textInput.setMaxLength(1);
                textInput.addTextChangedListener(this);
                // Only the first field starts enabled; onTextChanged enables the others one at a
                // time as digits are filled.
                if(i>0) {
                    textInput.setEnabled(false);
                }
                EditText editText = textInput.getEditText();
                // The key listener on each inner EditText is what lets onKey see delete presses in
                // an empty field.
                editText.setOnKeyListener(this);
                if(padding != -1) {
                    // Only the horizontal padding is replaced, on both the EditText and its
                    // parent; the vertical padding reuses the EditText's existing top and bottom.
                    editText.setPadding(padding,editText.getPaddingTop(),padding,editText.getPaddingBottom());
                    ((View)editText.getParent()).setPadding(padding,editText.getPaddingTop(),padding,editText.getPaddingBottom());
                }
                editText.setGravity(Gravity.CENTER_HORIZONTAL);

                inputContainer.addView(textInput);
                textViews.add(textInput);
            }


        } finally {
            a.recycle();
        }
    }



    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Ignore
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Ignore
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The event's own arguments are ignored and the PIN is rebuilt from all fields, so a
        // change in any field is handled the same way.
        String text = getText();
        int index = getCurrentIndex(text);
        setFocus(index);
        for (int i=0; i<textViews.size(); i++) {
            StickyTextInputLayout textView = textViews.get(i);
            // Every field except the current one is disabled, so typing can only go into the first
            // empty field, or into the last field once all are filled.
            if (i != index) {
                textView.setEnabled(false);
            }
        }
        if(listener!=null) {
            listener.onPinChanged(text);
        }
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down half of a delete press is handled, so one press acts once.
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
            final View currentTextView = textViews.get(getCurrentIndex(getText())).getEditText();
            // Deleting in an empty field clears the previous digit and moves back to it
            if(v.equals(currentTextView) && ((EditText)v).getText().length()<=0) {
                for(int i =0; i<textViews.size();i++) {
                    final View textView = textViews.get(i).getEditText();
                    // The first field has no predecessor, so delete in an empty first field does
                    // nothing here. Clearing the previous field fires onTextChanged, which makes
                    // that field current again.
                    if(v.equals(textView) && i>0) {
                        StickyTextInputLayout previousTextView = textViews.get(i-1);
                        previousTextView.setText(null);
                        previousTextView.requestFocus();
                        break;
                    }
                }
            }
        }
        // Returning false leaves the key event to the EditText's normal handling.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Before the touch is dispatched, focus is moved back to the current field, so a tap
        // anywhere on the row lands on the next digit to type.
        int index = getCurrentIndex(getText());
        setFocus(index);
        return super.onInterceptTouchEvent(ev);
    }

    public void setError(int stringResourceId) {
        setError(getContext().getString(stringResourceId));
    }

    public void setError(String errorString) {
        // A null or empty string clears the error: the message view is set to GONE and every
        // field's error flag is turned off.
        final boolean isError = !TextUtils.isEmpty(errorString);
        errorTextView.setText(errorString);
        errorTextView.setVisibility(isError?VISIBLE:GONE);
        for (StickyTextInputLayout textView : textViews) {
            textView.setError(isError);
        }
    }

    public void setText(CharSequence text) {
        for(int i = 0; i< textViews.size(); i++) {
            // Field i gets character i of the text. Fields past its end, or all fields when text
            // is null, are set to null, and characters beyond the digit count are dropped.
            final String s = text != null && i< text.length()? String.valueOf(text.charAt(i)):null;
            textViews.get(i).setText(s);
        }

    }

    /**
     * Stops at the first empty field, so fields holding 1, empty and 3 give "1". The result is the
     * unbroken run typed from the left.
     */
    public String getText() {
        final StringBuilder text = new StringBuilder();
        for (StickyTextInputLayout textView : textViews) {
            final CharSequence digit = textView.getText();
            if(digit.length()>0) {
                text.append(digit);
            } else {
                break;
            }
        }
        return text.toString();
    }

    public int getDigits() {
        return textViews.size();
    }

    public void setOnPinChangedListener(OnPinChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Enables the field at index and passes its EditText to ViewUtils.showSoftKeyboard. The index
     * must lie between 0 and getDigits() − 1.
     */
    public void setFocus(int index) {
        final StickyTextInputLayout nextTextView = textViews.get(index);
        nextTextView.setEnabled(true);
        ViewUtils.showSoftKeyboard(nextTextView.getEditText());
    }

    /**
     * Caps the prefix length at the last field. With four digits, "12" gives index 2, and a full
     * "1234" gives 3 rather than 4.
     */
    public int getCurrentIndex(String text) {
        return Math.min(text.length(),textViews.size()-1);
    }

    public interface OnPinChangedListener {
        void onPinChanged(String pin);
    }
}
