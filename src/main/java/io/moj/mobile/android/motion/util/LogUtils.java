/*
 * Maps java.util.logging levels onto android.util.Log priorities through a fixed table built once
 * in a static block.
 */
package io.moj.mobile.android.motion.util;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public final class LogUtils {

    private static final Map<Level, Integer> LOG_LEVEL_MAP;

    static {
        Map<Level, Integer> logLevelMap = new HashMap<>();

        logLevelMap.put(Level.SEVERE, Log.ERROR); // ERROR
        logLevelMap.put(Level.WARNING, Log.WARN); // WARNING
        logLevelMap.put(Level.INFO, Log.INFO); // INFO
        logLevelMap.put(Level.FINE, Log.DEBUG); // DEBUG
        logLevelMap.put(Level.FINER, Log.VERBOSE); // VERBOSE

        // Made unmodifiable so the shared table cannot change after the class loads.
        LOG_LEVEL_MAP = Collections.unmodifiableMap(logLevelMap);
    }

    // Lifecycle
    private LogUtils() {
        // Prevent Instantiation
    }

    public static int getAndroidLogLevel(Level logLevel) {
        // Levels outside the table, such as CONFIG, FINEST or null, come out as ERROR.
        Integer androidLevel = LOG_LEVEL_MAP.get(logLevel);

        // Default to ERROR level
        return androidLevel == null ? Log.ERROR : androidLevel;
    }
}
