/*
 * Filters messages by a shared minimum priority, prints those that pass to logcat and adds a
 * timestamped copy to a bounded in-memory queue. The queue holds at most 500 lines and drops the
 * oldest first. Its own lock guards it, so writers and getRecentLines can run on different
 * threads. setLevel and closeAllLogMode change the threshold for all later calls.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: messages at or above the level go to logcat, and the latest lines are kept for
 * the syslog task to upload.
 */
public class LogUtil {
    private static final int DEFAULT_LEVEL = Log.INFO;
    private static final int KEEP_LINES = 500;
    /**
     * Compared with the Log priority constants, which rise from VERBOSE to ERROR, so the INFO
     * default drops v and d messages.
     */
    private static volatile int level = DEFAULT_LEVEL;
    private static final ArrayDeque<String> recent = new ArrayDeque<>();

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    /** The debug marker file switches verbose logging on. */
    public static boolean checkDebugLogFile(String path) {
        // Only reports whether the marker is a regular file; the level is not changed here.
        return path != null && new File(path).isFile();
    }

    public static void closeAllLogMode() {
        level = DEFAULT_LEVEL;
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    /** The kept lines, oldest first. */
    public static ArrayList<String> getRecentLines() {
        synchronized (recent) {
            // A copy is returned so callers can iterate without holding the lock.
            return new ArrayList<>(recent);
        }
    }

    private static void log(int priority, String tag, String msg) {
        if (priority < level) {
            return;
        }
        // valueOf makes a null message print as "null".
        Log.println(priority, tag, String.valueOf(msg));
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
        synchronized (recent) {
            if (recent.size() >= KEEP_LINES) {
                recent.removeFirst();
            }
            // The level letter is picked by its offset from VERBOSE; for example, ERROR is 4 above
            // VERBOSE and gives 'E'.
            recent.addLast(String.format("%s %s/%s: %s", time, "VDIWE".charAt(Math.max(0, priority - Log.VERBOSE)), tag, msg));
        }
    }
}
