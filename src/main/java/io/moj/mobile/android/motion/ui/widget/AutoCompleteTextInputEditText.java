/*
 * Wraps an auto-complete text field so it behaves well inside a TextInputLayout. It adds an error
 * drawable state, lets a threshold of zero show suggestions on empty input, and can turn a
 * one-character soft-keyboard delete into real DEL key events. The view registers itself as its
 * own focus listener, and it chains any listener set from outside, so focus-driven drop-down
 * display keeps working. Backspace capture must be enabled before the input connection is created
 * to take effect.
 */
package io.moj.mobile.android.motion.ui.widget;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import io.moj.mobile.android.motion.R;

public class AutoCompleteTextInputEditText extends AppCompatAutoCompleteTextView implements View.OnFocusChangeListener {
    /**
     * An extra drawable state merged in while the error flag is set, so state-list drawables can
     * style the error look.
     */
    private final static int[] STATE_ERROR = {R.attr.state_error};
    private View.OnFocusChangeListener onFocusChangeListener;
    private boolean overrideThreshold = false;
    private boolean error = false;
    private boolean captureBackspaceOnEmptyField = false;

    public AutoCompleteTextInputEditText(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AutoCompleteTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AutoCompleteTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Calls super directly, because the override below would only store the value and would
        // not install the internal listener.
        super.setOnFocusChangeListener(this);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        // The external listener is kept and called from onFocusChange, instead of replacing the
        // view's own focus handling.
        this.onFocusChangeListener = l;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        if (ic != null) {
            if (captureBackspaceOnEmptyField) {
                ic = new BackspaceInputConnection(ic);
            }
            // An input method reads the hint from EditorInfo, and a hint held by a TextInputLayout
            // parent is not on the field itself, so it is copied over when missing.
            if (outAttrs.hintText == null) {
                ViewParent parent = getParent();
                if (parent instanceof TextInputLayout) {
                    outAttrs.hintText = ((TextInputLayout)parent).getHint();
                }
            }
        }
        return ic;
    }

    @Override
    public void setThreshold(int threshold) {
        super.setThreshold(threshold);
        // AutoCompleteTextView raises a threshold of 0 or less to 1, so a flag records the request
        // for zero instead.
        overrideThreshold = (threshold == 0);
    }

    @Override
    public boolean enoughToFilter() {
        // With the flag set, filtering is allowed even on an empty field.
        return overrideThreshold || super.enoughToFilter();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && overrideThreshold) {
            showDropDown();
        }
        if (onFocusChangeListener != null) {
            onFocusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState;
        if (error) {
            // One slot is reserved for STATE_ERROR before merging it into the returned array.
            drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, STATE_ERROR);
        } else {
            drawableState = super.onCreateDrawableState(extraSpace);
        }
        return drawableState;
    }

    /**
     * This overloads TextView's setError(CharSequence), and it changes only the drawable state,
     * not any error text.
     */
    public void setError(boolean error) {
        this.error = error;
        refreshDrawableState();
    }

    public void enableCaptureBackspaceOnEmptyField(boolean captureBackspaceOnEmptyField) {
        this.captureBackspaceOnEmptyField = captureBackspaceOnEmptyField;
    }

    private static class BackspaceInputConnection extends InputConnectionWrapper {

        public BackspaceInputConnection(InputConnection target) {
            super(target, true);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            boolean dispatched = true;
            // A single character deleted before the cursor (1, 0) becomes a DEL down/up pair, so
            // key listeners see the backspace. The up event is sent only if the down event was
            // accepted, and the method returns true only if both were. Any other lengths are
            // deleted normally.
            if (beforeLength == 1 && afterLength == 0) {
                dispatched = sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            } else {
                dispatched = super.deleteSurroundingText(beforeLength, afterLength);
            }
            return dispatched;
        }
    }
}
