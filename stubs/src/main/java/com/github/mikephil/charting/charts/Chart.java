// Stand-in for the MPAndroidChart charting library (not served here): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A chart view keeping its data, axes and selection. A tap selects the entry closest in x and hands
 * it to the listener. Draws the data plainly, with axis labels, limit lines and the marker view.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {
    protected T mData;
    protected final ChartAnimator mAnimator = new ChartAnimator();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Transformer mTransformer = new Transformer(mViewPortHandler);
    protected DataRenderer mRenderer;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    /**
     * This axis is never drawn and never used for scaling here, unlike MPAndroidChart, where the
     * right axis is shown by default.
     */
    private final YAxis mAxisRight = new YAxis();
    /**
     * No legend is ever drawn in this stub, while MPAndroidChart draws one by default.
     */
    private final Legend mLegend = new Legend();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mNoDataText = "No chart data available.";
    private int mNoDataTextColor = Color.BLACK;
    /**
     * The description is stored but never drawn, unlike MPAndroidChart, which draws a description
     * text by default.
     */
    private String mDescription;
    private OnChartValueSelectedListener mSelectionListener;
    private Highlight[] mIndicesToHighlight;
    private MarkerView mMarkerView;
    private float mMaxHighlightDistance;
    /**
     * Both flags are only stored: this stub does no panning or pinch zoom, whereas in
     * MPAndroidChart they turn dragging and scaling on.
     */
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mMaxHighlightDistance = dp(500f);
        mLinePaint.setStyle(Paint.Style.STROKE);
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mNoDataTextColor = color;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setMarkerView(MarkerView markerView) {
        mMarkerView = markerView;
    }

    /**
     * In dp: a tap farther than this (in x) from every entry selects nothing.
     */
    public void setMaxHighlightDistance(float distanceDp) {
        mMaxHighlightDistance = dp(distanceDp);
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setRenderer(DataRenderer renderer) {
        mRenderer = renderer;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public Transformer getTransformer() {
        prepareTransformer();
        return mTransformer;
    }

    /**
     * Highlights without calling the listener; null clears the selection.
     */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    /**
     * Highlights the entry of the given data set closest to x and calls the listener.
     */
    public void highlightValue(float x, int dataSetIndex) {
        IDataSet<? extends Entry> set = mData == null ? null : mData.getDataSetByIndex(dataSetIndex);
        Entry e = set == null ? null : set.getEntryForXPos(x);
        highlightValue(e == null ? null : new Highlight(e.getX(), e.getY(), dataSetIndex), true);
    }

    public void highlightValue(Highlight high, boolean callListener) {
        Entry e = high == null ? null : getEntryForHighlight(high);
        mIndicesToHighlight = e == null ? null : new Highlight[]{high};
        if (callListener && mSelectionListener != null) {
            if (e == null) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(e, high);
            }
        }
        invalidate();
    }

    public boolean valuesToHighlight() {
        return mIndicesToHighlight != null && mIndicesToHighlight.length > 0 && mIndicesToHighlight[0] != null;
    }

    public Highlight[] getHighlighted() {
        return mIndicesToHighlight;
    }

    public Entry getEntryForHighlight(Highlight high) {
        IDataSet<? extends Entry> set = mData == null ? null : mData.getDataSetByIndex(high.getDataSetIndex());
        return set == null ? null : set.getEntryForXPos(high.getX());
    }

    /**
     * The highlight of the entry closest in x to the touched pixel, or null.
     */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null) {
            return null;
        }
        float[] value = {x, y};
        getTransformer().pixelsToValue(value);
        Highlight closest = null;
        float best = mMaxHighlightDistance;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(i);
            Entry e = set.isHighlightEnabled() ? set.getEntryForXPos(value[0]) : null;
            if (e != null) {
                float[] px = {e.getX(), e.getY()};
                mTransformer.pointValuesToPixel(px);
                if (Math.abs(px[0] - x) <= best) {
                    best = Math.abs(px[0] - x);
                    closest = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        return closest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
            if (h == null || (valuesToHighlight() && h.equalTo(mIndicesToHighlight[0]))) {
                highlightValue(null, true);
            } else {
                highlightValue(h, true);
            }
        }
        return true;
    }

    /**
     * The x range padding on each side, in value units.
     */
    protected float getXRangePadding() {
        return 0f;
    }

    protected void prepareTransformer() {
        float xMin = mXAxis.isAxisMinCustom() ? mXAxis.getAxisMinimum() : dataXMin() - getXRangePadding();
        float xMax = mXAxis.isAxisMaxCustom() ? mXAxis.getAxisMaximum() : dataXMax() + getXRangePadding();
        float yMin = mAxisLeft.isAxisMinCustom() ? mAxisLeft.getAxisMinimum() : dataYMin();
        float yMax = mAxisLeft.isAxisMaxCustom() ? mAxisLeft.getAxisMaximum() : dataYMax();
        // The y range runs exactly from the data minimum to the data maximum, with no space above
        // or below, unlike MPAndroidChart's default percentage spacing on the y axis.
        mTransformer.prepareMatrixValuePx(xMin, xMax - xMin, yMax - yMin, yMin);
    }

    private float dataXMin() {
        return mData == null || mData.getEntryCount() == 0 ? 0f : mData.getXMin();
    }

    private float dataXMax() {
        return mData == null || mData.getEntryCount() == 0 ? 1f : mData.getXMax();
    }

    private float dataYMin() {
        return mData == null || mData.getEntryCount() == 0 ? 0f : mData.getYMin();
    }

    private float dataYMax() {
        return mData == null || mData.getEntryCount() == 0 ? 1f : mData.getYMax();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewPortHandler.setChartDimens(w, h);
        float left = showsLabels(mAxisLeft) ? dp(mAxisLeft.getTextSize()) * 3f : 0f;
        float bottom = showsLabels(mXAxis) ? dp(mXAxis.getTextSize()) * 2f : 0f;
        mViewPortHandler.restrainViewPort(left, dp(8f), dp(8f), bottom);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            mTextPaint.setColor(mNoDataTextColor);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setTextSize(dp(12f));
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        prepareTransformer();
        drawAxis(canvas, mXAxis, true);
        drawAxis(canvas, mAxisLeft, false);
        if (mRenderer != null) {
            mRenderer.drawData(canvas);
            if (valuesToHighlight()) {
                mRenderer.drawHighlighted(canvas, mIndicesToHighlight);
            }
        }
        drawMarkers(canvas);
    }

    private boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled() && axis.getValueFormatter() != null;
    }

    /**
     * The axis line, evenly spaced labels from the value formatter, and (y axis) the limit lines.
     */
    private void drawAxis(Canvas canvas, AxisBase axis, boolean horizontal) {
        if (!axis.isEnabled()) {
            return;
        }
        mLinePaint.setColor(axis.getAxisLineColor());
        mLinePaint.setStrokeWidth(dp(axis.getAxisLineWidth()));
        mLinePaint.setPathEffect(null);
        float left = mViewPortHandler.contentLeft();
        float bottom = mViewPortHandler.contentBottom();
        if (horizontal) {
            canvas.drawLine(left, bottom, mViewPortHandler.contentRight(), bottom, mLinePaint);
        } else {
            canvas.drawLine(left, mViewPortHandler.contentTop(), left, bottom, mLinePaint);
        }
        mTextPaint.setColor(axis.getTextColor());
        mTextPaint.setTextSize(dp(axis.getTextSize()));
        mTextPaint.setTextAlign(horizontal ? Paint.Align.CENTER : Paint.Align.RIGHT);
        if (showsLabels(axis)) {
            float[] range = {left, bottom, mViewPortHandler.contentRight(), mViewPortHandler.contentTop()};
            mTransformer.pixelsToValue(range);
            float min = horizontal ? range[0] : range[1];
            float max = horizontal ? range[2] : range[3];
            int count = axis.getLabelCount();
            for (int i = 0; i < count; i++) {
                // Labels are always spread evenly from edge to edge of the visible range, as with
                // a forced label count. Without force, MPAndroidChart picks rounded intervals, and
                // it also draws grid lines, which this stub never does.
                float value = min + (max - min) * i / (count - 1);
                float[] p = {value, value};
                mTransformer.pointValuesToPixel(p);
                String label = axis.getValueFormatter().getFormattedValue(value, axis);
                if (horizontal) {
                    canvas.drawText(label, p[0], bottom + mTextPaint.getTextSize() * 1.5f, mTextPaint);
                } else {
                    canvas.drawText(label, left - dp(4f), p[1], mTextPaint);
                }
            }
        }
        // A limit line on either axis is drawn horizontally at y equal to its limit, whereas
        // MPAndroidChart draws x-axis limit lines vertically.
        for (LimitLine limitLine : axis.getLimitLines()) {
            float[] p = {0f, limitLine.getLimit()};
            mTransformer.pointValuesToPixel(p);
            mLinePaint.setColor(limitLine.getLineColor());
            mLinePaint.setStrokeWidth(dp(limitLine.getLineWidth()));
            mLinePaint.setPathEffect(limitLine.getDashPathEffect());
            canvas.drawLine(left, p[1], mViewPortHandler.contentRight(), p[1], mLinePaint);
            mTextPaint.setColor(limitLine.getTextColor());
            mTextPaint.setTextSize(dp(limitLine.getTextSize()));
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(limitLine.getLabel(), mViewPortHandler.contentRight(), p[1] - dp(4f), mTextPaint);
        }
    }

    private void drawMarkers(Canvas canvas) {
        if (mMarkerView == null || !valuesToHighlight()) {
            return;
        }
        for (Highlight high : mIndicesToHighlight) {
            Entry e = high == null ? null : getEntryForHighlight(high);
            if (e != null) {
                float[] p = {e.getX(), e.getY()};
                mTransformer.pointValuesToPixel(p);
                mMarkerView.refreshContent(e, high);
                mMarkerView.draw(canvas, p[0], p[1]);
            }
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
