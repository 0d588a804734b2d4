/*
 * Keeps one process-wide application context for the vendor code. getAppContext falls back to the
 * current application, obtained by reflection on ActivityThread, and caches it. getGamePackageName
 * reads only the cached field, so it yields an empty string until init or a successful
 * getAppContext has run.
 */
package com.belmeno.mgpa.vendor.utils;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class AppUtil {

    private static Context sApplicationContext;

    public static void init(Context context) {
        if (context != null) {
            // Keeps the application context, not the given one, so an Activity passed in is not
            // retained.
            AppUtil.sApplicationContext = context.getApplicationContext();
        }
    }

    public static Context getAppContext() {
        if (sApplicationContext == null) {
            // Fall back to the current application via ActivityThread
            try {
                Class clz = Class.forName("android.app.ActivityThread");
                Method method = clz.getMethod("currentApplication");
                sApplicationContext = (Application) method.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (sApplicationContext == null) {
            Log.e("VendorBridge", "AppUtil: context is null! U should init sdk first.");
        }
        return sApplicationContext;
    }

    public static String getGamePackageName() {
        if (sApplicationContext == null) {
            return "";
        }
        return sApplicationContext.getPackageName();
    }
}
