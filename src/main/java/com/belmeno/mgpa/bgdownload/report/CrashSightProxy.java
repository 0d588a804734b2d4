/*
 * Reaches the CrashSight CrashReport class, which may be absent, only through reflection.
 * isAvailable looks up the class and sets the static initialized flag, and init is its only
 * caller. Every other public method does nothing, or returns an empty string, until that flag is
 * true, so init must run first. Each reflective call catches any Throwable and logs it instead of
 * failing. The class reference, the flag and a cached device id are static state shared by all
 * calls.
 */
package com.belmeno.mgpa.bgdownload.report;

import android.app.Application;
import android.content.Context;

import com.belmeno.mgpa.bgdownload.data.ReportData;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.Reflect;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class CrashSightProxy {
    private static final String TAG = "MGPA-CSProxy";
    private static boolean initialized;
    private static Class<?> crashReportClass;
    private static String backendDeviceId = "";

    /**
     * Returns the printed stack trace, or an empty string if printing throws. Both writers are
     * closed afterwards, and any error while closing is swallowed.
     */
    private static String stackTraceToString(Throwable e) {
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            return stringWriter.toString();
        } catch (Exception ex) {
            return "";
        } finally {
            try {
                if (stringWriter != null) {
                    stringWriter.close();
                }
                if (printWriter != null) {
                    printWriter.close();
                }
            } catch (Exception ex) {
                //ignore
            }
        }
    }

    /**
     * ReportData fills a fresh map, and each entry is sent as CrashSight user data.
     */
    private static void putUserDataFromMap(Application context) {
        if (!initialized) {
            return;
        }
        HashMap<String, String> newTags = new HashMap<>();
        ReportData.fillUserData(newTags);

        for (String key : newTags.keySet()) {
            putUserData(context, key, newTags.get(key));
        }
    }

    /**
     * Sets the server URL, starts crash reporting with the given key and debug flag, then pushes
     * user data, in that order. Each step works only because isAvailable has just set initialized.
     */
    public static void init(Application context, boolean debug) {
        // When the class is missing, init returns here and makes no reflective calls.
        if (!isAvailable()) {
            LogUtil.w(TAG, "CrashInsight is not invalid.");
            return;
        }
        try {
            setServerUrl("https://android.crashsight.qq.com/rqd/pb/async");
            initCrashReport(context, "YOUR_CRASHSIGHT_APP_ID", debug);
            putUserDataFromMap(context);
        } catch (Throwable throwable) {
            LogUtil.d(TAG, "use CrashInsight error.");
            throwable.printStackTrace();
        }
    }

    public static void putUserData(Context context, String key, String value) {
        if (!initialized) {
            return;
        }
        try {
            Reflect.onClass(crashReportClass).call("putUserData", context, key, value);
        } catch (Throwable throwable) {
            LogUtil.d(TAG, "use CrashInsight putUserData error.");
        }
    }

    public static void initCrashReport(Context context, String key, boolean debugMode) {
        if (!initialized) {
            return;
        }
        try {
            Reflect.onClass(crashReportClass).call("initCrashReport", context, key, debugMode);
        } catch (Throwable throwable) {
            LogUtil.d(TAG, "use CrashInsight initCrashReport error.");
        }
    }

    public static void setServerUrl(String url) {
        if (!initialized) {
            return;
        }
        try {
            Reflect.onClass(crashReportClass).call("setServerUrl", url);
        } catch (Throwable throwable) {
            LogUtil.d(TAG, "use CrashInsight setServerUrl error.");
        }
    }

    /**
     * The lookup is retried only while initialized is false, so a failed lookup is tried again on
     * the next init. Once it succeeds, the class is never looked up again.
     */
    private static boolean isAvailable() {
        if (!initialized) {
            try {
                crashReportClass = Reflect.onClass("com.uqm.crashsight.crashreport.CrashReport").get();
                if (crashReportClass != null) {
                    initialized = true;
                } else {
                    LogUtil.e(TAG, "check CrashInsight error, please check the crashinsight version!.");
                }

            } catch (Throwable throwable) {
                LogUtil.w(TAG, "check CrashInsight exception, maybe the app haven't intergrated it!.");
                initialized = false;
            }
        }
        return initialized;
    }

    /**
     * Only a non-empty id is cached. If the first query gives an empty string or a non-String,
     * later calls query again.
     */
    public static String getDeviceId() {
        if (!initialized) {
            return "";
        }
        if (!StringUtil.isEmpty(backendDeviceId)) {
            return backendDeviceId;
        }
        try {
            Object deviceId = Reflect.onClass(crashReportClass).call("getBackendDeviceId").get();
            if (deviceId instanceof String) {
                backendDeviceId = (String) deviceId;
            }
        } catch (Throwable throwable) {
            LogUtil.d(TAG, "use CrashInsight putUserData error.");
            backendDeviceId = "";
        }
        return backendDeviceId;
    }

    public static void postException(Throwable throwable) {
        if (!initialized) {
            return;
        }
        try {
            // The cause may be null. The localized message and the full stack trace text from
            // stackTraceToString are passed after the constant 4.
            Reflect.onClass(crashReportClass).call("postException", 4, throwable.getCause(), throwable.getLocalizedMessage(), stackTraceToString(throwable));
        } catch (Throwable throwable2) {
            LogUtil.d(TAG, "use CrashInsight postException error.");
        }
    }
}
