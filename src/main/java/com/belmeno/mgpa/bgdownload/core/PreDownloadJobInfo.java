package com.belmeno.mgpa.bgdownload.core;

import com.belmeno.mgpa.bgdownload.EndReason;
import com.belmeno.mgpa.bgdownload.PreDownloadJobStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A pre-download job: its status and its packages, keyed by file name.
 */
public class PreDownloadJobInfo {
    private final Map<String, PreDownloadPkg> pkgMap = new ConcurrentHashMap<>();
    private volatile PreDownloadJobStatus jobStatus = PreDownloadJobStatus.JOB_CREATE;
    private volatile EndReason endReason = EndReason.NONE;
    private boolean initialized;
    private int resultCode;

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void addPkg(PreDownloadPkg pkg) {
        pkgMap.put(pkg.getFileName(), pkg);
    }

    public PreDownloadPkg getPkg(String fileName) {
        return fileName == null ? null : pkgMap.get(fileName);
    }

    public Map<String, PreDownloadPkg> getPkgMap() {
        return pkgMap;
    }

    public PreDownloadJobStatus getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(PreDownloadJobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }

    public EndReason getEndReason() {
        return endReason;
    }

    public void setEndReason(EndReason endReason) {
        this.endReason = endReason;
    }

    /**
     * A package that starts or moves on starts the download of a job whose info has arrived or
     * that was paused. Returns true when the job status changed.
     */
    public boolean updatePkgStatus(PreDownloadPkg.DownloadStatus pkgStatus) {
        if ((pkgStatus == PreDownloadPkg.DownloadStatus.START || pkgStatus == PreDownloadPkg.DownloadStatus.PROGRESS)
                && (jobStatus == PreDownloadJobStatus.INFO_FETCH_END || jobStatus == PreDownloadJobStatus.DOWNLOAD_PAUSE)) {
            jobStatus = PreDownloadJobStatus.DOWNLOAD_START;
            return true;
        }
        return false;
    }

    /**
     * The job as JSON: status, end reason, result code and each package.
     */
    public String getTaskInfo() {
        try {
            JSONArray pkgs = new JSONArray();
            for (PreDownloadPkg pkg : pkgMap.values()) {
                pkgs.put(pkg.toJson());
            }
            return new JSONObject().put("jobStatus", jobStatus.name()).put("endReason", endReason.name())
                    .put("initialized", initialized).put("resultCode", resultCode)
                    .put("pkgs", pkgs).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
