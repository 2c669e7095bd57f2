/*
 * Forwards SDK log calls to Crashlytics, mapping the java.util.logging level to an Android
 * priority, and reports any attached throwable separately as a non-fatal exception.
 */
package io.moj.mobile.android.motion.logging;

import com.crashlytics.android.Crashlytics;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.util.LogUtils;

import java.util.logging.Level;

public class CrashlyticsLogger implements Log.Logger {

    @Override
    public void log(Level level, String tag, String msg, Throwable tr) {
        int logLevel = LogUtils.getAndroidLogLevel(level);

        Crashlytics.log(logLevel, tag, msg);

        if (tr != null) {
            Crashlytics.logException(tr);
        }
    }
}
