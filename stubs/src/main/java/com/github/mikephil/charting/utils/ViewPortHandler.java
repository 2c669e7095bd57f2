// Stand-in for the MPAndroidChart charting library (not served here): only the members this app calls.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The chart's size and the area its data is drawn in. Until the chart has a size, a 100 x 100 area
 * keeps the value-to-pixel math defined.
 */
public class ViewPortHandler {
    private final RectF mContentRect = new RectF(0f, 0f, 100f, 100f);
    private float mChartWidth = 100f;
    private float mChartHeight = 100f;

    public void setChartDimens(float width, float height) {
        if (width > 0 && height > 0) {
            mChartWidth = width;
            mChartHeight = height;
            mContentRect.set(0f, 0f, width, height);
        }
    }

    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        mContentRect.set(offsetLeft, offsetTop, Math.max(offsetLeft + 1f, mChartWidth - offsetRight),
                Math.max(offsetTop + 1f, mChartHeight - offsetBottom));
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public float contentLeft() {
        return mContentRect.left;
    }

    public float contentTop() {
        return mContentRect.top;
    }

    public float contentRight() {
        return mContentRect.right;
    }

    public float contentBottom() {
        return mContentRect.bottom;
    }

    public float contentWidth() {
        return mContentRect.width();
    }

    public float contentHeight() {
        return mContentRect.height();
    }
}
