/*
 * Identifies the device vendor. Brand and manufacturer are read once and cached, taken from the
 * injected OSTool if setProxy has supplied one and from Build otherwise. Each is* check lowercases
 * them and compares them against fixed names, and several checks fall back to a vendor-specific
 * system property read by reflection. setProxy has to run before the first getBrand or
 * getManufacturer call, since it does not reset values that are already cached.
 */
package com.belmeno.mgpa.vendor.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.belmeno.mgpa.vendor.IVendorBridge;

import java.lang.reflect.Method;

public class OSUtil {

    /**
     * Optional source for brand and manufacturer; while it is null, the Build values are used.
     */
    private static IVendorBridge.OSTool sOSTool;

    private static volatile String sCacheBrand;
    private static volatile String sCacheManufacturer;

    /**
     * Double-checked locking on the volatile cache, so only one thread reads the source. A null
     * result is not cached, and the next call asks the source again.
     */
    public static String getBrand() {
        if (sCacheBrand == null) {
            synchronized (OSUtil.class) {
                if (sCacheBrand == null) {
                    sCacheBrand = sOSTool != null ? sOSTool.getBrand() : Build.BRAND;
                }
            }
        }
        return sCacheBrand;
    }

    public static String getManufacturer() {
        if (sCacheManufacturer == null) {
            synchronized (OSUtil.class) {
                if (sCacheManufacturer == null) {
                    sCacheManufacturer = sOSTool != null ? sOSTool.getManufacturer() : Build.MANUFACTURER;
                }
            }
        }
        return sCacheManufacturer;
    }

    // reads a system property through the hidden SystemProperties class
    public static String getSysProperty(String key, String defaultValue) {
        String result = null;
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", new Class[]{String.class, String.class});
            // get is static, so the receiver passed to invoke is ignored.
            result = (String) get.invoke(systemProperties, new Object[]{key, defaultValue});
        } catch (Exception e) {
            LogUtil.debug("get system property invoke error: %s", key);
        }
        return (result != null) ? result : defaultValue;
    }

    public static boolean isASUS() {
        return (getManufacturer().toLowerCase().equals("asus") ||
                getBrand().toLowerCase().equals("asus"));
    }

    /**
     * True only when the named package can be found. getPackageInfo throws for a missing package,
     * and a null context throws as well, and both cases land in the catch as false.
     */
    public static boolean isCoolpad(Context context) {
        boolean result = false;
        try {
            context.getPackageManager().getPackageInfo("com.coolpad.deviceidsupport", 0);
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static boolean isFreemeOS() {
        return !TextUtils.isEmpty(getSysProperty("ro.build.freeme.label", ""));
    }

    public static boolean isHuawei() {
        if (getManufacturer().toLowerCase().equals("huawei") ||
                getManufacturer().toLowerCase().equals("honor") ||
                getBrand().toLowerCase().equals("huawei") ||
                getBrand().toLowerCase().equals("honor")) {
            return true;
        }
        // Fallback for devices whose brand and manufacturer match none of the names above but that
        // set this version property.
        if (!TextUtils.isEmpty(getSysProperty("ro.build.version.emui", ""))) {
            return true;
        }
        return false;
    }

    public static boolean isLenovo() {
        // The third name in the brand checks is compared against the brand only, not the
        // manufacturer.
        if ((getManufacturer().toLowerCase().equals("lenovo") || getManufacturer().toLowerCase().equals("motorola") ||
                getBrand().toLowerCase().equals("lenovo") || getBrand().toLowerCase().equals("zuk") || getBrand().toLowerCase().equals("motorola"))) {
            return true;
        }
        return false;
    }

    public static boolean isMeizu() {
        return getManufacturer().toLowerCase().equals("meizu") ||
                getBrand().toLowerCase().equals("meizu");
    }

    public static boolean isNubia() {
        return getManufacturer().toLowerCase().equals("nubia") ||
                getBrand().toLowerCase().equals("nubia");
    }

    public static boolean isOppo() {
        if (getManufacturer().toLowerCase().equals("oppo") || getManufacturer().toLowerCase().equals("realme") || getManufacturer().toLowerCase().equals("oneplus") ||
                getBrand().toLowerCase().equals("oppo") || getBrand().toLowerCase().equals("realme") || getBrand().toLowerCase().equals("oneplus")) {
            return true;
        }
        // Any of the three names above counts as a match; otherwise a non-empty version property
        // decides.
        return !TextUtils.isEmpty(getSysProperty("ro.build.version.opporom", ""));
    }

    public static boolean isSamsung() {
        return getManufacturer().toLowerCase().equals("samsung") ||
                getBrand().toLowerCase().equals("samsung");
    }

    public static boolean isVivo() {
        return getManufacturer().toLowerCase().equals("vivo") ||
                getBrand().toLowerCase().equals("vivo") ||
                !TextUtils.isEmpty(getSysProperty("ro.vivo.os.version", ""));
    }

    public static boolean isXiaomi() {
        // The second name in the brand checks is compared against the brand only, not the
        // manufacturer.
        if (getManufacturer().toLowerCase().equals("xiaomi") || getManufacturer().toLowerCase().equals("blackshark") ||
                getBrand().toLowerCase().equals("xiaomi") || getBrand().toLowerCase().equals("redmi") || getBrand().toLowerCase().equals("blackshark")) {
            return true;
        }
        return !TextUtils.isEmpty(getSysProperty("ro.miui.ui.version.name", ""));
    }

    public static boolean isZTE() {
        return getManufacturer().toLowerCase().equals("zte") || getBrand().toLowerCase().equals("zte");
    }

    /**
     * Replaces the source for later reads only; brand and manufacturer values already cached keep
     * their old values.
     */
    public static void setProxy(IVendorBridge.OSTool osTool) {
        sOSTool = osTool;
    }
}
