/*
 * Builds Snackbars and then recolours them from theme attributes held by each constant. Both make
 * overloads create the platform Snackbar and pass it through setTheme. A value of 0 in either
 * field means that colour is left as the Snackbar default. DEFAULT changes nothing, and PRIMARY
 * only sets the action text colour.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;

import io.moj.mobile.android.motion.R;

/**
 * Container to allow (sorta) theming of snackbars: background color and action text color,
 * both resolved from theme attributes.
 */
public enum ThemedSnackbar {

    DEFAULT(0, 0),
    PRIMARY(0, R.attr.primaryBackgroundColor);

    /**
     * Theme attribute ids, not colours; 0 means this colour is not applied.
     */
    private final int backgroundColor;
    private final int actionTextColor;

    ThemedSnackbar(int backgroundColor, int actionTextColor) {
        this.backgroundColor = backgroundColor;
        this.actionTextColor = actionTextColor;
    }

    public Snackbar make(View parent, int textResId, int duration) {
        return setTheme(parent, Snackbar.make(parent, textResId, duration));
    }

    public Snackbar make(View parent, String text, int duration) {
        return setTheme(parent, Snackbar.make(parent, text, duration));
    }

    /**
     * One TypedValue serves both lookups, and resolveAttribute overwrites it each time. Each
     * attribute must resolve to a colour resource, because resourceId is what gets passed to
     * ContextCompat.getColor.
     */
    private Snackbar setTheme(View parent, Snackbar snackbar) {
        TypedValue typedValue = new TypedValue();
        if (backgroundColor != 0) {
            parent.getContext().getTheme().resolveAttribute(backgroundColor, typedValue, true);
            snackbar.getView().setBackgroundColor(
                    ContextCompat.getColor(parent.getContext(), typedValue.resourceId));
        }
        if (actionTextColor != 0) {
            parent.getContext().getTheme().resolveAttribute(actionTextColor, typedValue, true);
            snackbar.setActionTextColor(
                    ContextCompat.getColor(parent.getContext(), typedValue.resourceId));
        }

        return snackbar;
    }
}
