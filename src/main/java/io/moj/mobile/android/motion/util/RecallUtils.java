/*
 * Picks one date string from a recall's three date fields in a fixed fallback order. It then tries
 * to parse that string as yyyy-MM-dd and hand it to the app's display formatters, returning the
 * raw string when parsing fails.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.text.TextUtils;

import io.moj.java.sdk.model.values.Recall;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class RecallUtils {

    /**
     * One SimpleDateFormat per thread, since that class is not thread-safe; Locale.US keeps
     * parsing independent of the device locale.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT =
        new ThreadLocal<DateFormat>() {

            @Override
            protected DateFormat initialValue() {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            }

        };

    /**
     * Order is owner notification, report received, record creation. An empty value or
     * "0000-00-00" moves on to the next field, and the last one is returned as is.
     */
    public static String getNotificationDate(Recall recall) {
        String date = recall.getOwnerNotificationDate();
        if (TextUtils.isEmpty(date) || date.equals("0000-00-00")) {
            date = recall.getReportReceivedDate();
            if (TextUtils.isEmpty(date) || date.equals("0000-00-00")) {
                date = recall.getRecordCreationDate();
            }
        }
        return date;
    }

    /**
     * Same rule in the reverse order, starting from the record creation date.
     */
    public static String getIssueDate(Recall recall) {
        String date = recall.getRecordCreationDate();
        if (TextUtils.isEmpty(date) || date.equals("0000-00-00")) {
            date = recall.getReportReceivedDate();
            if (TextUtils.isEmpty(date) || date.equals("0000-00-00")) {
                date = recall.getOwnerNotificationDate();
            }
        }
        return date;
    }

    public static String getFormattedNotificationDate(Context context,
            Recall recall) {
        String formattedDate = getNotificationDate(recall);
        // Notification dates go to TimeUtils as epoch milliseconds, while issue dates go to
        // ContentUtils as a Date.
        try {
            formattedDate =
                TimeUtils.formatServerTimestampMedium(context, DATE_FORMAT.get().parse(formattedDate)
                        .getTime());
        } catch (ParseException e) {
            // keep the unformatted date
        }
        return formattedDate;
    }

    public static String getFormattedIssueDate(Context context, Recall recall) {
        String formattedDate = getIssueDate(recall);
        try {
            formattedDate = ContentUtils.formatDetailDate(context, DATE_FORMAT.get().parse(formattedDate));
        } catch (ParseException e) {
            // keep the unformatted date
        }
        return formattedDate;
    }

}
