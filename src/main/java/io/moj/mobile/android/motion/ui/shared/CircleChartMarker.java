/*
 * Draws a chart marker as a circle centered on the highlighted point, tinted with the circle color
 * of the highlighted data set.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.content.Context;
import android.content.res.ColorStateList;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.widget.TintableImageView;

public class CircleChartMarker extends MarkerView {

    private ILineDataSet[] dataSets;

    public CircleChartMarker(Context context) {
        super(context, R.layout.view_chart_marker);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        TintableImageView markerView = (TintableImageView) getChildAt(0);
        // If forDataSets was never called, or the highlighted index is beyond the array, the tint
        // is left as it was.
        if(markerView != null && dataSets != null
                && dataSets.length > highlight.getDataSetIndex()) {
            markerView.setColorFilter(ColorStateList.valueOf(
                    dataSets[highlight.getDataSetIndex()].getCircleColor(0)));
        }
    }

    @Override
    public int getXOffset(float x) {
        // A negative half-width, and a negative half-height below, centers the marker on the
        // point.
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset(float y) {
        return -(getHeight() / 2);
    }

    /**
     * The array order must match the chart's data set indices, since refreshContent looks up the
     * color by the highlight's index.
     */
    public CircleChartMarker forDataSets(ILineDataSet... dataSets) {
        this.dataSets = dataSets;
        return this;
    }
}
