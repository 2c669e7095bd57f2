// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO-8601 timestamps as the API sends them, e.g. "2020-01-31T12:00:00.000Z".
 */
public final class TimeUtils {

    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}:?\\d{2})?");

    private TimeUtils() {
    }

    /**
     * Formats epoch milliseconds as a UTC timestamp with milliseconds.
     */
    public static String convertMillisToTimestamp(long millis) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(millis));
    }

    /**
     * Parses a timestamp with or without fraction and offset (no offset means UTC); null for a null
     * or unparsable timestamp.
     */
    public static Long convertTimestampToMillis(String timestamp) {
        if (timestamp == null) {
            return null;
        }
        Matcher matcher = ISO_8601.matcher(timestamp.trim());
        if (!matcher.matches()) {
            return null;
        }
        try {
            long millis = format("yyyy-MM-dd'T'HH:mm:ss").parse(matcher.group(1)).getTime();
            String fraction = matcher.group(2);
            if (fraction != null) {
                millis += Long.parseLong((fraction + "00").substring(0, 3));
            }
            String offset = matcher.group(3);
            if (offset != null && !offset.equals("Z")) {
                String digits = offset.replace(":", "");
                long offsetMillis = (Long.parseLong(digits.substring(1, 3)) * 60
                        + Long.parseLong(digits.substring(3, 5))) * 60000L;
                millis -= digits.charAt(0) == '-' ? -offsetMillis : offsetMillis;
            }
            return millis;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Rewrites a timestamp in the canonical UTC form; an unparsable one is returned unchanged.
     */
    public static String normalizeTimestamp(String timestamp) {
        Long millis = convertTimestampToMillis(timestamp);
        return millis == null ? timestamp : convertMillisToTimestamp(millis);
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }
}
