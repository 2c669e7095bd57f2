// Stand-in for the MPAndroidChart charting library (not served here): only the members this app calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float mZeroLineWidth = 1f;

    public void setZeroLineWidth(float width) {
        mZeroLineWidth = width;
    }
}
