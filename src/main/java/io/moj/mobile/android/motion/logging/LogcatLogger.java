/*
 * Writes SDK log calls to logcat at the matching Android priority. When a throwable is given, its
 * stack trace is appended on a new line.
 */
package io.moj.mobile.android.motion.logging;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.util.LogUtils;

import java.util.logging.Level;

public class LogcatLogger implements Log.Logger {

    @Override
    public void log(Level level, String tag, String msg, Throwable tr) {
        int logLevel = LogUtils.getAndroidLogLevel(level);
        android.util.Log.println(logLevel, tag, msg + (tr == null ? "" : "\n" + android.util.Log.getStackTraceString(tr)));
    }
}
