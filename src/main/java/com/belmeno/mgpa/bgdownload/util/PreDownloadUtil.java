/*
 * Static helpers for pre-download: readable sizes, directory paths under the app's external files
 * directory, an optional debug config file, free storage on external storage, and a domain lookup.
 * The domain lookup falls back to a value cached from shared preferences.
 */
package com.belmeno.mgpa.bgdownload.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.belmeno.mgpa.bgdownload.constant.Constants;
import com.belmeno.mgpa.bgdownload.report.DomainProvider;
import com.belmeno.mgpa.toolkit.util.AppDataUtil;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PreDownloadUtil {

    private static String cachedDomain = "";

    /**
     * Uses binary units. For example, 1023 gives "1023B", and 1536 gives 1536/1024 = 1.5, so
     * "1.5KB". A negative size gives "未知".
     */
    public static String formatSize(float size) {
        if (size < 0) {
            return "未知";
        }
        if (size < 1 << 10) {
            return String.format(Locale.ENGLISH, "%dB", (int) size);
        }
        if (size < 1 << 20) {
            return String.format(Locale.ENGLISH, "%.1fKB", size / (1 << 10));
        }
        if (size < 1 << 30) {
            return String.format(Locale.ENGLISH, "%.1fMB", size / (1 << 20));
        }
        return String.format(Locale.ENGLISH, "%.1fGB", size / (1 << 30));
    }

    public static String getPreDownloadDir() {
        return getBaseDir() + File.separator + "PreDownload";
    }

    public static String getBaseDir() {
        return AppUtil.getAppExFilesDir() + File.separator + Constants.ROOT_DIR_NAME;
    }

    public static void loadConfig() {
        // The file is <base dir>/PreDownload/preDownloadConfig.txt. If it is missing, nothing
        // happens.
        File config = new File(getPreDownloadDir() + File.separator + "preDownloadConfig.txt");
        if (config.exists()) {
            try {
                String content = FileUtil.readFile(config.getAbsolutePath());
                if (content != null) {
                    JSONObject jsonObject = new JSONObject(content);
                    boolean debug = jsonObject.optBoolean("debug", false);
                    boolean loggable = jsonObject.optBoolean("loggable", false);
                    // Only true values are applied, so a false in the file never turns off debug
                    // mode or logging that was enabled elsewhere.
                    if (debug) {
                        AppDataUtil.setDebugMode(debug);
                    }
                    if (loggable) {
                        LogUtil.enableLog(loggable);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static long getAvailableStorage() {
        try {
            File sdcard = Environment.getExternalStorageDirectory();
            if (sdcard.exists()) {
                StatFs stat = new StatFs(sdcard.getPath());
                long blockSize, availableBlocks;
                // Below API 18 the int getters are used. The product is taken as a long. The
                // method returns -1 when external storage is missing or any exception occurs.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blockSize = stat.getBlockSize();
                    availableBlocks = stat.getAvailableBlocks();
                } else {
                    blockSize = stat.getBlockSizeLong();
                    availableBlocks = stat.getAvailableBlocksLong();
                }
                return availableBlocks * blockSize;
            }
        } catch (Exception ignore) {
        }
        return -1;
    }

    public static String getDomain() {
        String domain = DomainProvider.getDomain();
        // Fall back to the domain cached in shared preferences
        if (StringUtil.isEmpty(domain)) {
            // Shared preferences are read only while cachedDomain is empty. Once a non-empty value
            // is cached, later changes in preferences are not seen. A non-empty live domain always
            // wins and is not cached.
            if (StringUtil.isEmpty(cachedDomain)) {
                cachedDomain = SharedPrefUtil.get("domain", "");
            }

            domain = cachedDomain;
        }
        return domain;
    }

}
