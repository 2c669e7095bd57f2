/*
 * Draws progress as a row or column of rounded dashes and fills a share of them in proportion to a
 * progress value out of 100. init reads the styled attributes over built-in defaults. onMeasure
 * sizes the view from the dash count, dash length and gap. onDraw steps one reusable RectF along
 * the dash axis, painting each dash in the fill or empty colour. getFilledDashCount turns progress
 * into a whole number of dashes and rounds any partial dash up. Vertical bars fill from the bottom
 * dash upward, and horizontal ones fill from the left.
 */
package io.moj.mobile.android.motion.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.ViewUtils;

public class DashedProgressBar extends View {
    /**
     * Paint and rect are allocated once in init and reused for every dash, so onDraw creates no
     * objects per dash.
     */
    private Paint paint;
    private RectF rect;

    /**
     * The current orientation, either one of {@link #VERTICAL} or {@link #HORIZONTAL}.
     */
    private int orientation;
    /**
     * Nominally 0 to MAX_PROGRESS, but setProgress does not clamp it. Values above 100 paint every
     * dash, and values of 0 or less paint none.
     */
    private int progress;
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    private static final float DEFAULT_CORNERS_DP = 1;
    private int fillColor;
    private int emptyColor;
    private static final float DEFAULT_WIDTH_DP = 16;
    private int dashCount;
    /**
     * dashWidth is each dash's length along the bar's axis, not its thickness. Thickness comes
     * from DEFAULT_WIDTH_DP in onMeasure and from the measured cross size in onDraw.
     */
    private float dashWidth;
    private float dashGap;
    private float dashCorners;



