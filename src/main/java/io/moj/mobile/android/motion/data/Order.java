package io.moj.mobile.android.motion.data;

import java.util.Locale;

/**
 * Builds sort-order strings; descending("date") gives "date DESC".
 */
public class Order
{
    private static final String FORMAT_DESC = "%s DESC";

    public static String descending(String column)
    {
        // Locale.US keeps the output independent of the device locale.
        return String.format(Locale.US, FORMAT_DESC, column);
    }

    public static String ascending(String column)
    {
        // ascending is default, so just return the column name
        return column;
    }
}
