/*
 * Fills a trip legend with three counts (rapid accelerations, harsh brakes and idling) and tints
 * the three matching circle icons. The constructor finds the views and applies the colours once.
 * fillStats can then be called many times, and setVisibility shows or hides the whole container.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.java.sdk.model.Trip;
import io.moj.mobile.android.motion.R;

public class TripStatsLegendPresenter {

    private View statsContainer;
    private TextView rapidAccelTextView;
    private TextView harshBrakeTextView;
    private TextView idlingTextView;

    public TripStatsLegendPresenter(@NonNull View statsContainer) {
        this.statsContainer = statsContainer;
        // Text views may be missing from a layout; fillStats skips any that are null.
        rapidAccelTextView = (TextView)statsContainer.findViewById(R.id.txt_harsh_acceleration);
        harshBrakeTextView = (TextView)statsContainer.findViewById(R.id.txt_harsh_braking);
        idlingTextView = (TextView)statsContainer.findViewById(R.id.txt_idling);

        ImageView rapidAccelCircleView = (ImageView) statsContainer.findViewById(R.id.view_accel_circle);
        ImageView harshBrakeCircleView = (ImageView) statsContainer.findViewById(R.id.view_brake_circle);
        ImageView idlingCircleView = (ImageView) statsContainer.findViewById(R.id.view_idling_circle);

        Context context = statsContainer.getContext();

        // One TypedValue is reused for all three lookups, and each attribute must resolve to a
        // colour resource id.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.rapidAccelColor, typedValue, true);
        int accelColor = ContextCompat.getColor(context, typedValue.resourceId);
        context.getTheme().resolveAttribute(R.attr.harshBrakeColor, typedValue, true);
        int brakeColor = ContextCompat.getColor(context, typedValue.resourceId);
        context.getTheme().resolveAttribute(R.attr.idlingColor, typedValue, true);
        int idlingColor = ContextCompat.getColor(context, typedValue.resourceId);
        // The colour filter tints the circle drawables, so the icons take on the theme's event
        // colours.
        rapidAccelCircleView.setColorFilter(accelColor);
        harshBrakeCircleView.setColorFilter(brakeColor);
        idlingCircleView.setColorFilter(idlingColor);
    }

    /**
     * A null trip, or a null count on the trip, is shown as "0". For example, a trip with a harsh
     * acceleration count of 3 and a null idling count shows "3" and "0".
     */
    public void fillStats(Trip trip) {
        if (rapidAccelTextView != null) {
            int rapidAccelCount = 0;
            if (trip != null) {
                rapidAccelCount = trip.getHarshAcclCount() != null ? trip.getHarshAcclCount().intValue() : 0;
            }
            rapidAccelTextView.setText(String.valueOf(rapidAccelCount));
        }
        if (harshBrakeTextView != null) {
            int brakeCount = 0;
            if (trip != null)
                brakeCount = trip.getHarshDecelCount() != null ? trip.getHarshDecelCount().intValue() : 0;
            harshBrakeTextView.setText(String.valueOf(brakeCount));
        }
        if (idlingTextView != null) {
            int hardIdleCount = 0;
            if (trip != null)
                hardIdleCount = trip.getIdlingCount() != null ? trip.getIdlingCount().intValue() : 0;
            idlingTextView.setText(String.valueOf(hardIdleCount));
        }
    }

    /**
     * Takes a View visibility constant and applies it to the whole legend container, not to single
     * rows.
     */
    public void setVisibility(int visibility) {
        statsContainer.setVisibility(visibility);
    }
}
