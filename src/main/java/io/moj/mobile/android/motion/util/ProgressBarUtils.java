/*
 * Tints progress drawables with a SRC_ATOP color filter. The drawable is either an existing bar's
 * indeterminate drawable or the default one of a new ProgressBar built from a context.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.widget.ProgressBar;

public class ProgressBarUtils {

    public static void applyTint(@NonNull final ProgressBar progressBar,
            final int colorId) {
        // mutate() gives this bar its own drawable state so the filter does not reach other views
        // sharing it.
        final Drawable progressDrawable = progressBar.getIndeterminateDrawable().mutate();
        progressBar.setIndeterminateDrawable(getDrawableForTint(progressDrawable, colorId));
    }

    public static Drawable getDrawableForTint(@NonNull final Drawable drawable, final int color) {
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    public static Drawable getDrawableForTint(final Context context, final int color) {
        final ProgressBar progressBar = new ProgressBar(context);
        final Drawable drawable = progressBar.getIndeterminateDrawable();
        return getDrawableForTint(drawable, color);
    }

}
