// Stand-in for the MPAndroidChart charting library (not served here): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.renderer.BarChartRenderer;

/**
 * Bar chart view that builds its own bar renderer and pads the x range by half a bar width on each
 * side.
 */
public class BarChart extends Chart<BarData> implements BarDataProvider {

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
    }

    @Override
    public BarData getBarData() {
        return mData;
    }

    /**
     * The bar of this entry, in pixels.
     */
    public RectF getBarBounds(BarEntry e) {
        float half = mData == null ? 0f : mData.getBarWidth() / 2f;
        RectF bounds = new RectF(e.getX() - half, Math.max(e.getY(), 0f), e.getX() + half, Math.min(e.getY(), 0f));
        getTransformer().rectValueToPixel(bounds);
        return bounds;
    }

    @Override
    protected float getXRangePadding() {
        return mData == null ? 0f : mData.getBarWidth() / 2f;
    }
}
