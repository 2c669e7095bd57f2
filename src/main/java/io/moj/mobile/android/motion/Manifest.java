/*
 * String constants naming two custom permissions, each prefixed with BuildConfig's application ID.
 */
package io.moj.mobile.android.motion;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "io.moj.mobile.android.motion.bell.permission.C2D_MESSAGE";
        public static final String restricted = "io.moj.mobile.android.motion.bell.permission.restricted";
    }
}
