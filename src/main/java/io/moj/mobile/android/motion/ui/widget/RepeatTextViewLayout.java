/*
 * Fills a LinearLayout with a set number of TextViews that share one text colour and size and
 * split the space equally. init resolves a default colour and size from the theme and replaces
 * them with any styled attributes. It then creates and adds the views. Callers set the views' text
 * through the list returned by getTextViews.
 */
package io.moj.mobile.android.motion.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout that displays N repeated text views.
 */
public class RepeatTextViewLayout extends LinearLayout {



    private static final int DEFAULT_ORIENTATION = HORIZONTAL;
    private static final int DEFAULT_REPEAT_COUNT = 1;
    private static final int DEFAULT_TEXT_SIZE_SP = 12;
    private static final int DEFAULT_TEXT_COLOR = R.attr.bodyTextOneColor;



    private List<TextView> textViews;

    public RepeatTextViewLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RepeatTextViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RepeatTextViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {


        TypedValue typedValue = new TypedValue();
        // The theme attribute resolves to a colour resource id, which ContextCompat.getColor then
        // turns into the default colour.
        getContext().getTheme().resolveAttribute(R.attr.bodyTextOneColor, typedValue, true);

        int textColor = typedValue.resourceId;
        textColor = ContextCompat.getColor(context,textColor);

        // The 12sp default is converted to pixels with the display metrics and rounded, so it can
        // serve as the pixel default for the textSize attribute.
        int defaultSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                DEFAULT_TEXT_SIZE_SP, context.getResources().getDisplayMetrics()));

        int repeatCount = DEFAULT_REPEAT_COUNT;
        int orientation = DEFAULT_ORIENTATION;


        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.RepeatTextViewLayout, defStyle, 0);
        try {
            // This value only picks each child's layout params below; nothing in this method
            // changes the LinearLayout's own orientation.
            orientation = a.getInteger(R.styleable.RepeatTextViewLayout_textview_orientation, orientation);

            repeatCount = a.getInteger(R.styleable.RepeatTextViewLayout_repeat_count, DEFAULT_REPEAT_COUNT);
            textColor = a.getColor(R.styleable.RepeatTextViewLayout_android_textColor,textColor);
            defaultSize = a.getDimensionPixelSize(R.styleable.RepeatTextViewLayout_android_textSize,defaultSize);

            textViews = new ArrayList<>(repeatCount);
            // Each child gets an equal weight and zero size along the chosen axis, so three views
            // get a third each; a count of 0 adds no views.
            float weight = (1.0f)/repeatCount;
            for (int i=0; i<repeatCount; i++) {
                // Children are built from this layout's attribute set and style, so TextView
                // attributes written on the layout apply to each child before the colour, size and
                // gravity below replace theirs.
                TextView textView = new TextView(context,attrs,defStyle);
                LinearLayout.LayoutParams layoutParams = orientation == RepeatTextViewLayout.HORIZONTAL ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight): new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, weight);
                textView.setLayoutParams(layoutParams);
                textView.setTextColor(textColor);
                // The size is applied in pixels because defaultSize is already in pixels; passing
                // it as sp would scale it twice.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
                textView.setGravity(Gravity.CENTER);
                addView(textView);
                textViews.add(textView);
            }


        } finally {
            a.recycle();
        }
    }

    /**
     * Returns the internal list itself, in the order the views were added.
     */
    public List<TextView> getTextViews() {
        return textViews;
    }

}
