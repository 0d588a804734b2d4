package com.belmeno.mgpa.bgdownload.report;

import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg;
import com.belmeno.mgpa.report.Reporter;

import java.util.HashMap;

/**
 * Reports each pre-download step (a file started, ended or failed, the whole job ended) through
 * the MGPA Reporter.
 */
public class DownloadReport {
    public static final String EVENT_NAME = "PreDownload";

    /**
     * @param type      downloader type
     * @param pkg       the file, or null for the whole job
     * @param tag       "totalTAG" for the whole job
     * @param retry     retry count
     * @param result    "1" success, "0" failure
     * @param errorCode error code, empty on success
     * @param errorMsg  error text
     * @param size      bytes moved in this session
     */
    public static void report(String type, PreDownloadPkg pkg, String tag, int retry, String result,
                              String errorCode, String errorMsg, long size) {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("tag", tag);
        params.put("retry", String.valueOf(retry));
        params.put("result", result);
        params.put("errorCode", errorCode);
        params.put("errorMsg", errorMsg);
        params.put("size", String.valueOf(size));
        if (pkg != null) {
            params.put("fileName", pkg.getFileName());
            params.put("fileSize", String.valueOf(pkg.getFileSize()));
            params.put("progressTrace", pkg.progressTrace.toString());
            params.put("statusTrace", pkg.statusTrace.toString());
        }
        Reporter.report(EVENT_NAME, params);
    }
}