    public DashedProgressBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public DashedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public DashedProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private static final int DEFAULT_PROGRESS = 0;
    private static final int MAX_PROGRESS = 100;
    private static final int DEFAULT_DASH_COUNT = 6;

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Default values
        orientation=VERTICAL;
        dashCount = DEFAULT_DASH_COUNT;
        progress = DEFAULT_PROGRESS;
        dashCorners = ViewUtils.dpToPx(context.getResources(),DEFAULT_CORNERS_DP);

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.DashedProgressBar, defStyle, 0);
        try {
            TypedValue typedValue = new TypedValue();
            // colorPrimary is resolved here only to supply the default fill colour below; its
            // resourceId is what ContextCompat.getColor reads.
            context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);

            orientation = a.getInteger(
                    R.styleable.DashedProgressBar_orientation,
                    orientation);
            // The count is clamped to at least one dash, so getFilledDashCount never divides by
            // zero and onMeasure never counts a negative number of gaps.
            dashCount = Math.max(1, a.getInteger(
                    R.styleable.DashedProgressBar_dash_count,
                    dashCount));
            // Pixel sizes are truncated to int when read; the defaults are 6dp long dashes with
            // 4dp gaps.
            dashWidth = a.getDimensionPixelSize(
                    R.styleable.DashedProgressBar_dash_width,
                    (int)  ViewUtils.dpToPx(context.getResources(),6));
            dashGap = a.getDimensionPixelSize(
                    R.styleable.DashedProgressBar_dash_gap,
                    (int)  ViewUtils.dpToPx(context.getResources(),4));
            progress = a.getInteger(
                    R.styleable.DashedProgressBar_progress,
                    progress);
            fillColor = a.getColor(
                    R.styleable.DashedProgressBar_fill_color,
                    ContextCompat.getColor(context, typedValue.resourceId));
            emptyColor = a.getColor(
                    R.styleable.DashedProgressBar_empty_color,
                    ContextCompat.getColor(context, R.color.dark_white));
        } finally {
            a.recycle();
        }

        paint = new Paint();
        rect = new RectF();

        // Force redraw
        setProgress(progress);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth;
        int desiredHeight;
        final int orientation = getOrientation();
        // Length along the dash axis is every dash plus one gap fewer than the dashes, plus top
        // and bottom padding in either orientation. With the defaults that is 6 × 6dp + 5 × 4dp =
        // 56dp before padding.
        int progressHeight = (int) ((dashCount*dashWidth) + ((dashCount-1)*dashGap)) + (getPaddingTop()) + (getPaddingBottom());
        // Thickness across the axis is a fixed 16dp plus left and right padding. For horizontal
        // bars the two values swap, so the length becomes the width.
        int progressWidth = (int) ViewUtils.dpToPx(getResources(),DEFAULT_WIDTH_DP) + getPaddingLeft() + getPaddingRight();
        if (orientation == DashedProgressBar.VERTICAL) {
            desiredWidth = progressWidth;
            desiredHeight = progressHeight;
        } else {
            desiredWidth = progressHeight;
            desiredHeight = progressWidth;
        }
        // Each desired size is passed with its measure spec to ViewUtils.calcMeasureSize to get
        // the final dimensions.
        setMeasuredDimension(ViewUtils.calcMeasureSize(desiredWidth,widthMeasureSpec), ViewUtils.calcMeasureSize(desiredHeight,heightMeasureSpec));
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);



        float drawLeft,drawTop,drawRight,drawBottom;
        drawLeft = getPaddingLeft();
        drawTop = getPaddingTop();

        // Set up the first dash's rectangle. Vertical dashes span the content width and are
        // dashWidth tall; horizontal ones are dashWidth wide and span the content height.
        if(getOrientation()== DashedProgressBar.VERTICAL) {
            drawRight = (getMeasuredWidth() - getPaddingRight());
        } else {
            drawRight = (drawLeft+dashWidth);
        }

        if(getOrientation()== DashedProgressBar.VERTICAL) {
            drawBottom = (drawTop+dashWidth);
        } else {
            drawBottom = getMeasuredHeight() - getPaddingBottom();
        }
        int filledBars = getFilledDashCount();
        for(int i =0; i<dashCount;i++) {


            if(getOrientation()==DashedProgressBar.VERTICAL) {
                // Vertical dashes are drawn top to bottom, so the first dashCount − filledBars
                // stay empty and the filled ones sit at the bottom. For example, 4 dashes with 3
                // filled leaves only index 0 empty.
                paint.setColor(i<(dashCount-filledBars)?emptyColor:fillColor);

            } else {
                paint.setColor(i<filledBars?fillColor:emptyColor);
            }
            rect.set(drawLeft,drawTop, drawRight, drawBottom);
            canvas.drawRoundRect(rect, dashCorners, dashCorners, paint);
            // Shift the rectangle by one dash plus one gap along the axis for the next dash.
            if(getOrientation()== DashedProgressBar.VERTICAL) {
                drawTop += dashGap + dashWidth;
                drawBottom += dashGap + dashWidth;
            } else {
                drawLeft += dashGap + dashWidth;
                drawRight += dashGap + dashWidth;
            }
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setFillColor(@ColorInt int color) {
        fillColor = color;
        invalidate();
    }

    @ColorInt
    public int getFillColor() {
        return fillColor;
    }

    @ColorInt
    public int getEmptyColor() {
        return emptyColor;
    }

    private int getProgress() {
        return progress;
    }


    public int getOrientation() {
        return orientation;
    }

    public int getDashCount() {
        return dashCount;
    }

    /**
     * Divides progress by the share each dash represents and rounds any remainder up. With 4
     * dashes each is worth 25: progress 60 gives 2.4, truncated to 2, and the remainder of 10 adds
     * one, so 3 dashes fill. Progress 50 gives exactly 2.
     */
    public int getFilledDashCount() {
        float progressPerDash = (float) MAX_PROGRESS/(float) dashCount;
        int filledBars = (int) (getProgress()/progressPerDash);
        if(getProgress()%progressPerDash>0) {
            filledBars++;
        }
        return filledBars;
    }
}
