/*
 * Adds three tags to the given map: the app package name when a context exists, the current
 * config's control role, and the chosen downloader type. Existing entries under those keys are
 * overwritten.
 */
package com.belmeno.mgpa.bgdownload.data;

import android.content.Context;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.mgpa.toolkit.util.AppUtil;

import java.util.HashMap;

/**
 * The tags that go with every crash report of the pre-download.
 */
public class ReportData {
    public static void fillUserData(HashMap<String, String> tags) {
        Context context = AppUtil.getAppContext();
        if (context != null) {
            tags.put("packageName", context.getPackageName());
        }
        tags.put("ctrlRole", BgPreDownloadManager.mConfig.getCtrlRole().name());
        tags.put("downloader", String.valueOf(BgPreDownloadManager.getInstance().getChooseDownloader()));
    }
}
