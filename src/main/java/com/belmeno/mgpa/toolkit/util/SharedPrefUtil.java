package com.belmeno.mgpa.toolkit.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own preferences file; without an application context get gives def and put does nothing. */
public class SharedPrefUtil {

    public static final String PREF_NAME = "mgpa_sdk";

    private static SharedPreferences prefs() {
        Context context = AppUtil.getAppContext();
        return context == null ? null : context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String get(String key, String def) {
        SharedPreferences prefs = prefs();
        return prefs == null ? def : prefs.getString(key, def);
    }

    public static void put(String key, String value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }
}
