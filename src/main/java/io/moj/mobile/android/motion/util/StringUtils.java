/*
 * Adds or strips one surrounding pair of double quotes, and compares strings case-insensitively
 * with nulls sorted last.
 */
package io.moj.mobile.android.motion.util;

public final class StringUtils {

    private static final String QUOTE = "\"";

    public static String quote(String input) {
        if (input == null || isQuoted(input)) {
            return input;
        }

        return QUOTE + input + QUOTE;
    }

    public static String unquote(String input) {
        // A lone quote character counts as quoted but has no inner text, so the length check
        // returns it unchanged. Null also passes through.
        if (!isQuoted(input) || input.length() < 2) {
            return input;
        }

        return input.substring(1, input.length() - 1);
    }

    public static boolean isQuoted(String input) {
        return input != null && input.startsWith(QUOTE) && input.endsWith(QUOTE);
    }

    /**
     * Nulls sort after all non-null strings, so compare(null, "a") is 1.
     */
    public static int compare(String left, String right) {
        if (left == null && right == null) {
            return 0;
        } else if (left == null) {
            return 1;
        } else if (right == null) {
            return -1;
        }

        return left.compareToIgnoreCase(right);
    }
}
