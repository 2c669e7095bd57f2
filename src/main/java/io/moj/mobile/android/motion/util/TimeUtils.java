package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.Preference;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit2.Response;

public final class TimeUtils {
    private static final String TAG = TimeUtils.class.getSimpleName();

    private static final long MILLIS_PER_MIN = 1000 * 60;
    public static final String PATTERN_TIME_24HR = "HH:mm";
    public static final String PATTERN_TIME = "h:mm aa";

    public static DateTime getStartOfToday() {
        // Midnight in the device's default time zone.
        return DateTime.now(DateTimeZone.getDefault()).withTime(0, 0, 0, 0);
    }

    public static DateTime getEndOfToday() {
        // Milliseconds are set to 0, so the final partial second of the day is excluded.
        return DateTime.now(DateTimeZone.getDefault()).withTime(23, 59, 59, 0);
    }

    public static DateTime getEndOfMonth() {
        // The last day of the current month at 23:59:59 in the default zone.
        return getEndOfToday().dayOfMonth().withMaximumValue();
    }

    public static String getRelativeTimeSpanString(Context context, long timestamp) {
        String result;

        if (context == null) {
            result = null;
        } else {
            // Uses the raw device clock, not the server-adjusted getCurrentLocalTime. Differences
            // under a minute, including future timestamps, show as "just now".
            long now = DateTime.now().getMillis();
            long minResolution = DateUtils.MINUTE_IN_MILLIS;
            if (now - timestamp < minResolution) {
                result = context.getString(R.string.just_now);
            } else {
                result = DateUtils.getRelativeTimeSpanString(timestamp, now, minResolution).toString();
            }
        }

        return result;
    }

    /**
     * Elapsed time in seconds from the timestamp to the current time.
     *
     * @param timestamp start time for elapsed time. c.f. {@link #getCurrentLocalTime(android.content.Context)}
     * @return elapsed time in seconds from the timestamp. If timestamp is null, then 0 is returned.
     */
    public static long getElapsedSeconds(Context context, Long timestamp) {
        // Truncates toward zero, so 1999 ms becomes 1 s. A timestamp ahead of the adjusted clock
        // gives a negative result.
        return TimeUnit.MILLISECONDS.toSeconds(timestamp == null ? 0L : getCurrentLocalTime(context) - timestamp);
    }

    /**
     * Formats UTC Server Timestamp string according to Context's locale as a numeric date with year.
     *
     * @param context   application's context
     * @param timestamp timestamp to format
     */
    public static String formatServerTimestampShort(Context context, String timestamp) {
        String result;

        if (context == null) {
            result = null;
        } else {
            long timeInMillis = io.moj.java.sdk.utils.TimeUtils.convertTimestampToMillis(timestamp);
            result = formatServerTimestampShort(context, timeInMillis);
        }

        return result;
    }

    /**
     * Formats UTC Server Timestamp string according to Context's locale as weekday, date and time.
     *
     * @param context   application's context
     * @param timestamp timestamp to format
     */
    public static String formatServerTimestampLong(Context context, String timestamp) {
        String result;

        if (context == null) {
            result = null;
        } else {
            long timeInMillis = io.moj.java.sdk.utils.TimeUtils.convertTimestampToMillis(timestamp);
            result = formatServerTimestampLong(context, timeInMillis);
        }

        return result;
    }

    public static String formatServerTimestampLong(Context context, long millis) {
        String result;

        if (context == null) {
            result = null;
        } else {
            int flags = DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_TIME;
            result = DateUtils.formatDateTime(context, millis, flags);
        }

        return result;
    }

    public static String formatServerTimestampLongAbbrevWeekday(Context context, long millis) {
        String result;

        if (context == null) {
            result = null;
        } else {
            int flags = DateUtils.FORMAT_ABBREV_WEEKDAY
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_TIME;
            result = DateUtils.formatDateTime(context, millis, flags);
        }

        return result;
    }

    public static String formatServerTimestampShort(Context context, long millis) {
        String result;

        if (context == null) {
            result = null;
        } else {
            int flags = DateUtils.FORMAT_NUMERIC_DATE
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR;
            result = DateUtils.formatDateTime(context, millis, flags);
        }

        return result;
    }

