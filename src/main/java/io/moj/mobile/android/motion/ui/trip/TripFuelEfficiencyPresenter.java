/*
 * Writes a trip's fuel efficiency, converted by UnitConversionManager into the user's chosen unit,
 * into one TextView and the unit's label into another.
 */
package io.moj.mobile.android.motion.ui.trip;

import android.widget.TextView;

import io.moj.java.sdk.model.enums.FuelEfficiencyUnit;
import io.moj.java.sdk.model.values.FuelEfficiency;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.util.ContentUtils;

import java.util.Locale;

public class TripFuelEfficiencyPresenter {
    private TextView mpgTextView;
    private TextView mpgUnitTextView;

    public TripFuelEfficiencyPresenter(TextView mpgTextView, TextView mpgUnitTextView) {
        this.mpgTextView = mpgTextView;
        this.mpgUnitTextView = mpgUnitTextView;
    }

    public void setFuelEfficiency(FuelEfficiency fuelEfficiency, UnitConversionManager unitManager) {
        FuelEfficiencyUnit unit = unitManager.getFuelEfficiencyUnit();
        // MPG gets no decimals and every other unit gets one: 23.46 shows as "23" in MPG and
        // "23.5" otherwise. The default locale picks the decimal separator, for example "23,5".
        int fractional = unit == FuelEfficiencyUnit.MPG ? 0 : 1;
        this.mpgTextView.setText(String.format(Locale.getDefault(), "%." + fractional + "f", unitManager.convert(fuelEfficiency)));
        this.mpgUnitTextView.setText(ContentUtils.getLabel(unitManager.getFuelEfficiencyUnit()));
    }
}
