package com.belmeno.mgpa.vendor.utils;

import android.util.Log;

import com.belmeno.mgpa.vendor.IVendorBridge;

import java.util.Locale;

/**
 * Logs to the caller's LogTool when one is set, else to logcat.
 */
public class LogUtil {
    private static final String TAG = "VendorBridge";
    private static volatile IVendorBridge.LogTool sLogTool;

    public static void setProxy(IVendorBridge.LogTool logTool) {
        sLogTool = logTool;
    }

    public static void debug(String fmt, Object... args) {
        String msg = format(fmt, args);
        IVendorBridge.LogTool logTool = sLogTool;
        if (logTool != null) {
            logTool.debug(msg);
        } else {
            Log.d(TAG, msg);
        }
    }

    public static void print(String fmt, Object... args) {
        String msg = format(fmt, args);
        IVendorBridge.LogTool logTool = sLogTool;
        if (logTool != null) {
            logTool.print(msg);
        } else {
            Log.i(TAG, msg);
        }
    }

    public static void error(String msg) {
        IVendorBridge.LogTool logTool = sLogTool;
        if (logTool != null) {
            logTool.error(msg);
        } else {
            Log.e(TAG, msg);
        }
    }

    // a message given without arguments is logged as it is, even when it holds a '%'
    private static String format(String fmt, Object... args) {
        return args == null || args.length == 0 ? fmt : String.format(Locale.ENGLISH, fmt, args);
    }
}
