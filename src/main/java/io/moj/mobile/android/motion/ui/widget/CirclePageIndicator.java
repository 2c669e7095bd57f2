/*
 * Binding a pager registers this view as its page change listener. A page selection updates
 * currentPage and redraws, and every pager event is forwarded to one optional listener. onMeasure
 * asks for a height of four radii plus padding. onDraw reads the page count from the pager's
 * adapter on each draw and centers the dots horizontally, three radii apart.
 */
package io.moj.mobile.android.motion.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one for each page of the bound ViewPager; the current page's dot is filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius of 4 dp converted to pixels, for example 8 px at density 2.
     */
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * getResources().getDisplayMetrics().density;
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Unregisters from the previous pager so it stops sending events here.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        // A null view throws here, so a pager must be supplied.
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Requires a bound pager, since it is dereferenced before the dot state is updated.
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Only one forwarded listener is kept; setting another replaces it.
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // The page count is read at draw time, so a redraw is enough to reflect adapter changes.
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The 4 * radius height is the dot diameter plus one radius of margin above and below.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (4 * radius) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        final float gap = 3 * radius;
        // Example: width 200, radius 8, three pages gives gap 24. The first x is (200 - 48) / 2 =
        // 76, so the dots sit at 76, 100 and 124.
        float x = (getWidth() - (count - 1) * gap) / 2f;
        final float y = getHeight() / 2f;
        for (int i = 0; i < count; i++, x += gap) {
            paint.setStyle(i == currentPage ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(x, y, radius, paint);
        }
    }
}
