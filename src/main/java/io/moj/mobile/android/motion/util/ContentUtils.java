package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.format.DateUtils;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.java.sdk.model.enums.FuelEfficiencyUnit;
import io.moj.java.sdk.model.enums.SpeedUnit;
import io.moj.java.sdk.model.enums.VolumeUnit;
import io.moj.mobile.android.motion.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;

/**
 * Static helpers that map SDK unit enums to string resources and format numbers and dates for
 * display.
 */
public final class ContentUtils {

    private static final String TAG = ContentUtils.class.getSimpleName();

    private ContentUtils() { /* NO-OP */ }


    /* DISTANCE UNITS */

    public static int getLabel(DistanceUnit unit) {
        // Returns 0 when a unit has no mapped label. Callers that resolve the ID must handle 0
        // first.
        int label = 0;

        // Switching on a null enum throws NullPointerException, so unit must not be null.
        switch (unit) {
            case KILOMETERS:
                label = R.string.km;
                break;
            case MILES:
                label = R.string.miles_short;
                break;
            case NAUTICAL_MILES:
                label = R.string.nm;
                break;
            case METERS:
                label = R.string.m;
                break;
            case CENTIMETERS:
                label = R.string.cm;
                break;
            case MILLIMETERS:
                label = R.string.mm;
                break;
            default:
                Log.e(TAG, "Missing label for unit " + unit.name());
                break;
        }

        return label;
    }

    /**
     * Only valid for units the overload above maps. The ID 0 is not a string resource, so
     * getString rejects it.
     */
    public static String getLabel(Context context, DistanceUnit unit) {
       return context.getString(getLabel(unit));
    }


    /* SPEED UNITS */

    public static int getLabel(SpeedUnit unit) {
        // Returns 0 for units without a label, as in the distance overload.
        int label = 0;

        switch (unit) {
            case MILES_PER_HOUR:
                label = R.string.mph;
                break;
            case KILOMETERS_PER_HOUR:
                label = R.string.kmph;
                break;
            default:
                Log.e(TAG, "Missing label for unit " + unit.name());
                break;
        }

        return label;
    }


    /* FUEL EFFICIENCY UNITS */

    public static int getLabel(FuelEfficiencyUnit unit) {
        // Returns 0 for units without a label.
        int label = 0;

        switch (unit) {
            case MPG:
                label = R.string.mpg;
                break;
            case LP100KM:
                label = R.string.lp100km;
                break;
            case KMPL:
                label = R.string.kmpl;
                break;
            default:
                Log.e(TAG, "Missing label for unit " + unit);
                break;
        }

        return label;
    }


    /* VOLUME UNITS */

    public static int getLabel(VolumeUnit unit) {
        // Returns 0 for units without a label.
        int label = 0;

        switch (unit) {
            case GALLONS:
                label = R.string.gallons;
                break;
            case LITERS:
                label = R.string.liters;
                break;
            default:
                Log.e(TAG, "Missing label for unit " + unit);
                break;
        }

        return label;
    }

    /**
     *  Same as {@link #roundForSignificance(float, int, int)} with one decimal place.
     *
     * @param number - number to format
     * @param sigFigs - number of integer digits from which the number is rounded to an integer
     * @return String representing the formatted number
     */
    public static String roundForSignificance(float number, int sigFigs)  {
        return roundForSignificance(number, sigFigs, 1);
    }

    /**
     * Rounds the number to the nearest integer if it is at least 10^(sigFigs - 1); otherwise
     * formats it with {@code decimalPlaces} places after the decimal point.
     *
     * @param number - number to format
     * @param sigFigs - number of integer digits from which the number is rounded to an integer
     * @param decimalPlaces - number of decimal places shown for smaller numbers
     *
     * @return String representing the formatted number
     */
    public static String roundForSignificance(float number, int sigFigs, int decimalPlaces)  {

        // With sigFigs 2 the threshold is 10, so 9.46f gives "9.5" and 12.6f gives "13". Negative
        // numbers always take the decimal branch. NaN fails the comparison and Math.round turns it
        // into "0".
        if (number < Math.pow(10, sigFigs - 1)) {
            // The decimal branch uses the default locale's separator, but the integer branch below
            // is not localized.
            return String.format(Locale.getDefault(), "%." + decimalPlaces + "f", number);
        } else {
            return String.valueOf(Math.round(number));
        }
    }


    /** Formats a date in the locale's medium date style **/
    public static String formatNotificationDate(Context context, Date date) {

        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        // Uses the context's configured locale rather than the JVM default.
        Locale conf = config.locale;

        return DateFormat.getDateInstance(DateFormat.MEDIUM, conf).format(date);
    }


    /** Formats a java.util.Date instance in the locale's short date style with a four-digit year **/
    public static String formatDetailDate(Context context, Date date) {
        // date must not be null.
        return formatDetailDate(context, date.getTime());
    }


    /** Formats a unix time in milliseconds in the locale's short date style with a four-digit year */
    public static String formatDetailDate(Context context, long unixTime) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        Locale conf = config.locale;
        // Takes the locale's short date style with no time part and widens the year, for example
        // "M/d/yy" to "M/d/yyyy".
        String detailFormat = DateTimeFormat.patternForStyle("S-", conf)
                .replaceAll("(?<!y)yy(?!y)", "yyyy");

        // Joda prints in its default time zone.
        return DateTimeFormat.forPattern(detailFormat)
                        .withLocale(conf)
                        .print(unixTime);
    }

    /**
     * Format a timestamp as an abbreviated month name followed by the day of the month. For example, "Jul 16".
     * @param context Context
     * @param unixTime Time in milliseconds since January 1, 1970 UTC.
     * @return An abbreviated date string representing the given timestamp.
     */
    public static String formatMonthDay(Context context, long unixTime) {
        // Month name and day follow the device locale. The year is left out even for other years.
        return DateUtils.formatDateTime(context, unixTime,
                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
    }

}
