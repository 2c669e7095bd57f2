// Stand-in for the MPAndroidChart charting library (not served here): only the members this app calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws each bar as a rectangle in its data set's colour; highlighted bars in the highlight colour.
 * Subclasses change the bar shape by overriding drawBar.
 */
public class BarChartRenderer extends DataRenderer {
    protected final BarDataProvider mChart;
    protected final RectF mBarRect = new RectF();

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mRenderPaint.setStyle(Paint.Style.FILL);
        mHighlightPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void drawData(Canvas c) {
        BarData data = mChart.getBarData();
        for (int i = 0; data != null && i < data.getDataSetCount(); i++) {
            drawDataSet(c, data.getDataSetByIndex(i), i);
        }
    }

    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        mRenderPaint.setColor(dataSet.getColor());
        for (int j = 0; j < dataSet.getEntryCount(); j++) {
            prepareBarRect(dataSet.getEntryForIndex(j));
            drawBar(c, mBarRect, mRenderPaint);
        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        BarData data = mChart.getBarData();
        for (int i = 0; data != null && indices != null && i < indices.length; i++) {
            // Unlike the library, which skips a data set whose highlighting is turned off, this
            // stub draws the highlight whatever isHighlightEnabled returns.
            IBarDataSet set = indices[i] == null ? null : data.getDataSetByIndex(indices[i].getDataSetIndex());
            BarEntry entry = set == null ? null : set.getEntryForXPos(indices[i].getX());
            if (entry != null) {
                mHighlightPaint.setColor(set.getHighLightColor());
                mHighlightPaint.setAlpha(set.getHighLightAlpha());
                prepareBarRect(entry);
                drawBar(c, mBarRect, mHighlightPaint);
            }
        }
    }

    /**
     * Sets mBarRect to the bar of this entry, in pixels.
     */
    protected void prepareBarRect(BarEntry entry) {
        float half = mChart.getBarData().getBarWidth() / 2f;
        float y = entry.getY() * mAnimator.getPhaseY();
        mBarRect.set(entry.getX() - half, Math.max(y, 0f), entry.getX() + half, Math.min(y, 0f));
        mChart.getTransformer().rectValueToPixel(mBarRect);
    }

    protected void drawBar(Canvas c, RectF bar, Paint paint) {
        c.drawRect(bar, paint);
    }
}
