// Stand-in for the MPAndroidChart charting library (not served here): only the members this app calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws each line data set as straight segments in its colour, with optional point circles.
 */
public class LineChartRenderer extends DataRenderer {
    private final LineChart mChart;

    public LineChartRenderer(LineChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void drawData(Canvas c) {
        LineData data = mChart.getLineData();
        float density = mChart.getResources().getDisplayMetrics().density;
        for (int i = 0; data != null && i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            Path path = new Path();
            float[] pts = new float[2];
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                pts[0] = e.getX();
                pts[1] = e.getY() * mAnimator.getPhaseY();
                mChart.getTransformer().pointValuesToPixel(pts);
                if (j == 0) {
                    path.moveTo(pts[0], pts[1]);
                } else {
                    path.lineTo(pts[0], pts[1]);
                }
                // Circles are drawn inside this loop, before the line, so the line paints over
                // them, while the library draws circles after the lines.
                if (set.isDrawCirclesEnabled()) {
                    mRenderPaint.setStyle(Paint.Style.FILL);
                    mRenderPaint.setColor(set.getCircleColor(j));
                    c.drawCircle(pts[0], pts[1], set.getCircleRadius() * density, mRenderPaint);
                }
            }
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setColor(set.getColor());
            mRenderPaint.setStrokeWidth(set.getLineWidth() * density);
            mRenderPaint.setPathEffect(set.getDashPathEffect());
            c.drawPath(path, mRenderPaint);
            mRenderPaint.setPathEffect(null);
        }
    }

    /**
     * The body is empty, so no highlight lines are drawn, unlike the library, which draws
     * highlight indicator lines when they are enabled.
     */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        // The marker view shows the highlighted entries.
    }
}
