/*
 * Turns service bulletin data into display text. Component paths written as colon-separated
 * segments become either a breadcrumb or just their last segment. For dates, getNotificationDate
 * and getIssueDate check the same two fields in opposite order and treat an empty string or
 * "0000-00-00" as absent. The formatted variants parse the chosen "yyyy-MM-dd" string and pass it
 * to a locale-aware formatter.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.text.TextUtils;

import io.moj.java.sdk.model.values.ServiceBulletin;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ServiceBulletinUtils {

    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance instead of
     * sharing one. Locale.US keeps parsing independent of the device locale.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
    };

    /**
     * Drops a leading number and one whitespace character, joins the colon-separated segments with
     * " > " and upper-cases the first character, so "12 engine:cooling:radiator" becomes "Engine >
     * cooling > radiator". Segments are not trimmed, and null input returns null.
     */
    public static String formatServiceBulletinComponentStringLong(String componentString) {
        String result = null;

        if (componentString != null) {
            componentString = componentString.replaceAll("^\\d+\\s", "");
            String[] bcsArray = TextUtils.split(componentString, ":");
            result = TextUtils.join(" > ", bcsArray);

            // An empty input splits into no segments and joins to an empty string, so this guard
            // avoids calling charAt(0) on it.
            if (result.length() > 0) {
                result = Character.toUpperCase(result.charAt(0)) + result.substring(1);
            }
        }

        return result;
    }

    /**
     * Returns the last colon-separated segment, trimmed and capitalised, so "12
     * engine:cooling:radiator" gives "Radiator". Null input, or input that splits into no
     * segments, returns null.
     */
    public static String formatServiceBulletinComponentStringShort(String componentString) {
        String result = null;

        if (componentString != null) {
            componentString = componentString.replaceAll("^\\d+\\s", "");
            String[] bcsArray = TextUtils.split(componentString, ":");
            if (bcsArray.length != 0) {
                result = bcsArray[bcsArray.length - 1].trim();
                // A one-character segment is returned unchanged, not upper-cased.
                if (result.length() > 1) {
                    result = Character.toUpperCase(result.charAt(0)) + result.substring(1);
                }
            }
        }

        return result;
    }

    /**
     * Finds and returns a notification date from the Service Bulletin.
     */
    public static String getNotificationDate(ServiceBulletin serviceBulletin) {
        String result;

        if (serviceBulletin == null) {
            result = null;
        } else {
            result = serviceBulletin.getDateAdded();
            // Falls back to the bulletin date only when the added date is empty or the
            // placeholder. The result is null when both are.
            if (TextUtils.isEmpty(result) || result.equals("0000-00-00")) {
                result = serviceBulletin.getBulletinDate();
                if (TextUtils.isEmpty(result) || result.equals("0000-00-00")) {
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * Finds and returns the bulletin issue date from the Service Bulletin.
     */
    public static String getIssueDate(ServiceBulletin serviceBulletin) {
        String result;

        if (serviceBulletin == null) {
            result = null;
        } else {
            result = serviceBulletin.getBulletinDate();
            // Same fallback rule as getNotificationDate, but the bulletin date is preferred over
            // the added date.
            if (TextUtils.isEmpty(result) || result.equals("0000-00-00")) {
                result = serviceBulletin.getDateAdded();
                if (TextUtils.isEmpty(result) || result.equals("0000-00-00")) {
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * Returns the issue date string formatted for display; the unparsed date is returned if it cannot be parsed.
     */
    public static String getFormattedIssueDate(Context context, ServiceBulletin serviceBulletin) {
        String result = null;

        if ((context != null) && (serviceBulletin != null)) {
            String issueDate = getIssueDate(serviceBulletin);
            if (!TextUtils.isEmpty(issueDate)) {
                result = issueDate;
                // result already holds the raw string, so on a ParseException that unparsed string
                // is returned.
                try {
                    Date notificationDate = DATE_FORMAT.get().parse(issueDate);
                    result = ContentUtils.formatDetailDate(context, notificationDate);
                } catch (ParseException ignored) {
                }
            }
        }

        return result;
    }

    /**
     * Finds a notification date from the Service Bulletin and formats it as a medium date;
     * the unparsed date is returned if it cannot be parsed.
     */
    public static String getFormattedNotificationDate(Context context, ServiceBulletin serviceBulletin) {
        String result = null;

        if ((context != null) && (serviceBulletin != null)) {
            String notificationDate = getNotificationDate(serviceBulletin);
            if (!TextUtils.isEmpty(notificationDate)) {
                result = notificationDate;
                try {
                    Date date = DATE_FORMAT.get().parse(notificationDate);
                    // Parsing yields midnight in the default time zone, and
                    // formatServerTimestampMedium renders that instant as a date with year.
                    result = TimeUtils.formatServerTimestampMedium(context, date.getTime());
                } catch (ParseException ignored) {
                }
            }
        }

        return result;
    }

}
