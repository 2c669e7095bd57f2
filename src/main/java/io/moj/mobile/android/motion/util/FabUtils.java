/*
 * Recolours a floating action button's icon to match its activated state and, below API 23, also
 * swaps its background tint between a checked and an unchecked colour.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;

public class FabUtils {

    public static void setActivated(FloatingActionButton fab, boolean isActivated, @ColorRes int colorFabIdDefault) {
        if (fab != null && fab.getContext() != null) {
            fab.setActivated(isActivated);

            if (fab.getDrawable() != null) {
                Context context = fab.getContext();
                ColorStateList colorStateList = ContextCompat.getColorStateList(context, colorFabIdDefault);
                int normalColor = colorStateList.getDefaultColor();
                int[] drawableState = fab.getDrawableState();
                // The drawable state is read after setActivated, so it already includes the new
                // activated flag; a state the colour list doesn't cover falls back to the list's
                // default colour.
                int newColor = colorStateList.getColorForState(drawableState, normalColor);
                // mutate() keeps the filter off other drawables that share this icon's state;
                // SRC_IN paints the icon's shape in the chosen colour.
                fab.getDrawable().mutate().setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public static void setActivated(FloatingActionButton fab, boolean isActivated, @ColorRes int colorFabIdDefault, @ColorRes int colorChecked, @ColorRes int colorUnchecked) {
        setActivated(fab, isActivated, colorFabIdDefault);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setBackgroundPreMarshmallow(fab, isActivated, colorChecked, colorUnchecked);
        }
    }

    /**
     * Picks colorChecked when checked is true, otherwise colorUnchecked, and applies it as a
     * single-colour tint for every state.
     */
    public static void setBackgroundPreMarshmallow(FloatingActionButton fab, boolean checked, @ColorRes int colorChecked, @ColorRes int colorUnchecked) {
        @ColorRes int resId = colorUnchecked;
        if (checked) {
            resId = colorChecked;
        }
        //noinspection deprecation
        fab.setBackgroundTintList(ColorStateList.valueOf(fab.getContext().getResources().getColor(resId)));
    }
}
