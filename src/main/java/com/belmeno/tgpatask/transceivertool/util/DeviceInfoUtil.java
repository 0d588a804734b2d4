/*
 * Reports device traits: whether an su binary sits in common system directories, whether Build
 * properties match known emulator markers, and this app's version name and code from
 * PackageManager. isRunningOnEmulator tries substring checks first, then an exact match of the
 * lowercased hardware name, then model, manufacturer and board checks. It returns true on the
 * first hit. The version lookups return "" or 0 when the package is not found.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.belmeno.tgpatask.transceivertool.report.ReportBase;

import java.io.File;
import java.util.ArrayList;

public class DeviceInfoUtil {

    private static final String[] suSearchPaths = new String[]{
            "/system/bin/",
            "/system/xbin/",
            "/system/sbin/",
            "/sbin/",
            "/vendor/bin/",
    };

    public static boolean isRooted() {
        File file;
        for (String path : suSearchPaths) {
            // Checks paths such as "/system/xbin/su" and returns true at the first regular file
            // found.
            file = new File(path + "su");
            if (file.isFile() && file.exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRunningOnEmulator() {
        // These are case-sensitive substring tests on the Build fields.
        if (Build.BRAND.contains("generic")
                || Build.DEVICE.contains("generic")
                || Build.PRODUCT.contains("sdk")
                || Build.HARDWARE.contains("goldfish")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.contains("vbox86p")
                || Build.DEVICE.contains("vbox86p")
                || Build.HARDWARE.contains("vbox86")) {
            return true;
        }
        ArrayList<String> emulatorList = new ArrayList<>(20);
        emulatorList.add("ttvm");
        emulatorList.add("nox");
        emulatorList.add("cancro");
        emulatorList.add("intel");
        emulatorList.add("vbox");
        emulatorList.add("vbox86");
        emulatorList.add("vbox86p");
        emulatorList.add("android_x86");
        emulatorList.add("sdk");
        emulatorList.add("emulator");
        emulatorList.add("netease");
        emulatorList.add("android");
        emulatorList.add("goldfish");
        emulatorList.add("generic");
        emulatorList.add("genymotion");

        String hardware = Build.HARDWARE;
        // Unlike the substring tests, this needs an exact match of the whole lowercased hardware
        // name. "Goldfish" matches, but "goldfish_x86" does not.
        if (hardware != null && emulatorList.contains(hardware.toLowerCase())) {
            return true;
        }

        // The model comes from ReportBase rather than from Build.
        String model = ReportBase.getInstance().getModel();
        if (model != null && (model.contains("sdk") || model.contains("emulator"))) {
            return true;
        }
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null && (manufacturer.contains("emulator") || manufacturer.contains("netease"))) {
            return true;
        }
        String board = Build.BOARD;
        if (board != null && (board.contains("android") || board.contains("goldfish"))) {
            return true;
        }
        return false;
    }


    public static String getAPPVersionName(Context ctx, String pkgName) {
        String appVersionName = null;
        PackageManager packageManager = ctx.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(pkgName, 0);
            appVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.d("can not find app: %s , get version name failed.", pkgName);
        }

        // versionName may be null even when the package is found, so it is normalised to "" as
        // well.
        if (appVersionName == null) {
            appVersionName = "";
        }
        return appVersionName;
    }

    public static int getAPPVersionCode(Context ctx, String pkgName) {
        int appVersionCode = 0;
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(pkgName, 0);
            // Stays 0 when the package is missing, which AppUtil treats as "not cached yet".
            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.d("can not find app: %s , get version code failed.", pkgName);
        }
        return appVersionCode;
    }

}
