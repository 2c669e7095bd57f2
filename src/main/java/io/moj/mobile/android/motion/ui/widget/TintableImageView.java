/*
 * Keeps a ColorStateList and applies the color that matches the current drawable state as a plain
 * color filter. This happens each time the state changes or a new list is set.
 */
package io.moj.mobile.android.motion.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView whose color filter can follow its drawable state (selected, activated, ...).
 */
public class TintableImageView extends AppCompatImageView {

    private ColorStateList tint;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Overloads setColorFilter with a state list. Null stops further updates but leaves the last
     * applied filter in place.
     */
    public void setColorFilter(ColorStateList tint) {
        this.tint = tint;
        updateTint();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateTint();
    }

    private void updateTint() {
        if (tint != null) {
            // Falls back to the list's default color when no state matches.
            setColorFilter(tint.getColorForState(getDrawableState(), tint.getDefaultColor()));
        }
    }
}
