// Stand-in for the crash-report SDK (its CrashReport entry class): it keeps the settings and user
// data it is given and, instead of uploading, writes each posted exception as a report file
// under the app's files folder, crashsight/<n>.txt.
package com.uqm.crashsight.crashreport;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class CrashReport {
    private static Context sContext;
    private static String sServerUrl;
    private static String sAppId;
    private static boolean sDebug;
    private static final Map<String, String> USER_DATA = new TreeMap<>();
    private static final String DEVICE_ID = UUID.randomUUID().toString();

    public static void setServerUrl(String url) {
        sServerUrl = url;
    }

    public static void initCrashReport(Context context, String appId, boolean debug) {
        sContext = context.getApplicationContext();
        sAppId = appId;
        sDebug = debug;
    }

    public static synchronized void putUserData(Context context, String key, String value) {
        USER_DATA.put(key, value);
    }

    public static String getBackendDeviceId() {
        return DEVICE_ID;
    }

    public static synchronized void postException(int category, Throwable cause, String message, String stack) {
        if (sContext == null) {
            return;
        }
        File dir = new File(sContext.getFilesDir(), "crashsight");
        dir.mkdirs();
        File report = new File(dir, dir.list().length + ".txt");
        try (FileWriter out = new FileWriter(report)) {
            out.write("server=" + sServerUrl + "\nappId=" + sAppId + "\ndebug=" + sDebug + "\ndevice=" + DEVICE_ID
                    + "\ncategory=" + category + "\ncause=" + cause + "\nmessage=" + message
                    + "\nuserData=" + USER_DATA + "\n" + stack);
        } catch (IOException ignored) {
        }
    }
}
