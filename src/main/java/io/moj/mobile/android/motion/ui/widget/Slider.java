/*
 * The seek bar registers itself as its own change listener and keeps the last progress in value.
 * Each change is reported with its previous value, both raw and as a fraction of max. Releasing
 * the thumb reports the settled value. Drawing adds the provider's text centered over the thumb,
 * in top padding the constructor widens by one line of text.
 */
package io.moj.mobile.android.motion.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import io.moj.mobile.android.motion.util.ColorUtils;

/**
 * A seek bar that reports position changes with old and new values, reports where the user let
 * go, and shows a description of its value above the thumb.
 */
public class Slider extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPositionChangeListener onPositionChangeListener;
    private ValueDescriptionProvider valueDescriptionProvider;
    /**
     * Last progress seen; it is the old value in the next report.
     */
    private int value;

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        textPaint.setColor(ColorUtils.resolveAttributeToColor(context, android.R.attr.textColorSecondary));
        // Room above the bar for the description.
        setPadding(getPaddingLeft(), getPaddingTop() + (int) Math.ceil(textPaint.getFontSpacing()),
                getPaddingRight(), getPaddingBottom());
        // Seeds the old value with the progress set from the layout.
        value = getProgress();
        // SeekBar keeps a single change listener, so another call to setOnSeekBarChangeListener
        // would replace this one and stop all reports.
        super.setOnSeekBarChangeListener(this);
    }

    public int getValue() {
        return getProgress();
    }

    /**
     * Moves the thumb at once; the animation flag is accepted for callers but not used.
     */
    public void setValue(int value, boolean animation) {
        setProgress(value);
    }

    public void setOnPositionChangeListener(OnPositionChangeListener onPositionChangeListener) {
        this.onPositionChangeListener = onPositionChangeListener;
    }

    public void setValueDescriptionProvider(ValueDescriptionProvider valueDescriptionProvider) {
        this.valueDescriptionProvider = valueDescriptionProvider;
        invalidate();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int oldValue = value;
        value = progress;
        if (onPositionChangeListener != null) {
            // Max is floored at 1 so the fractions never divide by zero. Example: max 10, with
            // progress going from 3 to 4, reports 0.3 and 0.4.
            float max = Math.max(1, getMax());
            onPositionChangeListener.onPositionChanged(this, fromUser, oldValue / max, progress / max, oldValue, progress);
        }
        // Redraws so the description follows the new progress.
        invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (onPositionChangeListener != null) {
            // Fires when a touch ends, not on programmatic changes.
            onPositionChangeListener.onPositionSettled(this, getProgress());
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (valueDescriptionProvider != null && getThumb() != null) {
            Rect thumb = getThumb().getBounds();
            // Thumb bounds are relative to the track, which is shifted by left padding minus thumb
            // offset. This gives the thumb's center in view coordinates.
            float x = getPaddingLeft() - getThumbOffset() + thumb.centerX();
            // The baseline sits one descent above the top padding edge, so the text ends just
            // above the bar area.
            canvas.drawText(valueDescriptionProvider.getDescription(getProgress()), x, getPaddingTop() - textPaint.descent(), textPaint);
        }
    }

    public interface OnPositionChangeListener {
        void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue);

        void onPositionSettled(Slider view, int newValue);
    }

    public interface ValueDescriptionProvider {
        String getDescription(int value);
    }
}
