/*
 * Drives a two-tab fuel-efficiency line chart, one tab for recent days and one for recent months,
 * and shows the selected point's value with its unit. Callers push per-tab aggregate lists through
 * setWeekData and setYearData. Each list is converted to a single-line LineData in the user's
 * chosen efficiency unit and handed to the base presenter. When a tab is shown, onUpdate sizes the
 * chart and x axis for that tab, installs its data and pre-selects the latest point. The chart's
 * selection callbacks fill the value readout, and the x-axis formatter turns each integer position
 * back into a date counted back from now.
 */
package io.moj.mobile.android.motion.ui.car_status.detail;

import android.support.percent.PercentFrameLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import io.moj.java.sdk.model.enums.FuelEfficiencyUnit;
import io.moj.java.sdk.model.values.FuelEfficiency;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.model.VehicleAggregate;
import io.moj.mobile.android.motion.ui.shared.CircleChartMarker;
import io.moj.mobile.android.motion.ui.shared.TabChartPresenter;
import io.moj.mobile.android.motion.util.ChartUtils;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.SanityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Registers itself as the chart's selection listener so the readout follows taps; the nested Tab
 * enum supplies the axis length and chart width for each tab.
 */
public class CarStatusFuelEfficiencyChartPresenter extends TabChartPresenter<CarStatusFuelEfficiencyChartPresenter.Tab, LineChart, LineData> implements OnChartValueSelectedListener {

    private UnitConversionManager unitManager;
    /**
     * Axis label formatters for each tab, built once from string-resource patterns in the device's
     * default time zone.
     */
    private DateTimeFormatter axisWeekFormatter;
    private DateTimeFormatter axisYearFormatter;
    /**
     * Theme accent colour resolved in the constructor and applied to every data set built by
     * convertToLineData.
     */
    private int lineColor;

    /**
     * Holds the value and unit readout; onUpdate hides it whenever the shown tab has no data.
     */
    private View valuesContainer;
    private TextView valueTextView;
    private TextView unitTextView;

    public CarStatusFuelEfficiencyChartPresenter(View root, UnitConversionManager unitManager) {
        super(root);

        this.unitManager = unitManager;
        this.axisWeekFormatter = DateTimeFormat.forPattern(getContext().getString(R.string.car_status_fuel_details_efficiency_graph_week_format)).withZone(DateTimeZone.getDefault());
        this.axisYearFormatter = DateTimeFormat.forPattern(getContext().getString(R.string.car_status_fuel_details_efficiency_graph_year_format)).withZone(DateTimeZone.getDefault());

        // resolveAttribute with resolveRefs true leaves the colour value itself in data.
        TypedValue accentTypedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.accentTwoColor, accentTypedValue, true);
        lineColor = accentTypedValue.data;

        ((TextView) root.findViewById(R.id.txt_title)).setText(R.string.car_status_fuel_details_efficiency_title);
        TextView subtitleTextView = ((TextView) root.findViewById(R.id.txt_subtitle));
        subtitleTextView.setText(R.string.estimated);
        subtitleTextView.setVisibility(View.VISIBLE);

        valuesContainer = root.findViewById(R.id.container_values);
        valueTextView = ((TextView) root.findViewById(R.id.txt_value));
        unitTextView = ((TextView) root.findViewById(R.id.txt_unit));

        LineChart chart = getChart();
        ChartUtils.formatLineChart(chart);

        // Both y axes are hidden, but the left one still pins the scale minimum to 0.
        YAxis yAxis = chart.getAxisLeft();
        yAxis.setEnabled(false);
        yAxis.setAxisMinValue(0);

        YAxis yAxisRight = chart.getAxisRight();
        yAxisRight.setEnabled(false);

        XAxis xAxis = chart.getXAxis();

