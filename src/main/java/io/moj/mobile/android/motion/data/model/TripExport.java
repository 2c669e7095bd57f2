/*
 * Request body for exporting trips. The constructor turns epoch milliseconds into timestamp
 * strings, the format enum into its lowercase key, and the time zone into a fixed offset string.
 */
package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TripExport {
    /**
     * These constants equal the field names below, so they can be used to refer to those fields by
     * name.
     */
    public static final String START_DATE = "StartDate";
    public static final String END_DATE = "EndDate";
    public static final String TIME_OFFSET = "TimeOffset";
    public static final String FORMAT = "Format";
    public static final String VEHICLES = "Vehicles";
    public static final String METRIC = "Metric";

    public enum Format {
        CSV("csv"),
        PDF("pdf");

        private String key;

        Format(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private String StartDate;
    private String EndDate;
    private String Format;
    private String[] Vehicles;
    private Boolean Metric;
    private String TimeOffset;

    /**
     * All fields are set only here and nothing in this class exposes them. The offset is taken for
     * the current moment, not for startDate, so daylight saving in effect now decides it.
     */
    public TripExport(long startDate, long endDate, TimeZone timeZone, Format format, String[] vehicles, boolean metric) {
        StartDate = TimeUtils.convertMillisToTimestamp(startDate);
        EndDate = TimeUtils.convertMillisToTimestamp(endDate);
        Format = format.getKey();
        Vehicles = vehicles;
        Metric = metric;
        Calendar calendar = Calendar.getInstance(timeZone);
        // Locale.US keeps the digits ASCII. The "Z" pattern yields a five-character RFC 822 offset
        // such as "-0800".
        SimpleDateFormat offsetFormat = new SimpleDateFormat("Z", Locale.US);
        offsetFormat.setTimeZone(timeZone);
        String timeZoneStr = offsetFormat.format(calendar.getTime());
        // Splits the sign and hours from the minutes and appends seconds: "-0800" becomes "-08" +
        // ":" + "00" + ":00" = "-08:00:00".
        TimeOffset = timeZoneStr.substring(0, 3) + ":" + timeZoneStr.substring(3, 5) + ":00";
    }
}
