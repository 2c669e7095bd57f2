/*
 * Makes an intent start its activity as the root of a fresh task, clearing the old task.
 */
package io.moj.mobile.android.motion.util;

import android.content.Intent;

public final class IntentUtils {
    // Private
    private static final int FLAGS_CLEAR_BACKSTACK = Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    // Extending the intent to clear the backstack.
    public static Intent addClearBackstackFlags(Intent intent) {
        // setFlags replaces any existing flags.
        intent.setFlags(FLAGS_CLEAR_BACKSTACK);

        return intent;
    }
}
