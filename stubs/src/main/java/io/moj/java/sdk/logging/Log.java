// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * Hands each message to every appended Logger: e = SEVERE, w = WARNING, i = INFO, d = FINE,
 * v = FINER.
 */
public final class Log {

    public interface Logger {
        void log(Level level, String tag, String message, Throwable throwable);
    }

    private static final List<Logger> LOGGERS = new CopyOnWriteArrayList<>();

    private Log() {
    }

    public static void append(Logger logger) {
        if (logger != null) {
            LOGGERS.add(logger);
        }
    }

    public static void e(String tag, String message) {
        log(Level.SEVERE, tag, message, null);
    }

    public static void e(String tag, String message, Throwable throwable) {
        log(Level.SEVERE, tag, message, throwable);
    }

    public static void w(String tag, String message) {
        log(Level.WARNING, tag, message, null);
    }

    public static void w(String tag, String message, Throwable throwable) {
        log(Level.WARNING, tag, message, throwable);
    }

    public static void i(String tag, String message) {
        log(Level.INFO, tag, message, null);
    }

    public static void i(String tag, String message, Throwable throwable) {
        log(Level.INFO, tag, message, throwable);
    }

    public static void d(String tag, String message) {
        log(Level.FINE, tag, message, null);
    }

    public static void v(String tag, String message) {
        log(Level.FINER, tag, message, null);
    }

    private static void log(Level level, String tag, String message, Throwable throwable) {
        for (Logger logger : LOGGERS) {
            logger.log(level, tag, message, throwable);
        }
    }
}
