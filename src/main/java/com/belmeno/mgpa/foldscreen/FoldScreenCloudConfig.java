package com.belmeno.mgpa.foldscreen;

import android.content.Context;
import android.content.SharedPreferences;

import com.belmeno.mgpa.toolkit.util.AppUtil;

/**
 * The cloud-delivered fold screen settings, read from the app's preferences on each call. With
 * nothing stored the feature is on and the device is not forced to count as foldable.
 */
public class FoldScreenCloudConfig {

    public static final String PREFS_NAME = "mgpa_fold_screen";
    public static final String KEY_FEATURE_OPEN = "fold_feature_open";
    public static final String KEY_FOLD_DEVICE = "fold_device";

    private boolean read(String key, boolean defValue) {
        Context context = AppUtil.getAppContext();
        if(context == null)
            return defValue;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defValue);
    }

    /**
     * @return true when the cloud has switched the fold screen feature off
     */
    public boolean isFoldScreenFeatureNotOpen() {
        return !read(KEY_FEATURE_OPEN, true);
    }

    /**
     * @return true when the cloud lists this device as foldable
     */
    public boolean isFoldDeviceInCloud() {
        return read(KEY_FOLD_DEVICE, false);
    }
}
