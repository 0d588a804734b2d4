/*
 * Holds one file of a pre-download job: identity fields fixed at construction, a volatile status,
 * and public counters and trace buffers that other code writes directly. toJson turns it into the
 * object that PreDownloadJobInfo.getTaskInfo puts in its pkgs array.
 */
package com.belmeno.mgpa.bgdownload.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file of a pre-download job. The progress fields are written by the download core.
 */
public class PreDownloadPkg {
    public enum DownloadStatus {
        START, PROGRESS, COMPLETE, FAILED, PAUSE
    }

    private final String id;
    private final String url;
    private final String fileName;
    private final long fileSize;
    private final String md5;
    private final boolean isPatch;
    /**
     * Null until setStatus is first called; toJson writes it through String.valueOf, so an unset
     * status shows as the text "null".
     */
    private volatile DownloadStatus status;

    public int progress;
    public int lastProgress;
    public long downloadedSize;
    /**
     * DownloadReport sends the text of both traces with each per-file report.
     */
    public final StringBuilder progressTrace = new StringBuilder();
    public final StringBuilder statusTrace = new StringBuilder();

    public PreDownloadPkg(String id, String url, String fileName, long fileSize, String md5, boolean isPatch) {
        this.id = id;
        this.url = url;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.md5 = md5;
        this.isPatch = isPatch;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    /**
     * Package-private, so only the core package can call it; getTaskInfo catches the JSONException
     * and returns "{}" for the whole job.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("url", url).put("fileName", fileName)
                .put("fileSize", fileSize).put("md5", md5).put("isPatch", isPatch)
                .put("status", String.valueOf(status)).put("progress", progress)
                .put("downloadedSize", downloadedSize);
    }
}
