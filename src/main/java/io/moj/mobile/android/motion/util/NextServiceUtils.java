/*
 * Works out when a vehicle's next service falls due, by distance and by date, from a service
 * schedule, and formats those results for display. The getters return null when the schedule or
 * the field they need is null. Mileage results pass through the caller's UnitConverter, and the
 * format methods use the device locale's grouping separator.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;

import io.moj.java.sdk.math.UnitConverter;
import io.moj.java.sdk.model.values.NextServiceSchedule;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.joda.time.DateTime;

public class NextServiceUtils {

    private static final String THOUSAND_SEPARATOR_FORMATTING_PATTERN = "#,###";

    /**
     * Due mileage is the last odometer reading plus the distance interval, converted afterwards:
     * odometer 12000 and interval 8000 give 20000 before conversion. The sum is narrowed to float
     * for the converter.
     */
    public static Double getServiceScheduleMileageDue(NextServiceSchedule schedule, UnitConverter kilometersTranslator) {
        if (schedule == null || schedule.getOdometer() == null || schedule.getDistanceValue() == null)
            return null;

        double lastOdometer = schedule.getOdometer();
        double serviceFrequency = schedule.getDistanceValue();

        double mileageDue = serviceFrequency + lastOdometer;
        return (double) kilometersTranslator.convert((float) mileageDue);
    }

    /**
     * Converts only the interval itself, without adding the odometer.
     */
    public static Double getServiceScheduleMileageValue(NextServiceSchedule schedule, UnitConverter kilometersTranslator) {
        if (schedule == null || schedule.getDistanceValue() == null)
            return null;

        double mileageValue = schedule.getDistanceValue();
        return (double) kilometersTranslator.convert((float) mileageValue);
    }

    public static Long getServiceScheduleDateDue(NextServiceSchedule schedule) {
        if (schedule == null || schedule.getTimeValue() == null)
            return null;

        // The time value is counted as 30-day months, so 6 gives 180 days and 1.5 gives 45. The
        // due date is counted from the schedule's timestamp, the reading its odometer comes from,
        // as the due mileage is; with no timestamp, DateTime takes the null as now.
        double serviceFrequency = schedule.getTimeValue();
        // Math.round rounds halves up, so 0.25 months gives 7.5 and then 8 days.
        int numberOfDays = (int) Math.round(serviceFrequency * 30d);
        return new DateTime(io.moj.java.sdk.utils.TimeUtils.convertTimestampToMillis(schedule.getTimeStamp())).plusDays(numberOfDays).getMillis();
    }

    public static Double getServiceScheduleTimeValue(NextServiceSchedule schedule) {
        return schedule == null || schedule.getTimeValue() == null ? null : schedule.getTimeValue();
    }

    public static String formatNextServiceMileageDue(Context context, Double nextServiceMileageDue) {
        String formattedMileageDue;
        // Null, zero or negative mileage gives null; the pattern shows no decimals and groups by
        // thousands, so 20000.4 becomes "20,000" in an English locale.
        if (nextServiceMileageDue != null && nextServiceMileageDue > 0) {
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(context.getResources().getConfiguration().locale);
            decimalFormat.applyPattern(THOUSAND_SEPARATOR_FORMATTING_PATTERN);
            formattedMileageDue = decimalFormat.format(nextServiceMileageDue);
        } else {
            formattedMileageDue = null;
        }

        return formattedMileageDue;
    }

    public static String formatOdometer(Context context, double odometerValue) {
        // Same grouping as above but with no guard, so any value is formatted.
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(context.getResources().getConfiguration().locale);
        decimalFormat.applyPattern(THOUSAND_SEPARATOR_FORMATTING_PATTERN);
        return decimalFormat.format(odometerValue);
    }

    public static String formatNextServiceTimeDue(Context context, Long nextServiceDateDueLong) {
        return nextServiceDateDueLong == null ? null : TimeUtils.formatServerTimestampShort(context, nextServiceDateDueLong);
    }
}
