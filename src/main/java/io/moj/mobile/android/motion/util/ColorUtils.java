package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

public class ColorUtils {

    private ColorUtils() {
        // static utility class, not instantiable
    }

    /**
     * The color a theme attribute stands for, whether it holds a color value or a color resource.
     * 0 (transparent) when the theme does not define the attribute.
     */
    public static int resolveAttributeToColor(Context context, @AttrRes int attr) {
        TypedValue typedValue = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, typedValue, true)) {
            return 0;
        }
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return typedValue.data;
        }
        return ContextCompat.getColor(context, typedValue.resourceId);
    }

    /**
     * The resource id a theme attribute refers to, or 0 when the theme does not define it.
     */
    public static int resolveAttributeToResource(Context context, @AttrRes int attr) {
        TypedValue typedValue = new TypedValue();
        return context.getTheme().resolveAttribute(attr, typedValue, true) ? typedValue.resourceId : 0;
    }
}
