/*
 * Renders a card with a line chart of daily average battery voltage over roughly the last 30 days,
 * and shows the voltage and date of whichever point the user selects. setBatteryData is the single
 * entry point. It groups raw aggregates into one weighted average per local day, keeps the newest
 * 30 days, and pairs up the oldest days until at most 15 points remain. It then converts each
 * point through the UnitConversionManager and plots them under a low-battery limit line.
 * columnToTimestampMap links each plotted x index to the end date of its source, and the x-axis
 * label formatter and onValueSelected both read it, so it is filled before the chart data is set.
 * The card stays hidden until setBatteryData produces at least one point.
 */
package io.moj.mobile.android.motion.ui.car_status.detail;

import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.enums.VoltageUnit;
import io.moj.java.sdk.model.values.Aggregate;
import io.moj.java.sdk.model.values.Voltage;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.model.VehicleAggregate;
import io.moj.mobile.android.motion.data.model.VehicleStatus;
import io.moj.mobile.android.motion.ui.shared.CardItemTitleIconPresenter;
import io.moj.mobile.android.motion.ui.shared.CircleChartMarker;
import io.moj.mobile.android.motion.util.ChartUtils;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.MojioUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class CarStatusBatteryChartPresenter extends CardItemTitleIconPresenter implements OnChartValueSelectedListener {

    /**
     * Upper bound on plotted points: setBatteryData merges adjacent days in pairs until the count
     * drops to this, so 30 days become 15 points.
     */
    private static final int MAX_DATAPOINTS_TO_DISPLAY = 15;
    private static final int AXIS_X_LABEL_COUNT = 7;
    /**
     * Y-axis label counts: the first is used when MojioUtils.hasWifi is false, the second when it
     * is true.
     */
    private static final int AXIS_Y_LABEL_COUNT_CALAMP = 5;
    private static final int AXIS_Y_LABEL_COUNT_ZTE = 4;

    /**
     * Heights of the low-battery limit line, chosen by the same hasWifi test: the second when it
     * is true.
     */
    private static final float CALAMP_LOW_BATTERY_VOLTAGE_THRESHOLD = 11.2f;
    private static final float ZTE_LOW_BATTERY_VOLTAGE_THRESHOLD = 11.8f;
    /**
     * Default y range. setBatteryData widens it so every point keeps 0.5 of margin; for example, a
     * 14.2 reading lifts the maximum to 14.7, and a 10.3 reading lowers a floor of 10 to 9.8.
     */
    private static final float AXIS_Y_MAX = 14f;
    private static final float AXIS_Y_MIN_CALAMP = 10f;
    private static final float AXIS_Y_MIN_ZTE = 11f;


    private UnitConversionManager unitManager;
    /**
     * Last vehicle passed to setBatteryData; onValueSelected reads its battery timestamp when the
     * newest point is selected.
     */
    private Vehicle vehicle;

    private LineChart chart;
    private TextView voltageTextView;
    private TextView dateTextView;
    private TextView dateUnitTextView;

    /**
     * Maps each plotted x index to the end-date timestamp of the aggregate it came from; it is
     * cleared and rebuilt on each non-empty data load.
     */
    private SparseArrayCompat<Long> columnToTimestampMap = new SparseArrayCompat<>();

    /**
     * The closing setBatteryData(null, null, null) call leaves entries null, so the card starts
     * hidden until real data arrives.
     */
    CarStatusBatteryChartPresenter(final View root, UnitConversionManager unitManager) {
        this.root = root;
        this.unitManager = unitManager;

        TextView title = (TextView) root.findViewById(R.id.txt_title);
        title.setText(R.string.car_status_battery_graph_title);
        chart = (LineChart) root.findViewById(R.id.chart_battery);
        voltageTextView = (TextView) root.findViewById(R.id.txt_voltage);
        dateTextView = (TextView) root.findViewById(R.id.txt_date);
        dateUnitTextView = (TextView) root.findViewById(R.id.date_time_unit);

        ChartUtils.formatLineChart(chart);

        // customize left axis labels
        YAxis axisY = chart.getAxisLeft();
        axisY.setValueFormatter(new AxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // One decimal for y labels, with the default locale's separator; for example,
                // 12.46 shows as 12.5.
                return String.format(Locale.getDefault(), "%.1f", value);
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        // disable right axis labels
        chart.getAxisRight().setEnabled(false);

        // customize x axis labels
        XAxis axisX = chart.getXAxis();
        axisX.setValueFormatter(new AxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The chart passes float axis positions; truncating gives the column, and a
                // position with no stored timestamp gets an empty label instead of a date.
                int xIndex = (int) value;
                Long timestamp = columnToTimestampMap.get(xIndex);
                if (timestamp == null) {
                    return "";
                }

                return ContentUtils.formatMonthDay(getContext(), timestamp);
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        chart.setOnChartValueSelectedListener(this);

        // Set default battery data
        setBatteryData(null, null, null);
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Each selection, including the automatic one made after data loads, records an analytics
        // event.
        Event.CAR_OVERVIEW_BATTERY_TAP_BATTERY_CHART.track(getContext());
        voltageTextView.setText(String.format(Locale.getDefault(), "%.1f", e.getY()));

        // The data set holding the entry, used below to test whether the entry is its last one.
        ILineDataSet iLineDataSet = chart.getLineData().getDataSetForEntry(e);
        String dateString;
        int unitResID;
        int xIndex = (int) e.getX();
        Long timestamp = columnToTimestampMap.get(xIndex);
        // A point without a stored timestamp leaves the date text empty.
        if (timestamp == null) {
            dateString = null;
        } else {
            dateString = ContentUtils.formatDetailDate(getContext(), timestamp);
        }

        unitResID = R.string.car_status_battery_date;
        // The newest point shows the time of the vehicle's current battery reading instead of a
        // date, because updateBatteryChart in the fragment overwrites that point with the live
        // value; if the vehicle or its battery timestamp is missing, the date remains.
        if (iLineDataSet.getEntryCount() == iLineDataSet.getEntryIndex(e) + 1) {
            if (vehicle != null && !SanityUtils.isNull(vehicle.getBattery()) && vehicle.getBattery().getTimestamp() != null) {
                dateString = TimeUtils.getTimeLocaleFormatterTimestamp(getContext()).print(vehicle.getBattery().getTimestamp().longValue());
                unitResID = R.string.car_status_battery_time;
            }
        }

        dateTextView.setText(dateString);
        // The unit label switches between the date and time strings to match dateString.
        dateUnitTextView.setText(unitResID);
    }

    @Override
    public void onNothingSelected() {
    }

    /**
     * @param data {@link io.moj.java.sdk.model.values.Aggregate Aggregate} data for battery
     */
    void setBatteryData(List<VehicleAggregate> data, final Mojio mojio, Vehicle vehicle) {
        this.vehicle = vehicle;

        List<Entry> entries = null;
        // Set when MojioUtils.hasWifi is true for the mojio; it selects the y-axis floor, the
        // label count and the limit-line height.
        boolean isZte = MojioUtils.hasWifi(mojio);

        // With null data or a null mojio nothing is built, entries stays null and the card is
        // hidden below; the constructor takes this path.
        if (data != null && mojio != null) {
            // An empty list hides the card and returns before the map or the chart data is
            // touched.
            if (data.size() == 0) {
                root.setVisibility(View.GONE);
                return;
            }

            // get the average battery voltage values for the last 30 days
            columnToTimestampMap.clear();

            // The filtered list can be empty, in which case no entries are added and the card is
            // hidden further down.
            data = getFilteredData(data);

            // Keep only the newest 30 days; for example, 34 days give lastIndex 33 and the sublist
            // 4..33. This cap also keeps the pairing loop in bounds, since merging needs 2×(n−15)
            // ≤ n items.
            if (data.size() > 30) {
                int lastIndex = data.size() - 1;
                data = data.subList(lastIndex - 29, lastIndex + 1);
            }

            entries = new ArrayList<>(data.size());
            // One Voltage object is reused for every point; only its value and unit are
            // overwritten before each conversion.
            Voltage voltageEntry = new Voltage();

            // Each merge folds two adjacent days into one point. For example, 20 days give 5
            // merges: the first 10 days become 5 points and the last 10 stay single, 15 points in
            // all. With 15 or fewer days this value is zero or negative and nothing is merged.
            int numberOfMerges = data.size() - MAX_DATAPOINTS_TO_DISPLAY;
            Float avg;
            Long dateVal;
            Aggregate date;
            Aggregate nextDate;

            int xIndex = 0;
            for (int i = 0; i < data.size(); i++) {
                date = data.get(i);

                if (numberOfMerges > 0) {
                    // ++i consumes the next day here, so the loop's own i++ then moves past the
                    // pair; the merged point takes the later day's end date.
                    nextDate = data.get(++i);

                    avg = getAverage(date, nextDate);

                    dateVal = nextDate.getEndDate();
                    numberOfMerges--;
                } else {
                    avg = date.getAverage();
                    dateVal = date.getEndDate();
                }

                // Points with a null or non-positive average are skipped without advancing xIndex,
                // so x values stay contiguous and match the map keys.
                if (avg != null && avg > 0.0f) {
                    // After a merge, data.get(i) is the later day of the pair; when
                    // VoltageUnit.fromKey yields null, millivolts are assumed.
                    VoltageUnit unit = VoltageUnit.fromKey(data.get(i).getUnits());
                    voltageEntry.setValue(SanityUtils.getValue(avg));
                    if (unit == null) {
                        unit = VoltageUnit.MILLIVOLTS;
                    }
                    voltageEntry.setVoltageUnit(unit);

                    // Formatting with Locale.US keeps a dot separator so that Float.parseFloat can
                    // read the value back; this rounds each converted value to one decimal.
                    entries.add(new Entry(xIndex, Float.parseFloat(String.format(Locale.US, "%.1f", unitManager.convert(voltageEntry)))));
                    columnToTimestampMap.put(xIndex, dateVal);
                    xIndex++;
                }
            }

            XAxis axisX = chart.getXAxis();
            // The label count is forced, at most 7, and fewer when the truncated list is shorter.
            // The axis spans exactly the plotted indices 0 to xIndex − 1.
            axisX.setLabelCount(Math.min(AXIS_X_LABEL_COUNT, data.size()), true);
            axisX.setAxisMinValue(0);
            axisX.setAxisMaxValue(xIndex - 1);

            YAxis axisY = chart.getAxisLeft();
            axisY.setLabelCount(isZte ? AXIS_Y_LABEL_COUNT_ZTE : AXIS_Y_LABEL_COUNT_CALAMP, true);

            // add limit line for low battery voltage
            float lowBatteryThreshold;
            if (isZte) {
                lowBatteryThreshold = ZTE_LOW_BATTERY_VOLTAGE_THRESHOLD;
            } else {
                lowBatteryThreshold = CALAMP_LOW_BATTERY_VOLTAGE_THRESHOLD;
            }

            // Clearing first keeps repeated calls from stacking limit lines.
            axisY.removeAllLimitLines();

            LimitLine mediumSeverityLimitLine = new LimitLine(lowBatteryThreshold);
            mediumSeverityLimitLine.setLabel(getContext().getString(R.string.car_status_battery_graph_limit_line_medium));
            ChartUtils.formatLimitLine(getContext(), mediumSeverityLimitLine, VehicleStatus.YELLOW.getColor(getContext()));
            axisY.addLimitLine(mediumSeverityLimitLine);
        }

        if (entries == null || entries.isEmpty()) {
            root.setVisibility(View.GONE);
        } else {
            root.setVisibility(View.VISIBLE);

            TypedValue themeTypedValue = new TypedValue();
            // The line colour comes from the theme's accentTwoColor attribute, resolved to a
            // colour resource id.
            getContext().getTheme().resolveAttribute(R.attr.accentTwoColor, themeTypedValue, true);
            int lineColor = ContextCompat.getColor(getContext(), themeTypedValue.resourceId);
            LineDataSet voltageDataSet = new LineDataSet(entries, getContext().getString(R.string.car_status_battery_volts));
            ChartUtils.formatLineDataSet(getContext(), voltageDataSet, lineColor);

            float maxY = AXIS_Y_MAX;
            for (Entry entry : entries) {
                float bufferedY = entry.getY() + 0.5f;
                if (bufferedY > maxY) {
                    maxY = bufferedY;
                }
            }
            chart.getAxisLeft().setAxisMaxValue(maxY);

            // The same 0.5 margin applied downward, starting from the floor picked by the hasWifi
            // flag.
            float minY = isZte ? AXIS_Y_MIN_ZTE : AXIS_Y_MIN_CALAMP;
            for (Entry entry : entries) {
                float bufferedY = entry.getY() - 0.5f;
                if (bufferedY < minY) {
                    minY = bufferedY;
                }
            }
            chart.getAxisLeft().setAxisMinValue(minY);

            chart.setMarkerView(new CircleChartMarker(getContext()).forDataSets(voltageDataSet));
            chart.setData(new LineData(voltageDataSet));
            chart.invalidate();

            // When no point is highlighted yet, the newest one is highlighted so the card opens on
            // the latest reading.
            if (!chart.valuesToHighlight() && voltageDataSet.getEntryCount() > 0) {
                chart.highlightValue(entries.get(entries.size() - 1).getX(), 0);
            }
        }
    }

    /**
     * Groups aggregates whose end date falls on or after local midnight 30 days ago by the
     * calendar day of that end date, and returns one summary per day. Only consecutive items are
     * joined, so this depends on the input being in date order, which the fragment's loader
     * requests. For example, averages of 12.0 with count 3 and 13.0 with count 1 give 49/4 =
     * 12.25.
     */
    private List<VehicleAggregate> getFilteredData(List<VehicleAggregate> data) {
        // get daily battery aggregate values for the last 30 days
        List<List<VehicleAggregate>> dailyData = new ArrayList<>();

        // The cutoff is midnight of the day 30 days before TimeUtils.getCurrentLocalTime.
        long minEndDate = new DateTime(TimeUtils.getCurrentLocalTime(root.getContext()))
                .minusDays(30)
                .withTime(0, 0, 0, 0)
                .getMillis();

        List<VehicleAggregate> dailyList;
        Long lastEndDate = 0L;
        long begEndDate;
        for (VehicleAggregate aggregate : data) {
            if (aggregate != null && aggregate.getEndDate() != null && aggregate.getEndDate() >= minEndDate) {
                long endDate = aggregate.getEndDate();
                begEndDate = new DateTime(endDate).withTime(0, 0, 0, 0).getMillis();

                // lastEndDate is unboxed here, so the comparison is between day values, not object
                // identities.
                if (lastEndDate != begEndDate) {
                    lastEndDate = begEndDate;
                    dailyList = new ArrayList<>();
                    dailyData.add(dailyList);
                } else {
                    dailyList = dailyData.get(dailyData.size() - 1);
                }

                dailyList.add(aggregate);
            }
        }

        // combine the daily battery aggregate data
        List<VehicleAggregate> filteredData = new ArrayList<>();
        for (List<VehicleAggregate> dailyAggregates : dailyData) {
            float sum = 0;
            int count = 0;
            Long endDate = null;
            for (VehicleAggregate aggregate : dailyAggregates) {
                // Items missing an average, count or end date add nothing. The summary's end date
                // is the last valid item's, and a day with no valid item ends up with average 0
                // and a null end date, which setBatteryData then drops.
                if (aggregate != null && aggregate.getAverage() != null && aggregate.getCount() != null && aggregate.getEndDate() != null) {
                    sum += aggregate.getAverage() * aggregate.getCount();
                    count += aggregate.getCount();
                    endDate = aggregate.getEndDate();
                }
            }

            VehicleAggregate summaryAggregate = new VehicleAggregate();
            // The zero check avoids dividing by zero.
            summaryAggregate.setAverage(count == 0 ? 0.0f : sum / (float) count);
            summaryAggregate.setCount(count);
            summaryAggregate.setEndDate(endDate);
            filteredData.add(summaryAggregate);
        }

        return filteredData;
    }

    /**
     * Returns the plain mean of both averages when both are usable, meaning a non-null average and
     * a count that SanityUtils.getValue does not give as zero. Otherwise it returns the usable one
     * alone, or null when neither is usable. For example, 12.4 and 12.6 give 12.5; unlike the
     * daily sums in getFilteredData, this mean is unweighted.
     */
    private Float getAverage(Aggregate data1, Aggregate data2) {
        return data1.getAverage() == null || SanityUtils.getValue(data1.getCount()) == 0 ?
                (data2.getAverage() == null || SanityUtils.getValue(data2.getCount()) == 0 ? null : data2.getAverage()) : (data2.getAverage() == null || SanityUtils.getValue(data2.getCount()) == 0 ? data1.getAverage() : Float.valueOf((data1.getAverage() + data2.getAverage()) / 2.0f));
    }
}
