/*
 * Applies shared styling to MPAndroidChart line and bar charts, their data sets and limit lines,
 * reading colors, widths and sizes from app resources. The chart-level methods set axes, legend
 * and interaction, and the data-set methods set line, dash or bar looks. formatBarDataSet returns
 * a new BarData and does not touch a chart. applyAxisPadding widens an x axis past its first and
 * last values.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.widget.RoundedBarChartRenderer;

import java.util.List;

public final class ChartUtils
{
	/**
	 * Maximum distance, in dp, between a touch and a value for that value to be highlighted.
	 */
	private static final float HIGHLIGHT_DISTANCE_DP = 36f;
	/**
	 * Share of each bar slot taken up by the bar; the rest is left as the gap between bars.
	 */
	private static final float BAR_WIDTH_RATIO = 0.6f;

	private ChartUtils() {}

	public static void formatLineChart( final LineChart lineChart )
	{
		final Context context = lineChart.getContext();
		final Resources resources = context.getResources();
		final int widgetColor = ContextCompat.getColor( context, R.color.chart_axisColor );
		final int textColor = ContextCompat.getColor( context, R.color.chart_textColor );
		// Read as plain integers because the chart library takes these line widths and text sizes
		// in dp and converts them itself.
		final int lineWidth = resources.getInteger( R.integer.chart_axisWidth );
		final int textSize = resources.getInteger( R.integer.chart_textSize );
		final YAxis yAxis = lineChart.getAxisLeft();
		yAxis.setAxisLineColor( widgetColor );
		yAxis.setAxisLineWidth( lineWidth );
		// Grid lines are turned off on both axes, so only the axis lines themselves are drawn.
		yAxis.setDrawGridLines( false );
		yAxis.setTextColor( textColor );
		yAxis.setTextSize( textSize );
		yAxis.setZeroLineWidth( lineWidth );

		final XAxis xAxis = lineChart.getXAxis();
		xAxis.setAxisLineColor( widgetColor );
		xAxis.setAxisLineWidth( lineWidth );
		xAxis.setDrawGridLines( false );
		xAxis.setPosition( XAxis.XAxisPosition.BOTTOM );
		xAxis.setTextColor( textColor );
		xAxis.setTextSize( textSize );

		final Legend legend = lineChart.getLegend();
		legend.setEnabled( false );

		lineChart.setNoDataTextColor( textColor );
		lineChart.setMaxHighlightDistance( HIGHLIGHT_DISTANCE_DP );
		lineChart.setDragEnabled( false );
		lineChart.setScaleEnabled( false );
		lineChart.setDescription( null );
	}

	public static void formatBarChart( final BarChart barChart, final RoundedBarChartRenderer barChartRenderer )
	{
		final Context context = barChart.getContext();
		final Resources resources = context.getResources();
		final int widgetColor = ContextCompat.getColor( context, R.color.chart_axisColor );
		final int textColor = ContextCompat.getColor( context, R.color.chart_textColor );
		final int lineWidth = resources.getInteger( R.integer.chart_axisWidth );
		final int textSize = resources.getInteger( R.integer.chart_textSize );

		final XAxis xAxis = barChart.getXAxis();
		xAxis.setAxisLineColor( widgetColor );
		xAxis.setAxisLineWidth( lineWidth );
		xAxis.setDrawGridLines( false );
		xAxis.setPosition( XAxis.XAxisPosition.BOTTOM );
		xAxis.setTextColor( textColor );
		xAxis.setTextSize( textSize );

		final Legend legend = barChart.getLegend();
		legend.setEnabled( false );

		barChart.setNoDataTextColor( textColor );
		// The caller's RoundedBarChartRenderer replaces the chart's default renderer, so bar
		// shapes come from that class.
		barChart.setRenderer( barChartRenderer );
		barChart.setDragEnabled( false );
		barChart.setScaleEnabled( false );
		barChart.setDescription( null );
	}

	public static void formatLineDataSet( final Context context, final LineDataSet lineDataSet, final int chartColor )
	{
		final Resources resources = context.getResources();
		final int lineWidth = resources.getInteger( R.integer.chart_lineWidth );
		final int circleRadius = resources.getInteger( R.integer.chart_circleRadius );

		lineDataSet.setColor( chartColor );
		lineDataSet.setMode( LineDataSet.Mode.CUBIC_BEZIER );
		lineDataSet.setLineWidth( lineWidth );
		lineDataSet.setDrawCircleHole( false );
		lineDataSet.setCircleColor( chartColor );
		lineDataSet.setCircleRadius( circleRadius );
		lineDataSet.setDrawValues( false );
		lineDataSet.setDrawHighlightIndicators( false );
	}

	public static void formatDashedLineDataSet( final Context context, final LineDataSet lineDataSet, final int chartColor )
	{
		final Resources resources = context.getResources();
		final int lineWidth = resources.getInteger( R.integer.chart_lineWidth );
		// Read as pixel sizes, unlike the integer resources, because enableDashedLine uses dash
		// and gap lengths as given.
		final float dotWidth = resources.getDimensionPixelSize( R.dimen.chart_limitLine_dotWidth );
		final float dotSpaceWidth = resources.getDimensionPixelSize( R.dimen.chart_limitLine_dotSpaceWidth );

		lineDataSet.setColor( chartColor );
		lineDataSet.setMode( LineDataSet.Mode.CUBIC_BEZIER );
		lineDataSet.setLineWidth( lineWidth );
		lineDataSet.setDrawCircleHole( false );
		// Unlike formatLineDataSet, no circles are drawn, so the dashed series shows only a line.
		lineDataSet.setDrawCircles( false );
		lineDataSet.setDrawValues( false );
		lineDataSet.setDrawHighlightIndicators( false );
		lineDataSet.enableDashedLine( dotWidth, dotSpaceWidth, 0 );
	}

	public static BarData formatBarDataSet(
			final Context context, final BarDataSet barDataSet, final int chartColor )
	{
		// Uses the set's own entry count and x range, which fill the yMin and yMax parameters of
		// the overload below.
		return formatBarDataSet( context, barDataSet, chartColor,
				barDataSet.getEntryCount(), barDataSet.getXMin(), barDataSet.getXMax() );
	}

	public static BarData formatBarDataSet( final Context context,
			final BarDataSet barDataSet, final int chartColor, final int count,
			final float yMin, final float yMax )
	{
		barDataSet.setColor( chartColor );
		barDataSet.setDrawValues( false );
		final BarData barData = new BarData( barDataSet );
		// Skipped for an empty set, where the default count would be 0 in the division below.
		if ( barDataSet.getEntryCount() > 0 )
		{
			// Bar width in x units is the range divided by count, times the ratio. Example: x from
			// 0 to 6 over 7 entries gives 6 / 7 × 0.6 ≈ 0.51, leaving about half a unit of gap
			// between bars placed one unit apart.
			barData.setBarWidth( ( ( yMax - yMin ) / count ) * BAR_WIDTH_RATIO );
		}

		return barData;
	}

	public static void formatLimitLine( final Context context, final LimitLine limitLine, final int chartColor )
	{
		final Resources resources = context.getResources();
		final int lineWidth = resources.getInteger( R.integer.chart_lineWidth );
		final int textSize = resources.getInteger( R.integer.chart_textSize );
		final float dotWidth = resources.getDimensionPixelSize( R.dimen.chart_limitLine_dashWidth );

		limitLine.setLineColor( chartColor );
		limitLine.setLineWidth( lineWidth );
		// Dash and gap use one shared length, giving evenly spaced dashes; the label sits at the
		// top right in the line's own color.
		limitLine.enableDashedLine( dotWidth, dotWidth, 0 );
		limitLine.setLabelPosition( LimitLine.LimitLabelPosition.RIGHT_TOP );
		limitLine.setTextColor( chartColor );
		limitLine.setTextSize( textSize );
	}

	/**
	 * Takes the x values of the first and last entries as the range, so the list must be sorted by
	 * x; a null or empty list leaves the axis unchanged.
	 */
	public static void applyAxisPadding( final XAxis xAxis, final List<Entry> entries, final float paddingRatio )
	{
		if ( null != entries && !entries.isEmpty() )
		{
			final float yMin = entries.get( 0 ).getX();
			final float yMax = entries.get( entries.size() - 1 ).getX();
			applyAxisPadding( xAxis, yMin, yMax, paddingRatio );
		}
	}

	/**
	 * Extends both ends by paddingRatio of the range. Example: x from 0 to 10 with a ratio of 0.05
	 * gives a delta of 0.5 and an axis from -0.5 to 10.5; a zero range adds no padding.
	 */
	public static void applyAxisPadding( final XAxis xAxis, final float yMin, final float yMax, final float paddingRatio )
	{
		final float deltaY = ( yMax - yMin ) * paddingRatio;
		xAxis.setAxisMinValue( yMin - deltaY );
		xAxis.setAxisMaxValue( yMax + deltaY );
	}
}
