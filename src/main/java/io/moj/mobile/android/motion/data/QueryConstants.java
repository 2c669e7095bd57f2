package io.moj.mobile.android.motion.data;

/**
 * Reference class for all shared tokens/queries
 */
public final class QueryConstants {

    /**
     * Private constructor prevents instances of this constants holder.
     */
    private QueryConstants() {
    }

}
