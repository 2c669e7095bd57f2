package io.moj.mobile.android.motion.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * Utility class for building SQLite selection statements.
 */
public class Selection {

    /**
     * Values go in args and are bound at the "?", while the column name is inserted into the text
     * directly.
     */
    private static final String FORMAT_EQUALS = "%s = ?";
    private static final String FORMAT_GREATER_THAN = "%s > ?";
    private static final String FORMAT_NOT_NULL = "%s IS NOT NULL";
    private static final String FORMAT_AND = "%s AND %s";

    /**
     * Each "?" in the statement pairs with args by position; args may be null when nothing is
     * bound.
     */
    private String statement;
    private String[] args;

    /**
     * Construct a selection with a statement template and values.
     *
     * @param statement
     * @param args
     */
    public Selection(@NonNull String statement, @Nullable String[] args) {
        this.statement = statement;
        this.args = args;
    }

    /**
     * @return The raw statement of this selection
     */
    public String getStatement() {
        return statement;
    }

    /**
     * @return The raw values of this selection
     */
    public String[] getArgs() {
        return args;
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////// Selection Factory ////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Create a selection statement so that the specified column must equal
     * the given value for a row to be part of the returned result set.
     *
     * @param column column name to test
     * @return Selection statement
     */
    public static String equals(String column) {
        // Returns only the template, so the caller must supply the bound value. Locale.US keeps
        // the formatting independent of the device locale.
        return String.format(Locale.US, FORMAT_EQUALS, column);
    }

    /**
     * Create a selection statement so that the specified column must equal
     * the given value for a row to be part of the returned result set.
     *
     * @param column column name to test
     * @param value value to test against
     * @return Statement wrapping the given arguments
     */
    public static Selection equals(String column, String value) {
        // Example: equals("name", "x") gives "name = ?" with args {"x"}.
        return new Selection(equals(column), new String[]{value});
    }

    /**
     * Create a selection statement so that the specified column must be
     * greater than the given value for a row to be part of the returned
     * result set.
     *
     * @param column column name to test
     * @return Selection statement
     */
    public static String greaterThan(String column) {
        // There is no Selection overload, so the caller binds the value.
        return String.format(Locale.US, FORMAT_GREATER_THAN, column);
    }

    /**
     * Create a selection statement so that the specified column must not be
     * null for a row to be part of the returned result set.
     *
     * @param column column name to test
     * @return Selection statement
     */
    public static String isNotNull(String column) {
        return String.format(Locale.US, FORMAT_NOT_NULL, column);
    }

    /**
     * and(Selection suffix)
     * <p>
     * Append the specified suffix to this statement separated by an
     * AND operator.
     *
     * @param suffix Statement to append to this one.
     * @return A new Selection object representing the combination
     * of the two statements and all of the values bound to them.
     */
    public Selection and(Selection suffix) {
        // Null args count as zero values.
        final int prefixLength = (args == null) ? 0 : args.length;
        final int suffixLength = (suffix.args == null) ? 0 : suffix.args.length;
        String[] newArgs = new String[prefixLength + suffixLength];
        // Example: "a = ?" and "b > ?" give "a = ? AND b > ?" with the prefix args first. No
        // parentheses are added, so a side containing OR groups by SQL precedence.
        String newStatement = String.format(Locale.US, FORMAT_AND, statement, suffix.statement);
        if (args != null)
            System.arraycopy(args, 0, newArgs, 0, args.length);
        if (suffix.args != null)
            System.arraycopy(suffix.args, 0, newArgs, prefixLength, suffix.args.length);
        // Always a new Selection with a non-null, possibly empty, args array; both inputs are left
        // unchanged.
        return new Selection(newStatement, newArgs);
    }

}
