/*
 * Draws a solid or dashed line through the middle of the view's padded content area, as thick as
 * the content's cross dimension. init reads the colour, dash sizes and orientation from
 * attributes. When the gap is 0, onDraw draws one line. Otherwise it builds an array of dash
 * endpoints, starting at 0, in a local frame. It then translates the canvas to the content's start
 * and centre line and draws all dashes in one drawLines call. The endpoint array is cached and
 * rebuilt only when the line length changes.
 */
package io.moj.mobile.android.motion.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import io.moj.mobile.android.motion.R;

public class LineView extends View {
    private Paint paint;
    private float dashWidth;
    private float dashGap;
    private int orientation;
    /**
     * Dash endpoints as x0, y0, x1, y1 groups of four, in the translated frame; rebuilt only when
     * the length differs from lastLength.
     */
    private float[] points;
    /**
     * Null until the first dashed draw, so the first dashed draw always builds points.
     */
    private Float lastLength;

    /**
     * The possible orientations.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public LineView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.LineView, defStyle, 0);
        try {
            int color = a.getColor(
                    R.styleable.LineView_line_color,
                    0);
            // A line_color of 0 counts as unset, so fully transparent black cannot be chosen this
            // way; android:color is used instead, then black.
            if (color==0) {
                color = a.getColor(R.styleable.LineView_android_color,
                        Color.BLACK);
            }
            paint.setColor(color);
            dashWidth = a.getDimensionPixelSize(
                    R.styleable.LineView_line_dash_width,
                    0);
            dashGap = a.getDimensionPixelSize(
                    R.styleable.LineView_line_dash_gap,
                    0);
            orientation = a.getInt(R.styleable.LineView_android_orientation,
                    LineView.HORIZONTAL);


        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        boolean isHorizontal = orientation == HORIZONTAL? true: false;

        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();

        int width = getWidth() - right - left;
        int height = getHeight() - top - bottom;

        if (width > 0 && height > 0) {
            // The stroke width equals the content's cross size, so the line fills the view's
            // thickness: height for horizontal, width for vertical.
            paint.setStrokeWidth(isHorizontal ? height : width);
            // A zero gap means a solid line, whatever dashWidth is set to.
            if (dashGap==0) {
                if (isHorizontal) {
                    canvas.drawLine(left, top + height / 2f, left + width, top + height / 2f, paint);
                } else {
                    canvas.drawLine(left + width / 2f, top, left + width / 2f, top + height, paint);
                }
            } else {
                float length = isHorizontal ? width : height;
                if (lastLength == null || lastLength != length) {
                    lastLength = length;
                    // One dash per whole dash-plus-gap that fits, four floats each. Example: width
                    // 100, dashWidth 6, gap 4 gives 10 dashes and 40 floats.
                    points = new float[(((int) (lastLength / (dashWidth + dashGap)))) * 4];
                    float xStart = 0;
                    float xStop = isHorizontal ? xStart + dashWidth : 0;
                    float yStart = 0;
                    float yStop = isHorizontal? 0 :yStart + dashWidth;
                    // The loop fills every dash but the last, whose slot is written after it. In
                    // the example, indices 0 to 32 hold nine dashes and xStart ends at 90.
                    for (int i = 0; i < points.length - 4; i += 4) {

                        points[i] = xStart;
                        points[i + 1] = yStart;

                        points[i + 2] = xStop;
                        points[i + 3] = yStop;

                        if (isHorizontal) {
                            xStart += dashGap + dashWidth;
                            xStop = xStart + dashWidth;
                        } else {
                            yStart += dashGap + dashWidth;
                            yStop = yStart + dashWidth;
                        }

                    }
                    if (points.length > 0) {
                        // The last dash is written separately so its end can be clipped to the
                        // content size; in the example it runs from 90 to min(96, 100) = 96.
                        points[points.length - 1 - 3] = xStart;
                        points[points.length - 1 - 2] = yStart;
                        points[points.length - 1 - 1] = Math.min(xStop, width);
                        points[points.length - 1] = Math.min(yStop, height);
                    }
                }

                canvas.save();
                // Points start at 0 along the axis and 0 across it, so the canvas is moved to the
                // content's start and its centre line before drawing. save and restore undo the
                // move.
                canvas.translate(isHorizontal ? left : left + width / 2f,
                        isHorizontal ? top + height / 2f : top);
                canvas.drawLines(points, paint);
                canvas.restore();
            }
        }
    }
}
