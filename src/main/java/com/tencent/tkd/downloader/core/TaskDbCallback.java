package com.tencent.tkd.downloader.core;

import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.PauseReason;

/**
 * Told of each task that the store loads. A task that was running when its process ended runs no
 * more, so it is paused; otherwise startDownload would take it for running and never resume it.
 */
public final class TaskDbCallback {
    public void onTaskLoaded(DownloadTask task) {
        DownloadStatus status = task.status;
        if (status == DownloadStatus.CREATE || status == DownloadStatus.START || status == DownloadStatus.PROGRESS) {
            task.status = DownloadStatus.PAUSE;
            task.pauseReason = PauseReason.AUTO_PAUSE;
        }
    }
}