    public static String formatServerTimestampMedium(Context context, String timestamp) {
        String result;

        if (context == null) {
            result = null;
        } else {
            long timeInMillis = io.moj.java.sdk.utils.TimeUtils.convertTimestampToMillis(timestamp);
            result = formatServerTimestampMedium(context, timeInMillis);
        }

        return result;
    }

    public static String formatServerTimestampMedium(Context context, long millisecondsSinceEpoch) {
        String result;

        if (context == null) {
            result = null;
        } else {
            int flags = DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR;
            result = DateUtils.formatDateTime(context, millisecondsSinceEpoch, flags);
        }

        return result;
    }

    /**
     * Creates a time localization formatter.
     *
     * @return {@link DateTimeFormatter} formatter for localized timestamp
     */
    public static DateTimeFormatter getTimeLocaleFormatterTimestamp(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Follows the device's 24-hour setting. For example, the same time renders as "14:05" or
        // "2:05 PM".
        return DateTimeFormat.forPattern(DateFormat.is24HourFormat(context) ? PATTERN_TIME_24HR : PATTERN_TIME).withLocale(
                locale);
    }

    public static String formatTimestampShortDate(Context context, long millisecondsSinceEpoch) {
        String result;

        if (context == null) {
            result = null;
        } else {
            int flags = DateUtils.FORMAT_ABBREV_MONTH
                    | DateUtils.FORMAT_SHOW_DATE;
            result = DateUtils.formatDateTime(context, millisecondsSinceEpoch, flags);
        }

        return result;
    }

    public static String formatTime(Context context, long millisecondsSinceEpoch) {
        String result;

        if (context == null) {
            result = null;
        } else {
            int flags = DateUtils.FORMAT_SHOW_TIME;
            // Sets the hour format explicitly from the device setting instead of leaving it to the
            // default.
            flags |= DateFormat.is24HourFormat(context) ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
            result = DateUtils.formatDateTime(context, millisecondsSinceEpoch, flags);
        }

        return result;
    }

    /**
     * Returns the current time after accounting for the offset between system time and server time. N.B. this may differ
     * slightly from the actual server time as it does not take into account network transit times.
     *
     * @param context context
     * @return current time, accounting for offset between system time and server time.
     */
    public static long getCurrentLocalTime(Context context) {
        // The offset is the one stored by synchronizeServerTime and is 0 when the device clock is
        // within the allowance.
        return System.currentTimeMillis() + Preference.LOCAL_TIME_OFFSET.getLongValue(context);
    }

    /**
     * 10 seconds.
     */
    private static final long SERVER_SYNC_ALLOWANCE_MILLIS = 10000;

    /**
     * Sets the local time offset preference to match the server time from the response's Date header.
     */
    public static void synchronizeServerTime(Response<?> response) {
        if (response != null && response.headers() != null) {
            final String responseDate = response.headers().get("Date");
            if (responseDate != null) {
                long serverTime = fromRfc1123DateTime(responseDate);
                // 0 signals a header that could not be parsed, in which case the stored offset is
                // left unchanged.
                if (serverTime != 0) {
                    long systemTime = System.currentTimeMillis();
                    long diff = serverTime - systemTime;

                    // Only offsets beyond SERVER_SYNC_ALLOWANCE_MILLIS are applied; smaller ones reset the offset to 0.
                    Preference.LOCAL_TIME_OFFSET.setValue(App.getContext(),
                            Math.abs(diff) > SERVER_SYNC_ALLOWANCE_MILLIS ? diff : 0);
                }
            }
        }
    }

    /**
     * Parses the HTTP Date header format. Locale.US makes English day and month names parse on any
     * device, and the zone is fixed to UTC. Empty or unparseable input returns 0.
     */
    private static long fromRfc1123DateTime(String date) {
        long result = 0;
        DateTimeFormatter format = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withLocale(Locale.US)
                .withZoneUTC();
        if (date != null && date.length() != 0) {
            try {
                result = format.parseMillis(date);
            } catch (UnsupportedOperationException | IllegalArgumentException ignored) {
            }
        }

        return result;
    }
}
