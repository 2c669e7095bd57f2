/*
 * Presents a vehicle's estimated fuel consumption as a bar chart with week and year tabs, plus a
 * trip-count and fuel-used readout beneath it. Lists of VehicleAggregate go in through
 * setWeekData/setYearData, which turn them into padded BarData stored per tab. When a tab is
 * shown, onUpdate sizes the axis and chart for that tab and, if nothing is highlighted yet,
 * highlights every real bar and shows their summed totals. Tapping a bar narrows the readout to
 * that bar, and clearing the selection resets it to zero. The x-axis formatter and the readout
 * both rely on each entry's data holding its VehicleAggregate; padding entries hold none.
 */
package io.moj.mobile.android.motion.ui.car_status.detail;

import android.graphics.RectF;
import android.support.percent.PercentFrameLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import io.moj.java.sdk.model.enums.VolumeUnit;
import io.moj.java.sdk.model.values.Volume;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.model.VehicleAggregate;
import io.moj.mobile.android.motion.ui.shared.TabChartPresenter;
import io.moj.mobile.android.motion.ui.widget.RoundedBarChartRenderer;
import io.moj.mobile.android.motion.util.ChartUtils;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.SanityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CarStatusFuelConsumptionChartPresenter extends TabChartPresenter<CarStatusFuelConsumptionChartPresenter.Tab, BarChart, BarData> implements OnChartValueSelectedListener {

    /**
     * Full opacity for the highlight colour, so a selected bar is drawn in barSelectedColor rather
     * than a faded blend.
     */
    private static final int ALPHA_SOLID = 255;

    private int barColor;
    private int barSelectedColor;

    private UnitConversionManager unitManager;

    private View valuesContainer;
    private TextView tripCountTextView, fuelUsedTextView, fuelUsedUnitTextView;

    public CarStatusFuelConsumptionChartPresenter(View root, UnitConversionManager unitManager) {
        super(root);

        this.unitManager = unitManager;

        // The same TypedValue is reused for both lookups; each colour is copied out of value.data
        // before the next resolveAttribute overwrites it.
        TypedValue value = new TypedValue();

        getContext().getTheme().resolveAttribute(R.attr.primaryBackgroundColorLight, value, true);
        barColor = value.data;

        getContext().getTheme().resolveAttribute(R.attr.primaryBackgroundColor, value, true);
        barSelectedColor = value.data;

        ((TextView) root.findViewById(R.id.txt_title)).setText(R.string.car_status_fuel_details_consumption_title);
        TextView txtSubtitle = (TextView) root.findViewById(R.id.txt_subtitle);
        txtSubtitle.setText(R.string.estimated);
        txtSubtitle.setVisibility(View.VISIBLE);

        valuesContainer = root.findViewById(R.id.container_values);
        tripCountTextView = (TextView) valuesContainer.findViewById(R.id.txt_trips_value);
        fuelUsedTextView = (TextView) valuesContainer.findViewById(R.id.txt_used_value);
        fuelUsedUnitTextView = (TextView) valuesContainer.findViewById(R.id.txt_used_unit);

        final BarChart chart = getChart();
        ChartUtils.formatBarChart(chart, new RoundedBarChartRenderer(chart, chart.getAnimator(), chart.getViewPortHandler()));

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(false);
        // Bars start from zero, so their heights stay proportional to the fuel used even with the
        // axis hidden.
        leftAxis.setAxisMinValue(0);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        XAxis xAxis = chart.getXAxis();

        // Week and year labels need different date patterns; the formatter picks one per call by
        // the selected tab.
        final Map<Tab, DateTimeFormatter> dateTimeFormatters = new HashMap<>(2);

        dateTimeFormatters.put(Tab.WEEK, DateTimeFormat.forPattern(getContext().getString(R.string.car_status_fuel_details_efficiency_graph_week_format))
                .withZone(DateTimeZone.getDefault())
                .withZone(DateTimeZone.getDefault()));

        dateTimeFormatters.put(Tab.YEAR, DateTimeFormat.forPattern(getContext().getString(R.string.car_status_fuel_details_consumption_graph_year_format))
                .withZone(DateTimeZone.getDefault()));

        xAxis.setValueFormatter(new AxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                boolean showLabel;

                Tab tab = getSelectedTab();
                int pos = (int) value;

                // Labels every other bar, with the parity picked so the last real bar is labelled.
                // WEEK (max 8, even) labels positions 1, 3, 5, 7; YEAR (max 13, odd) labels 2, 4,
                // …, 12.
                if (tab.xMaxValue % 2 == 0) {
                    showLabel = pos % 2 != 0;
                } else {
                    showLabel = pos % 2 == 0;
                }

                VehicleAggregate aggregate = null;

                BarData data = chart.getData();

                if (showLabel && data != null && data.getDataSetCount() > 0) {
                    IBarDataSet dataSet = data.getDataSetByIndex(0);
                    BarEntry entry = dataSet.getEntryForXPos(value);
                    aggregate = (VehicleAggregate) entry.getData();
                }

                // Padding bars and skipped positions carry no aggregate, so they get an empty
                // label.
                if (aggregate == null) {
                    return "";
                }

                Locale locale = getContext().getResources().getConfiguration().locale;

                long time;

                // The date comes from the bar's position counted back from now, not from the
                // aggregate. In YEAR, position 12 gives 13 - 12 - 1 = 0 months back (this month).
                // In WEEK, position 1 gives 8 - 1 - 1 = 6 days back.
                if (tab == Tab.YEAR) {
                    time = DateTime.now().minusMonths(tab.xMaxValue - pos - 1).getMillis();
                } else {
                    time = DateTime.now().minusDays(tab.xMaxValue - pos - 1).getMillis();
                }

                return dateTimeFormatters.get(getSelectedTab()).print(time).toUpperCase(locale);
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        chart.setOnChartValueSelectedListener(this);
        // Seeds both tabs with null data so each tab has a defined entry before real data arrives.
        setWeekData(null);
        setYearData(null);
    }

    @Override
    public void onUpdate(Tab tab) {
        // Builds where fuel efficiency isn't available hide the whole chart and skip all setup.
        if (!App.getFlavourManager().isFuelEfficiencyAvailable()) {
            setVisibility(false);
            return;
        }
        BarChart chart = getChart();

        BarData data = null;

        // A tab with no trips or no fuel is treated as empty, so the chart clears and the readout
        // hides.
        if (hasData(tab)) {
            data = getData(tab);
        }

        XAxis xAxis = chart.getXAxis();
        // The axis max matches the last padding entry's x, so the padding bars sit at both edges
        // as margins.
        xAxis.setAxisMaxValue(tab.xMaxValue);
        xAxis.setLabelCount(tab.xMaxValue);

        PercentFrameLayout.LayoutParams params = (PercentFrameLayout.LayoutParams) chart.getLayoutParams();
        // The year tab has more bars and gets a wider share of the parent layout than the week
        // tab.
        params.getPercentLayoutInfo().widthPercent = tab.chartPercentWidth;
        chart.requestLayout();
        chart.setData(data);
        chart.invalidate();

        if (data == null) {
            setValuesVisibility(false);
        } else {
            setValuesVisibility(true);

            // Runs only when nothing is highlighted, so a bar the user has tapped keeps its own
            // readout across updates.
            if (!chart.valuesToHighlight()) {
                List<Highlight> highlights = new ArrayList<>();

                int tripCount = 0;

                Volume fuelConsumed = null;

                IBarDataSet dataSet = data.getDataSetByIndex(0);

                for (int i = 0; i < dataSet.getEntryCount(); i++) {
                    BarEntry entry = dataSet.getEntryForIndex(i);
                    VehicleAggregate aggregate = (VehicleAggregate) entry.getData();

                    if (aggregate == null) {
                        continue;
                    }

                    // Highlights are built by simulating a touch at each real bar's centre, so all
                    // bars appear selected together.
                    RectF barRect = chart.getBarBounds(entry);

                    float x = barRect.left + (barRect.right - barRect.left) / 2f;
                    float y = barRect.top + (barRect.bottom - barRect.top) / 2f;

                    Highlight highlight = chart.getHighlightByTouchPoint(x, y);

                    highlights.add(highlight);

                    // The first real bar supplies the Volume and its unit; later bars add their
                    // totals to it in that unit.
                    if (fuelConsumed == null) {
                        fuelConsumed = getFuelConsumed(entry);
                    } else {
                        fuelConsumed.setValue(fuelConsumed.getValue() + SanityUtils.getValue(aggregate.getTotal()));
                    }

                    tripCount += SanityUtils.getValue(aggregate.getTripCount());
                }

                // All highlights are applied in one call so every real bar shows as selected at
                // once.
                chart.highlightValues(highlights.toArray(new Highlight[highlights.size()]));
                setTripCount(tripCount);
                setFuelUsed(fuelConsumed);
            }
        }
    }

    @Override
    public boolean hasData(Tab tab) {
        // Sums trips and fuel over the real bars. Both must be positive, so a period with trips
        // but zero fuel counts as no data.
        BarData data = getData(tab);
        IBarDataSet dataset = data == null ? null : data.getDataSetByIndex(0);

        int totalTripCount = 0;
        float totalFuelConsumption = 0;

        if (dataset != null && dataset.getEntryCount() > 0) {
            for (int i = 0; i < data.getEntryCount(); i++) {
                BarEntry entry = dataset.getEntryForIndex(i);
                VehicleAggregate aggregate = (VehicleAggregate) entry.getData();

                if (aggregate == null) {
                    continue;
                }

                totalTripCount += SanityUtils.getValue(aggregate.getTripCount());
                totalFuelConsumption += SanityUtils.getValue(aggregate.getTotal());
            }
        }

        return totalTripCount > 0 && totalFuelConsumption > 0;
    }

    @Override
    public Tab[] getTabs() {
        return Tab.values();
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Records the tap for analytics before updating the readout.
        Event.CAR_OVERVIEW_FUEL_TAP_CONSUMPTION_CHART.track(getContext());

        VehicleAggregate aggregate = (VehicleAggregate) e.getData();
        // A tapped padding bar has no aggregate, so it shows zero trips and a zero volume in the
        // user's unit.
        int tripCount = aggregate == null ? 0 : SanityUtils.getValue(aggregate.getTripCount());

        setTripCount(tripCount);
        setFuelUsed(getFuelConsumed(e));
    }

    /**
     * Clearing the selection shows zero trips and zero litres, rather than going back to the
     * all-bars totals.
     */
    @Override
    public void onNothingSelected() {
        setTripCount(0);
        Volume volume = new Volume();
        volume.setValue(0);
        volume.setBaseValue(0);
        volume.setVolumeUnit(VolumeUnit.LITERS);
        volume.setBaseVolumeUnit(VolumeUnit.LITERS);
        setFuelUsed(volume);
    }

    public void setWeekData(List<VehicleAggregate> aggregateData) {
        setData(Tab.WEEK, convertToBarData(aggregateData));
    }

    public void setYearData(List<VehicleAggregate> aggregateData) {
        setData(Tab.YEAR, convertToBarData(aggregateData));
    }

    private void setValuesVisibility(boolean visibility) {
        valuesContainer.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    private void setTripCount(int tripCount) {
        tripCountTextView.setText(String.valueOf(tripCount));
    }

    /**
     * When SanityUtils.isNull reports the volume as null, the number and unit views are hidden
     * instead of showing a stale value.
     */
    private void setFuelUsed(Volume fuelUsed) {
        if (SanityUtils.isNull(fuelUsed)) {
            fuelUsedTextView.setVisibility(View.GONE);
            fuelUsedUnitTextView.setVisibility(View.GONE);
        } else {
            // Converts to the user's chosen unit, then rounds for display; the unit label below
            // uses that same unit.
            fuelUsedTextView.setText(ContentUtils.roundForSignificance(unitManager.convert(fuelUsed), 1, 1));
            String unit = getContext().getString(ContentUtils.getLabel(unitManager.getVolumeUnit()));
            fuelUsedUnitTextView.setText(getContext().getString(R.string.car_status_fuel_details_consumption_used_format, unit));
            fuelUsedTextView.setVisibility(View.VISIBLE);
            fuelUsedUnitTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null for a null or empty list, which hasData and onUpdate treat as no data.
     */
    private BarData convertToBarData(List<VehicleAggregate> aggregateData) {
        BarData data = null;

        if (aggregateData != null && !aggregateData.isEmpty()) {
            // add two dummy items to even list for end margins
            List<BarEntry> entries = new ArrayList<>(aggregateData.size() + 2);

            // Padding entries at x = 0 and x = n + 1 have zero height and no data. Seven
            // aggregates give x = 0..8, matching WEEK's max of 8; twelve give 0..13, matching
            // YEAR's 13.
            entries.add(new BarEntry(0, 0));

            for (int i = 0; i < aggregateData.size(); i++) {
                VehicleAggregate aggregate = aggregateData.get(i);
                // Real bars sit at x = 1..n in list order; the aggregate is attached for labels,
                // the readout and hasData.
                BarEntry entry = new BarEntry((float) (i + 1), SanityUtils.getValue(aggregate.getTotal()));
                entry.setData(aggregate);
                entries.add(entry);
            }

            entries.add(new BarEntry(aggregateData.size() + 1, 0));

            // The data set's label is the user's volume unit label.
            BarDataSet dataSet = new BarDataSet(entries, getConsumptionUnitLabel());

            dataSet.setHighLightColor(barSelectedColor);
            dataSet.setHighLightAlpha(ALPHA_SOLID);

            data = ChartUtils.formatBarDataSet(getContext(), dataSet, barColor);
        }

        return data;
    }

    private String getConsumptionUnitLabel() {
        return getContext().getString(ContentUtils.getLabel(unitManager.getVolumeUnit()));
    }

    /**
     * Builds a Volume from the bar height (the aggregate's total) in the aggregate's own unit,
     * falling back to the user's unit.
     */
    private Volume getFuelConsumed(Entry entry) {
        VehicleAggregate aggregate = (VehicleAggregate) entry.getData();
        Volume volume = new Volume();
        volume.setValue(entry.getY());

        VolumeUnit volumeUnit = null;

        if (aggregate != null) {
            volumeUnit = VolumeUnit.fromKey(aggregate.getUnits());

            // The key "Liter" isn't matched by VolumeUnit.fromKey, so it is mapped to litres here.
            if (volumeUnit == null && aggregate.getUnits().equals("Liter")){
                volumeUnit = VolumeUnit.LITERS;
            }
        }

        if (volumeUnit == null) {
            volumeUnit = unitManager.getVolumeUnit();
        }

        volume.setVolumeUnit(volumeUnit);

        return volume;
    }

    /**
     * Each tab sets the x-axis maximum and label count (xMaxValue) and the chart's width as a
     * fraction of its PercentFrameLayout parent (chartPercentWidth).
     */
    enum Tab implements TabChartPresenter.Tab {

        /**
         * xMaxValue equals the data length plus one, counting both padding entries: 7 days give 8
         * and 12 months give 13.
         */
        WEEK(8, 0.6f), YEAR(13, 0.8f);

        private final int xMaxValue;
        private final float chartPercentWidth;

        Tab(int xMaxValue, float chartPercentWidth) {
            this.xMaxValue = xMaxValue;
            this.chartPercentWidth = chartPercentWidth;
        }
    }
}
