package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;

import io.moj.mobile.android.motion.R;

/**
 * Static helpers for configuring an AppCompat Toolbar; the private constructor keeps the class
 * from being instantiated.
 */
public final class ToolbarUtils {

    private ToolbarUtils() {
    }

    /**
     * Sets the ActionBar, according to whether there's going to be a "back" button.
     *
     * @param activity     activity with a Toolbar to setup as ActionBar
     * @param toolbar      Toolbar object
     * @param withBackView flag indicating whether there's a "back" button
     * @return ActionBar object
     */
    public static ActionBar setupActionBar(AppCompatActivity activity, Toolbar toolbar, boolean withBackView, int titleResId) {
        // The resource is resolved through the activity, so titleResId must be a valid string id.
        return setupActionBar(activity, toolbar, withBackView, activity.getString(titleResId));
    }

    /**
     * Sets the ActionBar, according to whether there's going to be a "back" button.
     *
     * @param activity     activity with a Toolbar to setup as ActionBar
     * @param toolbar      Toolbar object
     * @param withBackView flag indicating whether there's a "back" button
     * @param title        title
     * @return ActionBar object
     */
    public static ActionBar setupActionBar(AppCompatActivity activity, Toolbar toolbar, boolean withBackView, CharSequence title) {
        // The toolbar has to be installed first, since getSupportActionBar only then returns the
        // wrapper for this toolbar.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();

        // When no action bar is available, neither the up flag nor the title is applied, and null
        // is returned to the caller.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(withBackView);
            actionBar.setTitle(title);
        }

        return actionBar;
    }

    /**
     * Replaces the navigation icon with a back arrow tinted with the primary background color for a clear
     * toolbar, or with the primary foreground color otherwise.
     *
     * @param toolbar The toolbar that contains the back navigation
     * @return The same toolbar object passed in as a parameter
     */
    public static Toolbar setupBackNavigation(Toolbar toolbar, boolean isClearToolbar) {
        Context context = toolbar.getContext();
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_arrow_back_black_24dp);
        TypedValue typedValue = new TypedValue();
        // resolveRefs is true, so an attribute that points at a color resource leaves the final
        // color in typedValue.data, which is the value setTint expects.
        context.getTheme().resolveAttribute(isClearToolbar
                ? R.attr.primaryBackgroundColor : R.attr.primaryForegroundColor, typedValue, true);
        DrawableCompat.setTint(drawable, typedValue.data);
        toolbar.setNavigationIcon(drawable);
        return toolbar;
    }
}
