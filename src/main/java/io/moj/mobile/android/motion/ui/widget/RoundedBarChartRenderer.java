/*
 * Replaces only the bar-drawing step of the chart library's bar renderer with a rounded rectangle.
 * Everything else the renderer does is inherited.
 */
package io.moj.mobile.android.motion.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws bars with fully rounded ends (corner radius of half the bar width).
 */
public class RoundedBarChartRenderer extends BarChartRenderer {

    public RoundedBarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    @Override
    protected void drawBar(Canvas c, RectF bar, Paint paint) {
        // abs keeps the radius positive for an inverted rect. For a 20 px wide bar, the radius is
        // 10.
        float radius = Math.abs(bar.width()) / 2f;
        c.drawRoundRect(bar, radius, radius, paint);
    }
}
