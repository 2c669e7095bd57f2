/*
 * Reserves room for the divider in each item's bottom offset, then paints the drawable across the
 * list's padded width in that space. Both steps ask hasDivider, so reserved space and drawing stay
 * in step. With no drawable, neither happens.
 */
package io.moj.mobile.android.motion.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider below each item of a vertical list, by default the theme's list divider. With
 * hideLast set, the last item gets none.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private boolean hideLast;

    public DividerItemDecoration(Context context) {
        // Reads android:listDivider from the context's theme. The typed array is recycled right
        // after use.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    public DividerItemDecoration(Context context, @DrawableRes int dividerResId) {
        divider = ContextCompat.getDrawable(context, dividerResId);
    }

    public void setHideLast(boolean hideLast) {
        this.hideLast = hideLast;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom is offset. A null divider makes hasDivider false, so getIntrinsicHeight
        // is never called on null.
        outRect.set(0, 0, 0, hasDivider(view, parent, state) ? divider.getIntrinsicHeight() : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(child, parent, state)) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Starts below the child's bottom margin and adds its translation, so the divider
                // moves with animating items.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
                divider.draw(c);
            }
        }
    }

    private boolean hasDivider(View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return false;
        }
        int position = parent.getChildAdapterPosition(view);
        // A view with NO_POSITION keeps its divider. Example: five items with hideLast gives
        // dividers at positions 0 to 3 and none at 4.
        return !hideLast || position == RecyclerView.NO_POSITION || position < state.getItemCount() - 1;
    }
}
