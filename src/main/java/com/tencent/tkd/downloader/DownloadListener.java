package com.tencent.tkd.downloader;

/**
 * Told of each status change of a task, and of each piece of progress (status PROGRESS). It is
 * called on the downloader's own threads.
 */
@NotProguard
public interface DownloadListener {
    void onDownloadChanged(DownloadTaskInfo info);
}
