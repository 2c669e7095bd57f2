/*
 * Turns a LineChart into a static, read-only plot of a float series with one warning limit line.
 * The constructor disables the legend, clicking, dragging, scaling and the description, and hides
 * both y axes and the x axis. setData then replaces the chart's data, y range, marker and limit
 * line and forces a redraw, so it can be called again on the same chart.
 */
package io.moj.mobile.android.motion.ui.car_status.help;

import android.content.Context;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.VehicleStatus;
import io.moj.mobile.android.motion.ui.shared.CircleChartMarker;
import io.moj.mobile.android.motion.util.ChartUtils;

import java.util.ArrayList;
import java.util.List;

public class BatteryTrendHelpPresenter {


    /**
     * Also supplies the Context used for colors and strings, through getContext.
     */
    private LineChart chart;

    public BatteryTrendHelpPresenter(LineChart chart) {
        this.chart = chart;

        Legend chartLegend = chart.getLegend();
        chartLegend.setEnabled(false);

        chart.setClickable(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setDescription(null);

        YAxis yAxisLeft = chart.getAxisLeft();
        yAxisLeft.setDrawGridLines(false);
        yAxisLeft.setDrawLabels(false);
        yAxisLeft.setEnabled(false);

        YAxis yAxisRight = chart.getAxisRight();
        yAxisRight.setDrawGridLines(false);
        yAxisRight.setDrawLabels(false);
        yAxisRight.setEnabled(false);

        XAxis xAxisTop = chart.getXAxis();
        xAxisTop.setDrawGridLines(false);
        xAxisTop.setDrawLabels(false);
        xAxisTop.setEnabled(false);
    }

    /**
     * Each value becomes an Entry whose x is its index, so {8.2, 8.8, 8.5} plots at x 0, 1 and 2.
     * yMin and yMax fix the left axis range instead of letting it follow the data, and limitLine
     * is the y value of the single yellow reference line.
     */
    public void setData(float yMin, float yMax, float[] data, float limitLine) {

        List<Entry> entries = new ArrayList<>();

        int i = 0;
        for (float value : data) {
            entries.add(new Entry(i++, value));
        }

        int lineColor = VehicleStatus.BLUE.getColor(getContext());

        LineDataSet dataSet = new LineDataSet(entries,
                getContext().getString(R.string.car_status_battery_volts));
        ChartUtils.formatLineDataSet(getContext(), dataSet, lineColor);
        dataSet.setHighlightEnabled(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinValue(yMin);
        leftAxis.setAxisMaxValue(yMax);

        // The marker is built for this one data set.
        CircleChartMarker marker = new CircleChartMarker(getContext());
        chart.setMarkerView(marker.forDataSets(dataSet));

        LineData lineData = new LineData(dataSet);
        chart.setData(lineData);

        YAxis chartYAxis = chart.getAxisLeft();
        // Existing limit lines are removed first, so repeated setData calls do not stack reference
        // lines.
        chartYAxis.removeAllLimitLines();

        LimitLine mediumSeverityLimitLine = new LimitLine(limitLine);
        mediumSeverityLimitLine.setLabel(getContext().getString(
                R.string.car_status_battery_graph_limit_line_medium));
        ChartUtils.formatLimitLine(getContext(), mediumSeverityLimitLine,
                VehicleStatus.YELLOW.getColor(getContext()));
        chartYAxis.addLimitLine(mediumSeverityLimitLine);

        // Requests a redraw so the new data, range and limit line appear.
        chart.invalidate();
    }

    private Context getContext() {
        return chart.getContext();
    }

}
