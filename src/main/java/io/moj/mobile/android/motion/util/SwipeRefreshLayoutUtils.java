/*
 * Helpers for a SwipeRefreshLayout: starting its spinner from code and colouring it from the
 * current theme. startRefreshing pairs setRefreshing(true) with a one-shot layout listener that
 * sets the refreshing state again after the next layout pass.
 */
package io.moj.mobile.android.motion.util;

import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewTreeObserver;

import io.moj.mobile.android.motion.R;

public final class SwipeRefreshLayoutUtils {

    /**
     * The order of these attributes is the order of the spinner's colour scheme.
     */
    private static final int[] COLOR_ATTRS = new int[] {
            R.attr.primaryBackgroundColor,
            R.attr.accentOneColor,
    };

    private SwipeRefreshLayoutUtils() {}

    public static void startRefreshing(SwipeRefreshLayout swipeRefreshLayout) {
        SwipeRefreshLayoutListener listener = new SwipeRefreshLayoutListener(swipeRefreshLayout);
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    public static void setColorScheme(SwipeRefreshLayout swipeRefreshLayout) {
        final TypedArray typedArray = swipeRefreshLayout.getContext().obtainStyledAttributes(COLOR_ATTRS);
        final int[] colors = new int[COLOR_ATTRS.length];
        for (int i = 0; i < COLOR_ATTRS.length; i++) {
            // An attribute the theme does not define resolves to 0 in this array.
            colors[i] = typedArray.getColor(i, 0);
        }

        // The colours are already copied into the int array, so the TypedArray can be recycled
        // before they are applied.
        typedArray.recycle();

        swipeRefreshLayout.setColorSchemeColors(colors);
    }

    private static class SwipeRefreshLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private final SwipeRefreshLayout swipeRefreshLayout;

        private SwipeRefreshLayoutListener(SwipeRefreshLayout swipeRefreshLayout) {
            this.swipeRefreshLayout = swipeRefreshLayout;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            // The listener removes itself on the first layout callback, so the toggle below runs
            // at most once per startRefreshing call. The removal method's name differs by API
            // level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                swipeRefreshLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                swipeRefreshLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            // If refreshing was turned off before layout, nothing is set again. Otherwise, false
            // then true re-issues the refreshing state after layout.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setRefreshing(true);
            }
        }
    }
}
