/*
 * Turns a trip's vehicle states into two aligned seven-point line charts, one for speed and one
 * for fuel efficiency, with seven time labels beneath them. setTripStates drops states lacking a
 * time, speed or fuel efficiency and needs at least seven survivors. It reduces them to seven
 * points: the first state, the last state, and five averaged buckets in between. invalidate then
 * builds both charts and the labels from those arrays and highlights selectedPosition on the
 * efficiency chart. That chart's selection callbacks update the numeric readout through
 * updateSelection. The card stays hidden when the flavour disables the chart or too few states
 * survive.
 */
package io.moj.mobile.android.motion.ui.trip.detail.presenter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import io.moj.java.sdk.model.VehicleMeasure;
import io.moj.java.sdk.model.enums.FuelEfficiencyUnit;
import io.moj.java.sdk.model.values.FuelEfficiency;
import io.moj.java.sdk.model.values.Speed;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.model.VehicleTripState;
import io.moj.mobile.android.motion.ui.shared.CircleChartMarker;
import io.moj.mobile.android.motion.ui.widget.RepeatTextViewLayout;
import io.moj.mobile.android.motion.util.ChartUtils;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.SanityUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TripGraphCardPresenter implements OnChartValueSelectedListener {

    /**
     * The twelve-hour pattern puts the AM/PM marker on a second line. The 24-hour pattern is
     * chosen when the device uses 24-hour time.
     */
    private static final String PATTERN_TIME = "h:mm\naa";

    private static final String PATTERN_TIME_24HR = "HH:mm";

    /**
     * Sets the number of chart points, time labels and label text views, and the minimum count of
     * valid states.
     */
    private static final int AXIS_X_LABEL_COUNT = 7;

    private View root;

    private TextView mpgValueTextView;

    private TextView mpgLabelTextView;

    private float[] speedData;

    private float[] fuelEfficiencyData;

    private LineChart speedChart;

    private View speedChartLabel;

    private LineChart mpgChart;

    private View mpgValueContainer;

    private View mpgChartLabel;

    private String[] labels;

    /**
     * Starts on the last point, so the readout first shows the efficiency of the last kept state.
     */
    private int selectedPosition = AXIS_X_LABEL_COUNT - 1;

    private DateTimeFormatter timeFormatter;

    private RepeatTextViewLayout labelsContainer;

    private UnitConversionManager unitManager;

    private String labelFormat;

    public TripGraphCardPresenter(View root, UnitConversionManager unitManager) {
        Context context = root.getContext();

        this.root = root;
        this.unitManager = unitManager;
        // MPG is shown as a whole number and any other unit with one decimal, so 7.46 formats as
        // "7.5"; formatting uses the configured locale.
        this.labelFormat = unitManager.getFuelEfficiencyUnit() == FuelEfficiencyUnit.MPG ? "%.0f" : "%.1f";

        String timePattern = DateFormat.is24HourFormat(context) ? PATTERN_TIME_24HR : PATTERN_TIME;
        // The formatter carries the device locale, and Joda prints the epoch milliseconds in its
        // default time zone.
        timeFormatter = DateTimeFormat.forPattern(timePattern).withLocale(context.getResources().getConfiguration().locale);

        mpgValueContainer = root.findViewById(R.id.container_mpg);

        mpgValueTextView = (TextView) root.findViewById(R.id.txt_mpg_value);
        mpgLabelTextView = (TextView) root.findViewById(R.id.txt_mpg_unit);

        speedChartLabel = root.findViewById(R.id.txt_speed_label);
        mpgChartLabel = root.findViewById(R.id.txt_mpg_label);

        labelsContainer = (RepeatTextViewLayout) root.findViewById(R.id.container_labels);

        speedChart = (LineChart) root.findViewById(R.id.chart_speed);
        mpgChart = (LineChart) root.findViewById(R.id.chart_efficiency);

        ChartUtils.formatLineChart(speedChart);
        ChartUtils.formatLineChart(mpgChart);

        speedChart.getAxisRight().setEnabled(false);
        speedChart.getAxisLeft().setEnabled(false);

        mpgChart.getAxisRight().setEnabled(false);
        mpgChart.getAxisLeft().setEnabled(false);

        speedChart.getXAxis().setEnabled(false);
        mpgChart.getXAxis().setEnabled(false);

        mpgChart.setOnChartValueSelectedListener(this);

        TextView titleTextView = (TextView) root.findViewById(R.id.txt_title);
        titleTextView.setText(context.getString(R.string.trip_details_graph_title_format));

        setTripStates(null);
    }

    public void setTripStates(List<VehicleTripState> vehicleTripStates) {
        // This early return comes before any data is computed, so speedData, fuelEfficiencyData
        // and labels keep whatever they held.
        if (!App.getFlavourManager().isSpeedVsFuelEfficiencyChartEnabled()) {
            root.setVisibility(View.GONE);
            return;
        }

        List<VehicleTripState> temp = null;
        if (vehicleTripStates != null) {
            temp = new ArrayList<>(vehicleTripStates.size());

            for (int i = 0; i < vehicleTripStates.size(); i++) {
                VehicleMeasure vp = vehicleTripStates.get(i);
                Speed s = vp.getSpeed();
                FuelEfficiency fe = vp.getFuelEfficiency();
                Long time = vp.getTime();

                // Without a time the label arithmetic would unbox null, so such states are dropped
                // along with those whose speed or efficiency fails SanityUtils.isNotNull.
                if (time == null
                        || !SanityUtils.isNotNull(s)
                        || !SanityUtils.isNotNull(fe))
                    continue; // Reject point entirely.

                temp.add(vehicleTripStates.get(i));
            }
        }

        // Fewer than seven usable states cannot give each of the five middle buckets at least one
        // state, so the card hides.
        if (temp == null || temp.size() < AXIS_X_LABEL_COUNT) {
            root.setVisibility(View.GONE);
            return;
        } else
            root.setVisibility(View.VISIBLE);

        vehicleTripStates = temp;

        // The first and last points are kept as they are; the others are averaged into the middle buckets.
        int prefixSuffixBuckets = AXIS_X_LABEL_COUNT - 2;

        // With 20 states, availableItems is 18 and 18 % 5 = 3, so the split is not symmetric. That
        // gives maxItems = 18 / 5 + 1 = 4, minItems = 3 and numMaxItems = 3: buckets 1 to 3 take 4
        // states each, buckets 4 and 5 take 3, and index 19 is left for the last point. With 12
        // states, every bucket takes 2.
        int availableItems = vehicleTripStates.size() - 2;

        boolean symmetric = availableItems % prefixSuffixBuckets == 0;
        int maxItems = availableItems / prefixSuffixBuckets + (symmetric ? 0 : 1);
        int minItems = maxItems - (symmetric ? 0 : 1);
        int numMaxItems = availableItems % prefixSuffixBuckets;

        int itemIndex = 0;

        speedData = new float[AXIS_X_LABEL_COUNT];
        fuelEfficiencyData = new float[AXIS_X_LABEL_COUNT];

        for (int i = 0; i < AXIS_X_LABEL_COUNT; i++) {
            if (i == 0 || i == AXIS_X_LABEL_COUNT - 1) { // Prefix/Suffix nodes
                speedData[i] = unitManager.convert(vehicleTripStates.get(itemIndex).getSpeed());
                fuelEfficiencyData[i] = unitManager.convert(vehicleTripStates.get(itemIndex).getFuelEfficiency());
                itemIndex++;
                continue;
            }

            // The first numMaxItems middle buckets take the larger count, so the leftover states
            // go to the earliest buckets.
            int bucketItemCount = i - 1 < numMaxItems ? maxItems : minItems;
            float speedSum = 0;
            float mpgSum = 0;

            int bucketItemIndex = 0;

            // itemIndex consumes states strictly in order, so each state lands in exactly one
            // bucket and the suffix node reads the final state.
            while (bucketItemIndex < bucketItemCount) {
                speedSum += unitManager.convert(vehicleTripStates.get(itemIndex).getSpeed());
                mpgSum += unitManager.convert(vehicleTripStates.get(itemIndex).getFuelEfficiency());
                bucketItemIndex++;
                itemIndex++;
            }

            // bucketItemIndex equals bucketItemCount here and is at least 1 after the size check,
            // so the mean never divides by zero.
            speedData[i] = speedSum / bucketItemIndex;
            fuelEfficiencyData[i] = mpgSum / bucketItemIndex;
        }

        Long start = vehicleTripStates.get(0).getTime();
        Long end = vehicleTripStates.get(vehicleTripStates.size() - 1).getTime();

        labels = new String[AXIS_X_LABEL_COUNT];

        // Labels are evenly spaced from start to end rather than taken from bucket times. Integer
        // division can leave the last label short of end: a 61000 ms trip gives a step of 10166
        // and a last label at 60996 ms.
        long step = (end - start) / (AXIS_X_LABEL_COUNT - 1);

        for (int i = 0; i < AXIS_X_LABEL_COUNT; i++) {
            long time = start + step * i;
            labels[i] = timeFormatter.print(time);
        }

        invalidate();
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // An entry's x is its array index, because invalidate builds each entry with x equal to i.
        selectedPosition = (int) e.getX();
        updateSelection();
    }

    @Override
    public void onNothingSelected() {
        // Clearing the selection shows zero in the current format instead of the last value.
        mpgValueTextView.setText(String.format(root.getContext().getResources().getConfiguration().locale, labelFormat, 0f));
    }

    private void updateSelection() {
        // selectedPosition must lie within 0 to 6. The unit label is refreshed on every selection.
        mpgValueTextView.setText(String.format(root.getContext().getResources().getConfiguration().locale, labelFormat, fuelEfficiencyData[selectedPosition]));
        mpgLabelTextView.setText(ContentUtils.getLabel(unitManager.getFuelEfficiencyUnit()));
    }

    /**
     * Builds chart data from speedData and fuelEfficiencyData, re-applies the stored selection and
     * fills the time labels. It hides the card when labels are missing or differ in length from
     * the efficiency array.
     */
    private void invalidate() {

        // Did you call setTripStates() first??

        if (labels == null || labels.length < AXIS_X_LABEL_COUNT
                || (fuelEfficiencyData != null && fuelEfficiencyData.length != labels.length)) {
            root.setVisibility(View.GONE);
            return;
        }

        root.setVisibility(View.VISIBLE);

        Context context = root.getContext();

        TypedValue outValue = new TypedValue();

        // Speed
        if (speedData != null) {
            List<Entry> speedEntries = new ArrayList<>(speedData.length);

            for (int i = 0; i < speedData.length; i++)
                speedEntries.add(new Entry(i, speedData[i]));

            // Both theme attributes must reference color resources, because their resourceId goes
            // to ContextCompat.getColor; outValue is reused for the second lookup.
            root.getContext().getTheme().resolveAttribute(R.attr.colorAccent, outValue, true);
            int speedColor = ContextCompat.getColor(context, outValue.resourceId);
            LineDataSet speedDataSet = new LineDataSet(speedEntries, context.getString(R.string.trip_details_graph_legend_speed));

            speedDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            ChartUtils.formatDashedLineDataSet(context, speedDataSet, speedColor);

            speedChart.setData(new LineData(speedDataSet));
            speedChart.invalidate();
            speedChartLabel.setVisibility(View.VISIBLE);
        } else
            speedChartLabel.setVisibility(View.GONE);

        // MPG
        if (fuelEfficiencyData != null) {
            List<Entry> mpgEntries = new ArrayList<>(fuelEfficiencyData.length);

            for (int i = 0; i < fuelEfficiencyData.length; i++)
                mpgEntries.add(new Entry(i, fuelEfficiencyData[i]));

            root.getContext().getTheme().resolveAttribute(R.attr.colorPrimary, outValue, true);
            int mpgColor = ContextCompat.getColor(context, outValue.resourceId);
            LineDataSet mpgDataSet = new LineDataSet(mpgEntries, context.getString(R.string.trip_details_graph_legend_fuel_efficiency));

            mpgDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            ChartUtils.formatLineDataSet(root.getContext(), mpgDataSet, mpgColor);

            mpgChart.setMarkerView(new CircleChartMarker(context).forDataSets(mpgDataSet));

            mpgChart.setData(new LineData(mpgDataSet));
            // Re-applies the remembered selection to the new data, and updateSelection then fills
            // the readout directly.
            mpgChart.highlightValue(selectedPosition, 0);
            mpgChart.invalidate();

            mpgValueContainer.setVisibility(View.VISIBLE);
            mpgChartLabel.setVisibility(View.VISIBLE);

            updateSelection();
        } else {
            mpgValueContainer.setVisibility(View.GONE);
            mpgChartLabel.setVisibility(View.GONE);
        }
        // The labels container must hold at least seven text views; label i goes to text view i.
        for (int i = 0; i < AXIS_X_LABEL_COUNT; i++) {
            String label = labels[i];
            labelsContainer.getTextViews().get(i).setText(label);
        }
    }
}
