package com.belmeno.mgpa.toolkit.util;

import android.os.Build;

public class DeviceUtil {

    /** The device maker, never null. */
    public static String getProductManufacture() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }
}
