package com.tencent.tkd.downloader.core;

import com.tencent.tkd.downloader.DetectResult;
import com.tencent.tkd.downloader.DownloadErrorDetail;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.PauseReason;

import java.io.File;

/**
 * One download as the store keeps it. Its runner changes it while callers read it, hence volatile.
 * The bytes go to filePath + ".tmp", which is renamed to filePath when complete.
 */
public final class DownloadTask {
    public final int id;
    public final String url;
    public final String filePath;
    public volatile DownloadStatus status;
    public volatile PauseReason pauseReason = PauseReason.NONE;
    public volatile DetectResult detectResult = DetectResult.NONE;
    public volatile long downloadedBytes;
    public volatile long totalBytes = -1;
    public volatile DownloadErrorDetail error;

    public DownloadTask(int id, String url, String filePath, DownloadStatus status) {
        this.id = id;
        this.url = url;
        this.filePath = filePath;
        this.status = status;
    }

    public DownloadStatus getDownloadStatus() {
        return status;
    }

    public boolean isDownloadFileExisted() {
        return new File(filePath).exists();
    }

    File tempFile() {
        return new File(filePath + ".tmp");
    }

    @Override
    public String toString() {
        return "id=[" + id + "], url=[" + url + "], status=[" + status + "], reason=[" + pauseReason
                + "], detect=[" + detectResult + "], bytes=[" + downloadedBytes + "/" + totalBytes + "]";
    }
}
