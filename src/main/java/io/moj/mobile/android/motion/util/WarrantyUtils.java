/*
 * Builds a localized warranty title from the month count and the distance, and sorts warranty
 * lists by months. getWarrantyTitle puts the raw months string and a distance text into one of
 * three string resources. The distance is stored in kilometres and is converted through App's unit
 * conversion manager before it is rounded and formatted.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;

import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.java.sdk.model.values.Distance;
import io.moj.java.sdk.model.values.Warranty;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

public class WarrantyUtils {

    /**
     * Gets the title for the warranty.
     * @param context   context for internationalization.
     * @param warranty  warranty to get the title for.
     * @return  the title, null if {@link Warranty} is null or has neither months nor distance.
     */
    public static String getWarrantyTitle( final Context context, final Warranty warranty ) {

        final String retValue;
        if (warranty == null) {

            retValue = null;

        } else {

            final String intervalMonths = warranty.getMonths();
            final Double intervalDistance = warranty.getKm();

            // A null distance gives null here, which leaves only the months-only or null outcome.
            final String distanceInterval = parseDistanceIntervalString( context, intervalDistance );
            // Months are inserted as the warranty's raw string, while the distance text is already
            // rounded and localized.
            if (intervalMonths != null && distanceInterval != null) {
                retValue = context.getString(R.string.car_status_interval_months_or_distance, intervalMonths, distanceInterval);
            } else if (intervalMonths != null) {
                retValue = context.getString(R.string.car_status_interval_months_only, intervalMonths);
            } else if (distanceInterval != null) {
                retValue = context.getString(R.string.car_status_interval_distance_only, distanceInterval);
            } else {
                retValue = null;
            }
        }

        return retValue;
    }

    /**
     * Sorts the warranties by the months of the warranty.
     * @param warranties    warranties to be sorted.
     */
    public static void sort( final List<Warranty> warranties ) {
        // WarrantyComparator orders ascending by months parsed as an integer, counting null or
        // unparsable values as 0, so those come before any positive count. Collections.sort is
        // stable, so warranties that compare equal keep their input order.
        Collections.sort(warranties, new WarrantyComparator());
    }

    private static String parseDistanceIntervalString(final Context context, final Double intervalDistanceInKM) {

        String retVal;

        if (intervalDistanceInKM == null) {

            retVal = null;

        } else {

            final DistanceUnit originalUnit = DistanceUnit.KILOMETERS;
            final Distance originalDistance = new Distance();
            originalDistance.setDistanceUnit(originalUnit);
            originalDistance.setValue(intervalDistanceInKM.floatValue());
            // Math.round below works on this converted value. For example, a converted 1500.6
            // becomes 1501, which an English locale formats as 1,501 before the label from
            // ContentUtils.getLabel is added.
            final float convertedDistance = App.getUnitConversionManager().convert(originalDistance);
            final DistanceUnit convertedDistanceUnit = App.getUnitConversionManager().getDistanceUnit();
            String formattedDistance = NumberFormat.getNumberInstance(context.getResources().getConfiguration().locale)
                    .format(Math.round(convertedDistance));
            retVal = context.getString(R.string.car_status_interval_value_unit, formattedDistance,
                    context.getString(ContentUtils.getLabel(convertedDistanceUnit)));
        }

        return retVal;
    }
}
