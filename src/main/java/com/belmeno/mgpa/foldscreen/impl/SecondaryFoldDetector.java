package com.belmeno.mgpa.foldscreen.impl;

import android.app.Activity;

import com.belmeno.mgpa.foldscreen.FoldScreenHelper;

/**
 * For a foldable whose hinge angle is not known: tells folded from flat by the width the activity
 * has. The folded (cover) screen is narrower than 600dp; a half fold is not told apart.
 */
public class SecondaryFoldDetector {

    private static final int FLAT_MIN_SMALLEST_WIDTH_DP = 600;

    public static boolean isSupported() {
        return FoldDeviceDetector.isFoldDevice();
    }

    public static int getFoldStatus(Activity activity) {
        int width = activity.getResources().getConfiguration().smallestScreenWidthDp;
        return width >= FLAT_MIN_SMALLEST_WIDTH_DP ? FoldScreenHelper.STATUS_FLAT : FoldScreenHelper.STATUS_FOLD;
    }
}
