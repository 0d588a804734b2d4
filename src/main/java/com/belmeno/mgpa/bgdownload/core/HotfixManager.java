package com.belmeno.mgpa.bgdownload.core;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.mgpa.toolkit.util.LogUtil;

/**
 * 热更新: the game's loader downloads the patch of the given version as part of the job, so a
 * hotfix goes on with the pre-download job.
 */
public class HotfixManager {
    private static final HotfixManager INSTANCE = new HotfixManager();

    public static HotfixManager getInstance() {
        return INSTANCE;
    }

    public void start(String version) {
        LogUtil.d("MGPA-HotfixManager", "[start]: version: " + version);
        BgPreDownloadManager.getInstance().startFollow();
    }
}
