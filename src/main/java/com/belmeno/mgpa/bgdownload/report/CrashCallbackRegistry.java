package com.belmeno.mgpa.bgdownload.report;

import com.belmeno.mgpa.bgdownload.IBgPreDownloadCallback;
import com.belmeno.mgpa.toolkit.util.LogUtil;

/**
 * Holds the caller's pre-download callback. An event whose delivery throws is logged and
 * dropped, so a failing caller never breaks the download.
 */
public class CrashCallbackRegistry {
    private static volatile IBgPreDownloadCallback sCallback;

    public static void setCallback(IBgPreDownloadCallback callback) {
        sCallback = callback;
    }

    public static void onEvent(String name, String message) {
        IBgPreDownloadCallback callback = sCallback;
        if (callback == null) {
            return;
        }
        try {
            callback.onEvent(name, message);
        } catch (Throwable throwable) {
            LogUtil.error("[CrashCallbackRegistry] onEvent " + name + " failed", throwable);
        }
    }
}