        // Labels every second x position with the date it stands for; all other positions get an
        // empty string.
        xAxis.setValueFormatter(new AxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                Tab selectedTab = getSelectedTab();
                int index = (int) value;

                boolean showLabel = false;
                // Parity comes from the tab's axis length. YEAR (14, even) labels odd indices 3, 5
                // … 13 and skips 1; WEEK (9, odd) labels even indices 2, 4, 6, 8.
                if (selectedTab.xMaxValue % 2 == 0) {
                    if (index != 1 && index % 2 != 0) {
                        showLabel = true;
                    }
                } else if (index % 2 == 0) {
                    showLabel = true;
                }

                String label;
                if (!showLabel) {
                    label = "";
                } else {
                    Locale locale = getContext().getResources().getConfiguration().locale;
                    long millis;
                    if (selectedTab == Tab.YEAR) {
                        // Position xMaxValue - 1 maps to now. On YEAR, index 13 gives 14 - 13 - 1
                        // = 0 months back from the first of this month, and index 3 gives 10
                        // months back. On WEEK, index 8 is today and index 2 is six days ago.
                        millis = DateTime.now().withDayOfMonth(1).minusMonths(selectedTab.xMaxValue - index - 1).getMillis();
                    } else {
                        millis = DateTime.now().minusDays(selectedTab.xMaxValue - index - 1).getMillis();
                    }

                    DateTimeFormatter formatter = selectedTab == Tab.YEAR ? axisYearFormatter : axisWeekFormatter;
                    // Labels are upper-cased using the current configuration locale.
                    label = formatter.print(millis).toUpperCase(locale);
                }

                return label;
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        chart.setOnChartValueSelectedListener(this);

        // Both tabs start empty, because convertToLineData returns null for a null list.
        setWeekData(null);
        setYearData(null);
    }

    @Override
    public void onUpdate(Tab tab) {
        // When the app flavour lacks fuel efficiency, the whole chart is hidden and no axis or
        // data is set.
        if (!App.getFlavourManager().isFuelEfficiencyAvailable()) {
            setVisibility(false);
            return;
        }

        LineChart chart = getChart();

        XAxis xAxis = chart.getXAxis();
        // The axis runs from 1 to xMaxValue, and forcing xMaxValue labels puts one label on each
        // integer, so the formatter receives whole indices. Data entries start at 2 (see
        // convertToLineData).
        xAxis.setAxisMinValue(1);
        xAxis.setAxisMaxValue(tab.xMaxValue);
        xAxis.setLabelCount(tab.xMaxValue, true);

        // Assumes the chart's parent is a PercentFrameLayout. The tab's fraction (0.8 or 0.95)
        // becomes the width percent and applies on the next layout pass.
        PercentFrameLayout.LayoutParams layoutParams = (PercentFrameLayout.LayoutParams) chart.getLayoutParams();
        layoutParams.getPercentLayoutInfo().widthPercent = tab.chartPercentWidth;
        chart.requestLayout();

        // A tab with no stored data clears the chart and hides the readout.
        LineData lineData = hasData(tab) ? getData(tab) : null;
        chart.setData(lineData);

        setValuesVisibility(lineData != null);

        ILineDataSet dataSet = lineData == null ? null : lineData.getDataSetByIndex(0);

        // A new marker is built on every update for the current first data set, or for null when
        // there is none.
        chart.setMarkerView(new CircleChartMarker(getContext()).forDataSets(dataSet));
        chart.invalidate();

        // If nothing is highlighted yet, the last entry (the most recent day or month) is
        // highlighted on data set 0. The entry-count check covers a data set whose aggregates were
        // all skipped.
        if (!chart.valuesToHighlight() && dataSet != null && dataSet.getEntryCount() > 0) {
            chart.highlightValue(dataSet.getEntryForIndex(dataSet.getEntryCount() - 1).getX(), 0);
        }
    }

    @Override
    public Tab[] getTabs() {
        return Tab.values();
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Every selection is tracked as an analytics event before the readout changes.
        Event.CAR_OVERVIEW_FUEL_TAP_EFFICIENCY_CHART.track(getContext());

        FuelEfficiencyUnit efficiencyUnit = unitManager.getFuelEfficiencyUnit();
        int fractionDigits = getFuelEfficiencyUnitDecimals(efficiencyUnit);
        setSelectedValueText(ContentUtils.roundForSignificance(e.getY(), 1, fractionDigits), ContentUtils.getLabel(efficiencyUnit));
    }

