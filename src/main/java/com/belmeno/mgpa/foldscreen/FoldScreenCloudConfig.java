package com.belmeno.mgpa.foldscreen;

import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;

/**
 * The cloud-delivered fold screen settings, read from the SDK's preferences on each call. With
 * nothing stored the feature is on and the device is not forced to count as foldable.
 */
public class FoldScreenCloudConfig {

    /** "false" switches the fold screen feature off. */
    public static final String KEY_FEATURE_OPEN = "fold_feature_open";
    /** "true" when the cloud lists this device as foldable. */
    public static final String KEY_FOLD_DEVICE = "fold_device";

    public boolean isFoldScreenFeatureNotOpen() {
        return "false".equals(SharedPrefUtil.get(KEY_FEATURE_OPEN, "true"));
    }

    public boolean isFoldDeviceInCloud() {
        return "true".equals(SharedPrefUtil.get(KEY_FOLD_DEVICE, "false"));
    }
}
