/*
 * Keeps a process-wide application Context and lazily caches this app's version name and code.
 * init stores the application context. getAppContext falls back to reflection on
 * ActivityThread.currentApplication when no context was stored, and logs an error if it is still
 * null. The version getters call getAppContext before getGamePackageName, so a context found by
 * the fallback is already stored when the package name is read.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppUtil {

    private static Context sApplicationContext;
    /**
     * Volatile so that values written inside the synchronized getters are visible to other
     * threads.
     */
    private static volatile String sAppVersionName = null;
    private static volatile int sAppVersionCode = 0;

    public static void init(Context context) {
        if(context != null) {
            // Only the application context is kept, so a passed-in Activity is not retained.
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
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        if (sApplicationContext == null) {
            Log.e("TGPA_ENQ", "AppUtil: context is null! U should init sdk first.");
        }
        return sApplicationContext;
    }

    public static String getGamePackageName(){
        // Reads the field directly without the reflective fallback, so it returns "" until a
        // context is stored.
        if(sApplicationContext==null){
            return "";
        }
        return sApplicationContext.getPackageName();
    }


    public static synchronized String getAPPVersionName() {
        // Only a name longer than 3 characters is cached. "1.0.1" is reused, while "1.0" or "" is
        // looked up again on every call.
        if (sAppVersionName != null && sAppVersionName.length() > 3) {
            return sAppVersionName;
        }
        sAppVersionName = DeviceInfoUtil.getAPPVersionName(getAppContext(), getGamePackageName());
        return sAppVersionName;
    }

    public static synchronized int getAPPVersionCode() {
        // Zero means not loaded yet. A lookup that returns 0 is therefore repeated on each call.
        if(sAppVersionCode!=0){
            return sAppVersionCode;
        }
        sAppVersionCode = DeviceInfoUtil.getAPPVersionCode(getAppContext(), getGamePackageName());
        return sAppVersionCode;
    }
}