    @Override
    public void onNothingSelected() {
        FuelEfficiencyUnit efficiencyUnit = unitManager.getFuelEfficiencyUnit();
        int fractionDigits = getFuelEfficiencyUnitDecimals(efficiencyUnit);
        // With no selection the readout shows zero in the current unit rather than being hidden.
        setSelectedValueText(ContentUtils.roundForSignificance(0, 1, fractionDigits), ContentUtils.getLabel(efficiencyUnit));
    }

    public void setWeekData(List<VehicleAggregate> weekData) {
        setData(Tab.WEEK, convertToLineData(weekData));
    }

    public void setYearData(List<VehicleAggregate> yearData) {
        setData(Tab.YEAR, convertToLineData(yearData));
    }

    private void setValuesVisibility(boolean show) {
        valuesContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides both views when the value is empty or the unit resource id is 0, so a number never
     * shows without its unit.
     */
    private void setSelectedValueText(String value, int unit) {
        if (TextUtils.isEmpty(value) || unit == 0) {
            valueTextView.setVisibility(View.GONE);
            unitTextView.setVisibility(View.GONE);
        } else {
            valueTextView.setText(value);
            unitTextView.setText(unit);

            valueTextView.setVisibility(View.VISIBLE);
            unitTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null for a null or empty list. A list whose aggregates are all skipped still yields
     * a LineData holding an empty data set.
     */
    private LineData convertToLineData(List<VehicleAggregate> data) {
        LineData result = null;

        if (data != null && !data.isEmpty()) {
            List<Entry> entries = new ArrayList<>(data.size());
            FuelEfficiency fuelEfficiencyEntry = new FuelEfficiency();
            for (int i = 0; i < data.size(); i++) {
                VehicleAggregate aggregate = data.get(i);

                // Skip empty entries
                if (aggregate.getAverage() != null && SanityUtils.getValue(aggregate.getCount()) != 0) {
                    // One FuelEfficiency instance is reused: its value and unit are overwritten on
                    // each pass and converted to the user's unit straight away.
                    fuelEfficiencyEntry.setValue(aggregate.getAverage());
                    fuelEfficiencyEntry.setFuelEfficiencyUnit(FuelEfficiencyUnit.fromKey(aggregate.getUnits()));
                    // x is the list index plus 2, not the entry count, so skipped aggregates leave
                    // gaps. With 7 aggregates on WEEK, the points sit at 2 to 8, and position 8 is
                    // labelled as today.
                    entries.add(new Entry(i + 2, unitManager.convert(fuelEfficiencyEntry)));
                }
            }

            // The data set label is the unit label current at conversion time.
            LineDataSet dataSet = new LineDataSet(entries, getFuelEfficiencyUnitLabel());
            ChartUtils.formatLineDataSet(getContext(), dataSet, lineColor);
            result = new LineData(dataSet);
        }

        return result;
    }

    private String getFuelEfficiencyUnitLabel() {
        return getContext().getString(ContentUtils.getLabel(unitManager.getFuelEfficiencyUnit()));
    }

    private int getFuelEfficiencyUnitDecimals(FuelEfficiencyUnit unit) {
        // Litres-per-100-km readouts keep one decimal; every other unit shows none.
        return unit == FuelEfficiencyUnit.LP100KM ? 1 : 0;
    }

    /**
     * Per-tab chart settings. xMaxValue is the axis maximum and label count, and its parity picks
     * which positions get labels; chartPercentWidth is the chart's width fraction inside its
     * PercentFrameLayout.
     */
    enum Tab implements TabChartPresenter.Tab {

        WEEK(9, 0.8f),
        YEAR(14, 0.95f);

        private final int xMaxValue;
        private final float chartPercentWidth;

        Tab(int xMaxValue, float chartPercentWidth) {
            this.xMaxValue = xMaxValue;
            this.chartPercentWidth = chartPercentWidth;
        }

    }

}
