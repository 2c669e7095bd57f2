/*
 * Holds the arguments for a snackbar so it can be shown later, possibly on a view supplied after
 * creation. Each call to show builds a fresh snackbar from the stored themed factory, view,
 * message and duration.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.support.annotation.Nullable;
import android.view.View;

public class QueuedSnackbar {
    private int duration;
    private String message;
    private ThemedSnackbar themedSnackbar;
    private View view;

    /**
     * The view may be null at this point and set later with setView.
     */
    public QueuedSnackbar(ThemedSnackbar themedSnackbar, @Nullable View view, String message, int duration) {
        this.themedSnackbar = themedSnackbar;
        this.view = view;
        this.message = message;
        this.duration = duration;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void show() {
        themedSnackbar.make(view, message, duration).show();
    }

    public ThemedSnackbar getThemedSnackbar() {
        return themedSnackbar;
    }

    public String getMessage() {
        return message;
    }

    public int getDuration() {
        return duration;
    }
}
