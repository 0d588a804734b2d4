package com.belmeno.mgpa.foldscreen.impl;

import android.content.Context;
import android.content.pm.PackageManager;

import com.belmeno.mgpa.foldscreen.FoldScreenHelper;

/**
 * A device is foldable when it declares the hinge-angle sensor feature.
 */
public class FoldDeviceDetector {

    public static boolean isFoldDevice() {
        Context context = FoldScreenHelper.getInstance().getAppContext();
        if(context == null)
            return false;
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE);
    }
}
