package com.belmeno.mgpa.toolkit.util;

import android.content.Context;

public class AppUtil {

    private static Context sApplicationContext;

    /** The application, taken from ActivityThread on first use; null outside an app process. */
    public static Context getAppContext() {
        if (sApplicationContext == null) {
            Object app = RefInvokeUtil.invokeStaticMethod("android.app.ActivityThread", "currentApplication");
            if (app instanceof Context) {
                sApplicationContext = ((Context) app).getApplicationContext();
            } else {
                LogUtil.e(LogUtil.TAG, "AppUtil: no application context yet.");
            }
        }
        return sApplicationContext;
    }

    /** The app's external files folder, or its internal one when there is no external storage. */
    public static String getAppExFilesDir() {
        return FileUtil.getExFileDir(getAppContext());
    }
}
