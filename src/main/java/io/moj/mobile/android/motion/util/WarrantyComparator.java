package io.moj.mobile.android.motion.util;

import io.moj.java.sdk.model.values.Warranty;

import java.util.Comparator;

public class WarrantyComparator implements Comparator<Warranty> {

    /**
     * Orders by warranty months as an integer, ascending. A null warranty, null months or
     * non-numeric months all count as 0, so "abc" sorts with "0" and before "12".
     */
    @Override
    public int compare(Warranty lhs, Warranty rhs) {

        int leftScore = 0;
        int rightScore = 0;

        if (lhs != null && lhs.getMonths() != null) {

            try {

                leftScore = Integer.parseInt(lhs.getMonths());

            } catch (NumberFormatException ignore) {
                // Ignore this, if it can't be parsed just keep the default
            }
        }

        if (rhs != null && rhs.getMonths() != null) {

            try {

                rightScore = Integer.parseInt(rhs.getMonths());

            } catch (NumberFormatException ignore) {
                // Ignore this, if it can't be parsed just keep the default
            }
        }

        return leftScore - rightScore;
    }
}
