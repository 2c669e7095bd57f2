/*
 * Scroll view that lets touches on registered children reach those children instead of being taken
 * for scrolling. For each event, it checks the registered children's on-screen bounds against the
 * raw touch point. It reports the first hit to an optional listener and declines to intercept;
 * other touches follow normal ScrollView handling.
 */
package io.moj.mobile.android.motion.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class TouchPassthroughScrollView extends ScrollView {

    private List<View> touchableChildren = new ArrayList<>();
    /**
     * Reused for each check instead of being allocated per event.
     */
    private Rect hitRect = new Rect();
    private int[] childLocation = {0, 0};
    private OnTouchPassthroughListener listener;

    public TouchPassthroughScrollView(Context context) {
        super(context);
    }

    public TouchPassthroughScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchPassthroughScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = false;
        // Children are checked in the order they were added, and the first one containing the
        // point wins.
        for (View touchableChild : touchableChildren) {
            touchableChild.getLocationOnScreen(childLocation);
            hitRect.left = childLocation[0];
            hitRect.right = childLocation[0] + touchableChild.getWidth();
            hitRect.top = childLocation[1];
            hitRect.bottom = childLocation[1] + touchableChild.getHeight();

            // Raw coordinates are screen-relative, matching getLocationOnScreen. Example: a
            // 200x100 child at screen (0, 400) contains a touch at (50, 450) but not one at (200,
            // 450), since Rect excludes its right and bottom edges.
            if (hitRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                if (listener != null) {
                    listener.onTouchPassthrough(touchableChild, event);
                }
                // Returns false here, so the event goes on to the touched child rather than
                // starting a scroll.
                return intercept;
            }
        }

        return super.onInterceptTouchEvent(event);
    }

    public void addTouchableChild(View child) {
        touchableChildren.add(child);
    }

    public void setOnTouchPassthroughListener(OnTouchPassthroughListener listener) {
        this.listener = listener;
    }

    public static interface OnTouchPassthroughListener {

        public void onTouchPassthrough(View touchableChild, MotionEvent event);
    }
}
