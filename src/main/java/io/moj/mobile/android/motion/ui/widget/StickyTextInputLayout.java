/*
 * A composite text field that inflates a floating-hint input with an auto-complete edit text, a
 * country-code label, a show/hide password toggle, a clear icon, an error line and a footer bar.
 * Text changes and focus changes both lead to onUpdateTextState, which marks the layout activated
 * when it has focus or text and shows the clear icon. Activation and a custom error flag become
 * drawable states, and drawableStateChanged pushes them back down: the footer thickens when
 * activated, and the edit text receives the enabled and error flags. Styled attributes read at
 * inflation set the input type, which decides whether the toggle and country code appear.
 */
package io.moj.mobile.android.motion.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.ViewUtils;

public class StickyTextInputLayout extends FrameLayout implements View.OnFocusChangeListener, View.OnClickListener,
                                                                  TextWatcher {

    private static final String TAG = StickyTextInputLayout.class.getSimpleName();
    /**
     * Hidden-password type the toggle switches back to: the text class plus the password
     * variation, so typed characters are masked.
     */
    private static final int INPUT_TYPE_PASSWORD_HIDDEN = InputType.TYPE_TEXT_VARIATION_PASSWORD
                                                          | InputType.TYPE_CLASS_TEXT;
    /**
     * Visible-password variation used when the toggle reveals the text; togglePasswordVisibility
     * tells the two states apart by this variation alone.
     */
    private static final int INPUT_TYPE_PASSWORD_SHOWN = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    /**
     * Extra drawable state merged in by onCreateDrawableState while hasError is true, so state
     * selectors can match state_error.
     */
    private static final int[] STATE_ERROR = {R.attr.state_error};

    /**
     * Footer bar heights in pixels, converted from 1dp and 2dp in createView; the active height is
     * used while the layout is activated.
     */
    private int inactiveFooterHeight;
    private int activeFooterHeight;

    private TextInputLayout textInputLayout;
    private AutoCompleteTextInputEditText editText;
    private View countryCodeContainer;
    private TextView countryCodeTextView;
    private TextView errorTextView;
    private TintableImageView clearImageView;
    private TextView showTextView;
    private View footerView;

    private View.OnClickListener countrySelectorClickListener;
    private View.OnClickListener clearClickListener;
    private View.OnClickListener showHideClickListener;
    private View.OnClickListener editTextClickListener;
    /**
     * Last hint passed to setHint, kept so that clearing an error can put back the hint that
     * setError(String) removed.
     */
    private CharSequence hint;
    private String errorMessage;
    /**
     * Source of the state_error drawable state; both setError overloads set it.
     */
    private boolean error = false;
    /**
     * When true, the clear icon appears whenever the field has text.
     */
    private boolean clearable;
    private boolean captureEmptyBackspace;

    public StickyTextInputLayout(Context context) {
        super(context);
        createView(context, null, 0);
    }

    public StickyTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView(context, attrs, 0);
    }

    public StickyTextInputLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createView(context, attrs, defStyle);
    }

    /**
     * Inflates the layout into this view; because attachToRoot is true, the returned root is this
     * layout itself. Listeners on the edit text, country code and clear icon are wired before the
     * attributes are applied, so the setText call below already runs onUpdateTextState.
     */
    public View createView(Context context, AttributeSet attrs, int defStyle) {
        View root = LayoutInflater.from(context).inflate(R.layout.view_sticky_text_input_layout, this, true);

        textInputLayout = (TextInputLayout) root.findViewById(R.id.text_input);
        editText = (AutoCompleteTextInputEditText) root.findViewById(R.id.edit_text);
        editText.addTextChangedListener(this);
        countryCodeContainer = root.findViewById(R.id.container_country_code);
        countryCodeTextView = (TextView)countryCodeContainer.findViewById(R.id.txt_country_code);
        countryCodeTextView.setOnClickListener(this);
        errorTextView = (TextView) root.findViewById(R.id.txt_error);
        clearImageView = (TintableImageView) root.findViewById(R.id.img_clear);
        clearImageView.setOnClickListener(this);
        showTextView = (TextView) root.findViewById(R.id.txt_show);
        footerView = root.findViewById(R.id.footer);

        activeFooterHeight = (int) ViewUtils.dpToPx(getResources(), 2f);
        inactiveFooterHeight = (int) ViewUtils.dpToPx(getResources(), 1f);

        TypedArray a = null;
        try {
            // Reads two theme attributes, the hint text color and the accent color, to tint the
            // clear icon; -1 marks an attribute that was not found.
            a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorHint, R.attr.accentOneColor});
            int hintColor = a.getColor(0, -1);
            int activatedTextColor = a.getColor(1, -1);
            // The non-activated tint is the accent color when the theme has one and the hint color
            // otherwise; the tint is applied only if this value resolved.
            int editTextColor = a.getColor(1, hintColor);
            if (editTextColor != -1) {
                int[][] states = new int[][] {
                    new int[] {android.R.attr.state_activated},
                    new int[] { -android.R.attr.state_activated},
                };
                int[] colors = new int[] {
                    activatedTextColor, editTextColor
                };
                // The activated state is listed first, so the activated color wins whenever
                // state_activated is present.
                clearImageView.setColorFilter(new ColorStateList(states, colors));
            }
        } finally {
            if (a != null) {
                a.recycle();
            }
        }

        // The same TypedArray variable is reused for this view's own styleable attributes, which
        // are looked up by index within R.styleable.StickyTextInputLayout.
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.StickyTextInputLayout, defStyle, 0);

            // The input type is applied first. With no attribute, TYPE_NULL is passed, which is
            // neither a password type nor a phone type, so the toggle stays as inflated and the
            // country code is hidden.
            setInputType(a.getInt(6, EditorInfo.TYPE_NULL));
            int nextFocusDownId = a.getInt(2, -1);
            if (nextFocusDownId != -1) {
                editText.setNextFocusDownId(nextFocusDownId);
            }

            int nextFocusForwardId = a.getInt(9, -1);
            if (nextFocusForwardId != -1) {
                editText.setNextFocusForwardId(nextFocusForwardId);
            }

            // -1 is the "not set" marker for each optional attribute below; only values that are
            // actually present override the edit text's defaults.
            float textSize = a.getDimension(0, -1f);
            if (textSize != -1) {
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            int hintAppearanceId = a.getResourceId(14, -1);
            if (hintAppearanceId != -1) {
                textInputLayout.setHintTextAppearance(hintAppearanceId);
            }

            String text = a.getString(3);
            // setText triggers onTextChanged, but clearable is still false at this point;
            // setClearable further down re-runs onUpdateTextState with the real flag.
            setText(text);

            String hint = a.getString(4);
            setHint(hint);

            int maxLength = a.getInt(5, -1);
            if (maxLength != -1) {
                setMaxLength(maxLength);
            }

            int imeOptions = a.getInt(7, -1);
            if (imeOptions != -1) {
                editText.setImeOptions(imeOptions);
            }

            // This view's own attribute, read from its attrs like the others here.
            captureEmptyBackspace = a.getBoolean(10, false);
            editText.enableCaptureBackspaceOnEmptyField(captureEmptyBackspace);

            int completionThreshold = a.getInt(12, -1);
            if (completionThreshold != -1) {
                editText.setThreshold(completionThreshold);
            }

            boolean clearable = a.getBoolean(11, false);
            setClearable(clearable);

            // When this flag is set, the left padding of the input layout, the edit text and the
            // error line is zeroed, and the other three sides are kept.
            boolean hasPadding = a.getBoolean(13, false);
            if (hasPadding) {
                textInputLayout.setPadding(0, textInputLayout.getPaddingTop(), textInputLayout.getPaddingRight(),
                                           textInputLayout.getPaddingBottom()
                );
                editText.setPadding(
                    0, editText.getPaddingTop(), editText.getPaddingRight(), editText.getPaddingBottom());
                errorTextView.setPadding(0, errorTextView.getPaddingTop(), errorTextView.getPaddingRight(),
                                         errorTextView.getPaddingBottom()
                );
            }
        } finally {
            if (a != null) {
                a.recycle();
            }
        }

        editText.setOnFocusChangeListener(this);

        return root;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState;
        if (hasError()) {
            drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, STATE_ERROR);
        } else {
            drawableState = super.onCreateDrawableState(extraSpace);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        boolean activated = false;
        boolean enabled = false;
        boolean error = false;
        int[] states = getDrawableState();
        for (int state : states) {
            switch (state) {
                case android.R.attr.state_enabled:
                    enabled = true;
                    break;
                case android.R.attr.state_activated:
                    activated = true;
                    break;
                case R.attr.state_error:
                    error = true;
                    break;
            }
        }

        onActivatedChanged(activated);
        onEnabledChanged(enabled);
        onErrorChanged(error);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus && editTextClickListener != null) {
            editTextClickListener.onClick(view);
        }
        OnFocusChangeListener thisListener = getOnFocusChangeListener();
        if (thisListener != null) {
            thisListener.onFocusChange(this, hasFocus);
        }

        onUpdateTextState();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_country_code:
                if (countrySelectorClickListener != null) {
                    countrySelectorClickListener.onClick(view);
                }
                break;
            case R.id.txt_show:
                if (showHideClickListener != null) {
                    showHideClickListener.onClick(view);
                }
                togglePasswordVisibility();
                break;
            case R.id.img_clear:
                if (clearClickListener != null) {
                    clearClickListener.onClick(view);
                }
                editText.setText(null);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onUpdateTextState();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Replaces all existing input filters with a single length filter.
     */
    public void setMaxLength(int maxLength) {
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    }

    public void setClearable(boolean clearable) {
        this.clearable = clearable;
        onUpdateTextState();
    }

    public void setTextIsSelectable(boolean isSelectable) {
        editText.setTextIsSelectable(isSelectable);
    }

    /**
     * A password variation reveals the toggle and makes it clickable; the country code container
     * shows only for a plain phone class.
     */
    public void setInputType(int type) {
        editText.setInputType(type);

        if (isPasswordInputType(type)) {
            showTextView.setVisibility(VISIBLE);
            showTextView.setOnClickListener(this);
        }

        countryCodeContainer.setVisibility(isPhoneNumberInputType(type) ? VISIBLE : GONE);
    }

    public AutoCompleteTextInputEditText getEditText() {
        return editText;
    }

    public boolean requestEditTextFocus() {
        return editText.requestFocus();
    }

    public void addTextChangedListener(TextWatcher listener) {
        editText.addTextChangedListener(listener);
    }

    public void removeTextChangedListener(TextWatcher listener) {
        editText.removeTextChangedListener(listener);
    }

    public void onActivatedChanged(boolean activated) {
        setFooterHeight(activated ? activeFooterHeight : inactiveFooterHeight);
    }

    public void onEnabledChanged(boolean enabled) {
        editText.setEnabled(enabled);
    }

    public void onErrorChanged(boolean error) {
        editText.setError(error);
    }

    /**
     * The layout is activated while focused or non-empty. Example: unfocused with the text "abc",
     * it stays activated and the footer keeps the 2dp height; focused and empty is also activated;
     * unfocused and empty drops to 1dp.
     */
    public void onUpdateTextState() {
        boolean hasText = hasText();

        setActivated(editText.hasFocus() || hasText);

        setIconVisibility(hasText);
    }

    public <T extends ListAdapter & Filterable> void setCompletionAdapter(T adapter) {
        editText.setAdapter(adapter);
    }

    /**
     * Sets only the flag and refreshes the drawable state; unlike the String overload, it leaves
     * the hint and the error line alone.
     */
    public void setError(boolean error) {
        this.error = error;

        invalidate();
        refreshDrawableState();
    }

    public void setError(int errorResId) {
        setError(getContext().getString(errorResId));
    }

    /**
     * A null or empty message clears the error. With a message, the floating hint is removed and
     * the message is shown. On clearing, the saved hint returns and the error line becomes
     * INVISIBLE, so it keeps its space in the layout.
     */
    public void setError(String errorMessage) {
        this.errorMessage = errorMessage;

        error = !TextUtils.isEmpty(errorMessage);

        if (hasError()) {
            textInputLayout.setHint(null);
            errorTextView.setText(errorMessage);
            errorTextView.setVisibility(VISIBLE);
        } else {
            textInputLayout.setHint(hint);
            errorTextView.setText(null);
            errorTextView.setVisibility(INVISIBLE);
        }

        invalidate();
        refreshDrawableState();
    }

    public boolean hasError() {
        return error;
    }

    public void setText(int resId) {
        editText.setText(resId);
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setTextSize(int unit, float size) {
        editText.setTextSize(unit, size);
    }

    public void setHint(CharSequence hint) {
        // Stored so that setError(String) can restore it once an error is cleared.
        this.hint = hint;

        textInputLayout.setHint(hint);
    }

    public Editable getText() {
        return editText.getText();
    }

    public boolean hasText() {
        // Example: "" gives false and "a" gives true; activation and the clear icon depend on this
        // result.
        return editText.getText().length() > 0;
    }

    public void setCountryCode(CharSequence countryCode) {
        countryCodeTextView.setText(countryCode);
    }

    public CharSequence getCountryCode() {
        return countryCodeTextView.getText();
    }

    public void setOnCountryCodeClickListener(View.OnClickListener listener) {
        this.countrySelectorClickListener = listener;
    }

    public void setOnClearClickListener(View.OnClickListener listener) {
        this.clearClickListener = listener;
    }

    public void setOnShowHideClickListener(View.OnClickListener listener) {
        this.showHideClickListener = listener;
    }

    public void setOnEditTextClickListener(View.OnClickListener listener) {
        this.editTextClickListener = listener;
    }

    public boolean isVisiblePasswordInputType() {
        return isVisiblePasswordInputType(editText.getInputType());
    }

    public boolean isCountryCodeContainerVisible() {
        return countryCodeContainer.getVisibility() == VISIBLE;
    }

    /**
     * Changes the footer's current layout params and sets them back so the new height is laid out.
     */
    private void setFooterHeight(int height) {
        ViewGroup.LayoutParams layoutParams = footerView.getLayoutParams();
        layoutParams.height = height;

        footerView.setLayoutParams(layoutParams);
    }

    private void setIconVisibility(boolean visible) {
        // Both conditions must hold: a clearable field with text shows the icon, and anything else
        // removes it from layout with GONE.
        clearImageView.setVisibility(clearable && visible ? VISIBLE : GONE);
    }

    private void togglePasswordVisibility() {
        // Decides from the variation bits alone. A visible password switches to the hidden type
        // and the label "show"; anything else switches to the visible type and the label "hide".
        boolean showing = isVisiblePasswordInputType(editText.getInputType());

        editText.setInputType(showing ? INPUT_TYPE_PASSWORD_HIDDEN : INPUT_TYPE_PASSWORD_SHOWN);
        showTextView.setText(showing ? R.string.show : R.string.hide);

        // Moves the cursor to the end of the text after the input type changes.
        editText.setSelection(editText.length());
    }

    private static boolean isPasswordInputType(int inputType) {
        // Example: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD matches, but
        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD does not, so a field declared as a visible password
        // gets no toggle.
        final int variation = inputType & InputType.TYPE_MASK_VARIATION;
        return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }

    private static boolean isVisiblePasswordInputType(int inputType) {
        final int variation = inputType & InputType.TYPE_MASK_VARIATION;
        return variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    }

    private static boolean isPhoneNumberInputType(int inputType) {
        // Class and variation bits are both compared, so only the phone class with no variation
        // bits matches; flag bits outside these masks are ignored.
        final int type = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return type == InputType.TYPE_CLASS_PHONE;
    }

}
