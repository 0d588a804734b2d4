/*
 * Runs PreDownloadUtil's folder, config, storage, domain and size-formatting helpers in one
 * Robolectric test. Each step sets up shared state that the next assertion reads: a file on disk,
 * the LogUtil switch, StatFs figures for external storage, and the Reporter URL.
 */
package com.belmeno.mgpa.bgdownload.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PreDownloadUtilTest {
    @Test
    public void foldersConfigStorageDomainAndSizes() throws Exception {
        String base = AppUtil.getAppExFilesDir() + "/MGPA";
        assertEquals(base, PreDownloadUtil.getBaseDir());
        assertEquals(base + "/PreDownload", PreDownloadUtil.getPreDownloadDir());

        // Logging is switched off first, so the captured message below proves that loadConfig's
        // loggable flag switched it back on.
        LogUtil.enableLog(false);
        assertTrue(FileUtil.createOrExistsDir(PreDownloadUtil.getPreDownloadDir()));
        FileUtil.saveFile(PreDownloadUtil.getPreDownloadDir() + "/preDownloadConfig.txt", "{\"debug\":true,\"loggable\":true}");
        PreDownloadUtil.loadConfig();
        LogUtil.d("PreDownloadUtilTest", "logged");
        assertEquals("logged", ShadowLog.getLogsForTag("PreDownloadUtilTest").get(0).msg);

        File sdcard = Environment.getExternalStorageDirectory();
        sdcard.mkdirs();
        // registerStats takes total, free and available blocks; the expected 10 × BLOCK_SIZE shows
        // that getAvailableStorage counts available blocks, not the 20 free ones.
        ShadowStatFs.registerStats(sdcard, 100, 20, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, PreDownloadUtil.getAvailableStorage());

        Reporter.init("https://report.example:8443/stat/log_report", null, false, "");
        // The domain is the host and port of the reporter URL, without the scheme or the path.
        assertEquals("report.example:8443", PreDownloadUtil.getDomain());

        assertEquals("512B", PreDownloadUtil.formatSize(512));
        // 1536 / 1024 = 1.5 gives one decimal and KB, while 512 stays below 1024 and keeps whole
        // bytes with no decimal.
        assertEquals("1.5KB", PreDownloadUtil.formatSize(1536));
        // 3221225472 = 3 × 1024³, which is shown as 3.0GB.
        assertEquals("3.0GB", PreDownloadUtil.formatSize(3221225472f));
        // A negative size gives the fixed text for an unknown size instead of a number.
        assertEquals("未知", PreDownloadUtil.formatSize(-1));
    }
}
