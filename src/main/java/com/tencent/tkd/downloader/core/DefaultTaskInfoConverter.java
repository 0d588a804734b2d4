/*
 * Copies a task's fields into a DownloadTaskInfo, so listeners get its state at that moment.
 */
package com.tencent.tkd.downloader.core;

import com.tencent.tkd.downloader.DownloadTaskInfo;

final class DefaultTaskInfoConverter implements TaskInfoConverter {
    @Override
    public DownloadTaskInfo toTaskInfo(DownloadTask task) {
        return new DownloadTaskInfo(task.url, task.filePath, task.status, task.pauseReason,
                task.downloadedBytes, task.totalBytes, task.error);
    }
}
