package com.tencent.tkd.downloader;

/**
 * A snapshot of one task: its file, status and bytes. totalBytes is -1 while the size is unknown,
 * and error is set when the status is FAILED.
 */
@NotProguard
public final class DownloadTaskInfo {
    public final String url;
    public final String filePath;
    public final DownloadStatus status;
    public final PauseReason pauseReason;
    public final long downloadedBytes;
    public final long totalBytes;
    public final DownloadErrorDetail error;

    public DownloadTaskInfo(String url, String filePath, DownloadStatus status, PauseReason pauseReason,
                            long downloadedBytes, long totalBytes, DownloadErrorDetail error) {
        this.url = url;
        this.filePath = filePath;
        this.status = status;
        this.pauseReason = pauseReason;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.error = error;
    }

    @Override
    public String toString() {
        return "url=[" + url + "], status=[" + status + "], bytes=[" + downloadedBytes + "/" + totalBytes + "]"
                + (error == null ? "" : ", " + error);
    }
}
