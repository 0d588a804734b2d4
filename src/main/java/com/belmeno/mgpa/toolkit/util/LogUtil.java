/*
 * Wraps android.util.Log: each message goes through String.valueOf, so null prints as "null", and
 * the volatile sLoggable flag set by enableLog is read on each debug call from any thread.
 */
package com.belmeno.mgpa.toolkit.util;

import android.util.Log;

import java.util.Locale;

/**
 * Logging of the MGPA parts: d/debug print only after enableLog(true), w/e/error always.
 * debug/error take a String.format pattern; with no arguments the text is printed as it is.
 */
public class LogUtil {

    public static final String TAG = "MGPA";

    private static volatile boolean sLoggable = false;

    public static void enableLog(boolean loggable) {
        sLoggable = loggable;
    }

    public static void d(String tag, String msg) {
        if (sLoggable) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void debug(String format, Object... args) {
        if (sLoggable) {
            // The check comes before formatting, so disabled debug calls skip String.format.
            Log.d(TAG, format(format, args));
        }
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }

    private static String format(String format, Object... args) {
        // Without arguments the pattern is printed as it is, so a literal "%" in a plain message
        // cannot throw.
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            // Locale.ENGLISH keeps the dot as decimal separator, e.g. 59.5 and not 59,5, whatever
            // the device locale.
            return String.format(Locale.ENGLISH, format, args);
        } catch (RuntimeException e) {
            // A pattern that does not fit its arguments, e.g. "%d" with a String, prints the raw
            // pattern.
            return format;
        }
    }
}
