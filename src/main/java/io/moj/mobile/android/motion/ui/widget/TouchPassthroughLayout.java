/*
 * Frame layout that passes every touch event it dispatches to an optional listener before the
 * normal dispatch to its children. The listener's return value is ignored, so it can observe
 * events but never consume them.
 */
package io.moj.mobile.android.motion.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class TouchPassthroughLayout extends FrameLayout {

    private View.OnTouchListener listener;

    public TouchPassthroughLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TouchPassthroughLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TouchPassthroughLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // pass touch event to listener
        if (listener != null) {
            // Called for each event, before the children see it.
            listener.onTouch(this, event);
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        this.listener = listener;
    }
}
