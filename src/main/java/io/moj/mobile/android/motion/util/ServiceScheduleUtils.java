/*
 * Builds one display title for a service schedule from its intervals and exception events.
 * getIntervalTitle picks a layout from the interval count and the first interval's type.
 * getIntervalString renders each interval as an "Every" or "At" phrase, and
 * getIntervalValueUnitString dispatches on the unit string to a distance or month formatter.
 * parseChainedIntervals folds longer lists pairwise. A piece that cannot be rendered comes back
 * null and is dropped, or makes the title null; unrecognised or missing unit strings are also
 * logged.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.java.sdk.model.values.Distance;
import io.moj.java.sdk.model.values.Interval;
import io.moj.java.sdk.model.values.ServiceScheduleEvent;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.UnitConversionManager;

import java.text.NumberFormat;

/**
 * A utility class for parsing Service Schedule Intervals and formatting them into Strings, referred to hereafter as Interval
 * Title.
 */
public class ServiceScheduleUtils {
    private static final String TAG = ServiceScheduleUtils.class.getSimpleName();

    /**
     * Unit and type strings from the interval data are matched exactly, case included, against
     * these values.
     */
    private static final String KM = "Kilometers";
    private static final String MILES = "Miles";
    private static final String MONTHS = "Months";
    private static final String EVERY = "Every";
    private static final String AT = "At";

    /**
     * Generates a title for a collection of intervals and events:
     * <br/>- a single interval is formatted on its own;
     * <br/>- two or more intervals starting with an "Every" interval are formatted as the first two joined with "or";
     * <br/>- otherwise all intervals are chained together;
     * <br/>- the first event, if any, is joined to the interval string with "or".
     * <br/>
     * Distance values are converted to the user's preferred unit, and numbers are rounded and formatted according to the
     * Context's locale.
     */
    public static String getIntervalTitle(Context context, UnitConversionManager unitConversionManager,
                                          Interval[] serviceScheduleIntervals,
                                          ServiceScheduleEvent[] serviceScheduleExceptions) {
        String result = null;
        boolean hasExceptions = (serviceScheduleExceptions != null) && (serviceScheduleExceptions.length > 0);

        // Work is skipped only when there are no intervals and no exceptions; the caller then gets
        // null.
        if (!((serviceScheduleIntervals == null || serviceScheduleIntervals.length == 0) && (!hasExceptions))) {
            // Parse first interval
            String intervalString = null;
            if ((serviceScheduleIntervals != null) && (getValidIntervalCount(serviceScheduleIntervals) > 0)) {
                // A single interval is rendered alone. If it cannot be rendered (null entry,
                // unknown type or units), intervalString stays null and the title falls back to
                // the exception text.
                if (getValidIntervalCount(serviceScheduleIntervals) == 1) {
                    intervalString = getIntervalString(context, unitConversionManager, serviceScheduleIntervals[0]);
                } else if (isEveryOrInterval(serviceScheduleIntervals)) {
                    String intervalString1 = getIntervalString(context, unitConversionManager, serviceScheduleIntervals[0]);
                    String intervalString2 = getIntervalString(context, unitConversionManager, serviceScheduleIntervals[1]);
                    // If either of the pair fails to render, no interval text is produced at all,
                    // not even the one that worked.
                    if ((intervalString1 != null) && (intervalString2 != null)) {
                        // Format strings to "5,000 Mi or 3 months"
                        String preString = intervalString1;
                        String postString = intervalString2;
                        intervalString = context.getString(R.string.car_status_interval_distance_or_time, preString, postString);
                    }
                } else {
                    // Two or more intervals whose first is not "Every", for example [At 10,000 km,
                    // At 20,000 km], are chained left to right.
                    intervalString = parseChainedIntervals(context, unitConversionManager, serviceScheduleIntervals);
                }
            }

            String exceptionString = null;
            if ((serviceScheduleExceptions != null) && (serviceScheduleExceptions.length > 0)) {
                // Only the first exception's event text is used, unformatted. A null event counts
                // as no exception.
                exceptionString = serviceScheduleExceptions[0].getEvent();
            }

            // When both parts are present they are combined with the "x or x" string; either one
            // alone is returned unchanged.
            if ((intervalString != null) && (exceptionString != null)) {
                result = context.getString(R.string.car_status_interval_x_or_x, intervalString, exceptionString);
            } else if (intervalString != null) {
                result = intervalString;
            } else if (exceptionString != null) {
                result = exceptionString;
            }
        }

        return result;
    }

    /**
     * Counts every array slot, null entries included, and treats a null array as empty.
     */
    private static int getValidIntervalCount(Interval[] serviceScheduleIntervals) {
        return (serviceScheduleIntervals == null) ? 0 : serviceScheduleIntervals.length;
    }

    /**
     * True only with at least two entries and a first entry whose type is exactly "Every". A null
     * first entry gives false.
     */
    private static boolean isEveryOrInterval(Interval[] serviceScheduleIntervals) {
        boolean result = false;

        if ((serviceScheduleIntervals != null) && (getValidIntervalCount(serviceScheduleIntervals) >= 2)) {
            Interval serviceScheduleInterval = serviceScheduleIntervals[0];
            String intervalTimeType = (serviceScheduleInterval != null) ? serviceScheduleInterval.getIntervalType() : null;
            result = (intervalTimeType != null) && intervalTimeType.equals(EVERY);
        }

        return result;
    }

