/*
 * Turns a live download task into a DownloadTaskInfo for callers.
 */
package com.tencent.tkd.downloader.core;

import com.tencent.tkd.downloader.DownloadTaskInfo;

public interface TaskInfoConverter {
    DownloadTaskInfo toTaskInfo(DownloadTask task);
}