    /**
     * Renders one interval. An "Every" interval uses its value plus, when the initial value is
     * present and non-zero, an "after" part built with the same units. An "At" interval uses the
     * value alone. Any other type, a null interval, or a missing value or units yields null.
     */
    private static String getIntervalString(Context context, UnitConversionManager unitConversionManager,
                                            Interval serviceScheduleInterval) {
        String result;
        if (serviceScheduleInterval == null) {
            result = null;
        } else {
            String intervalType = serviceScheduleInterval.getIntervalType();
            Double intervalValue = serviceScheduleInterval.getValue();
            String intervalUnits = serviceScheduleInterval.getUnits();
            Double intervalInitialValue = serviceScheduleInterval.getInitialValue();

            if (EVERY.equals(intervalType)) {
                String valString = null;
                if ((intervalValue != null) && (intervalUnits != null)) {
                    valString = getIntervalValueUnitString(context, unitConversionManager, intervalType, intervalUnits,
                            intervalValue);
                }
                String afterString = null;
                // A zero initial value is omitted, so no "after" part is built for it.
                if ((intervalInitialValue != null) && (intervalInitialValue != 0.0) && (intervalUnits != null)) {
                    afterString = getIntervalValueUnitString(context, unitConversionManager, intervalType, intervalUnits,
                            intervalInitialValue);
                }

                // An "after" part without a main value is discarded, and the whole interval yields
                // null.
                if ((valString != null) && (afterString != null)) {
                    result = context.getString(R.string.car_status_interval_every_x_after, valString, afterString);
                } else if (valString != null) {
                    result = context.getString(R.string.car_status_interval_every_x, valString);
                } else {
                    result = null;
                }
            } else if (AT.equals(intervalType)) {
                String valString = null;
                if ((intervalValue != null) && (intervalUnits != null)) {
                    valString = getIntervalValueUnitString(context, unitConversionManager, intervalType, intervalUnits,
                            intervalValue);
                }
                result = (valString != null) ? context.getString(R.string.car_status_interval_at_x, valString) : null;
            } else {
                result = null;
            }
        }

        return result;
    }

    private static String getIntervalValueUnitString(Context context, UnitConversionManager unitConversionManager,
                                                     String intervalType, String units, Double value) {
        String retString = null;
        if (units != null) {
            // "Kilometers" and "Miles" go through unit conversion and "Months" through plain
            // number formatting. Any other unit string is logged and gives null.
            switch (units) {
                case KM:
                case MILES:
                    retString = parseDistanceIntervalString(context, unitConversionManager, units, value);
                    break;
                case MONTHS:
                    retString = parseTimeIntervalString(context, units, value);
                    break;
                default:
                    IllegalArgumentException e = new IllegalArgumentException("Invalid Units: " + units);
                    Log.e(TAG, "Invalid Units: " + units, e);
                    break;
            }
        } else {
            IllegalArgumentException e = new IllegalArgumentException("Invalid IntervalType: " + intervalType);
            Log.e(TAG, "Invalid IntervalType: " + intervalType, e);
        }

        return retString;
    }

    /**
     * Math.round rounds half up before the number is formatted with the configuration locale, so
     * 2.5 months becomes "3" inside the months string.
     */
    private static String parseTimeIntervalString(Context context, String units, Double value) {
        String number = NumberFormat.getNumberInstance(context.getResources().getConfiguration().locale).format(
                Math.round(value));
        return context.getString(R.string.car_status_interval_value_months, number);
    }

    private static String parseDistanceIntervalString(Context context, UnitConversionManager unitConversionManager, String units,
                                                      Double value) {
        // Only "Miles" maps to miles; the switch lets only "Kilometers" reach here otherwise, and
        // that maps to kilometers.
        DistanceUnit bridgeUnit = (units.equals(MILES)) ? DistanceUnit.MILES : DistanceUnit.KILOMETERS;

        Distance distance = new Distance();
        distance.setDistanceUnit(bridgeUnit);
        distance.setValue(value.floatValue());

        // The label is taken from the manager's current distance unit, not from the interval's own
        // unit.
        float converted = unitConversionManager.convert(distance);
        DistanceUnit userUnit = unitConversionManager.getDistanceUnit();

        // noinspection ConstantConditions
        String number = NumberFormat.getNumberInstance(context.getResources().getConfiguration().locale).format(
                Math.round(converted));
        // Math.round on the float gives an int, so 4970.9 becomes 4971, which is grouped per
        // locale, for example "4,971" in US English, before being joined with the unit label.
        return context.getString(R.string.car_status_interval_value_unit, number, context.getString(ContentUtils.getLabel
                (userUnit)));
    }

    /**
     * Left fold: starting from the first rendered interval, each later rendered one is appended
     * with the "at and at" string, so [a, b, c] becomes join(join(a, b), c). Entries that render
     * to null are skipped, and if the first is null, the first non-null entry becomes the start.
     * Returns null with fewer than two entries or when none render.
     */
    private static String parseChainedIntervals(Context context, UnitConversionManager unitConversionManager,
                                                Interval[] serviceScheduleIntervals) {
        String result = null;

        if ((context != null) && (serviceScheduleIntervals != null) && (getValidIntervalCount(serviceScheduleIntervals) >= 2)) {
            result = getIntervalString(context, unitConversionManager, serviceScheduleIntervals[0]);
            Interval serviceScheduleInterval;
            String parameterIntervalString;
            for (int i = 1; i < serviceScheduleIntervals.length; i++) {
                serviceScheduleInterval = serviceScheduleIntervals[i];
                parameterIntervalString = getIntervalString(context, unitConversionManager, serviceScheduleInterval);
                if (result == null) {
                    result = parameterIntervalString;
                } else if (parameterIntervalString != null) {
                    result = context.getString(R.string.car_status_interval_at_and_at, result, parameterIntervalString);
                }
            }
        }

        return result;
    }

}
