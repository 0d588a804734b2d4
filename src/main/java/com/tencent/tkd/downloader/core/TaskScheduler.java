package com.tencent.tkd.downloader.core;

import com.tencent.tkd.downloader.PauseReason;

/**
 * Runs every change of a task's state on one thread. The task methods are called from that thread,
 * through post.
 */
interface TaskScheduler {
    void post(Runnable runnable);

    void start(DownloadTask task);

    void restart(DownloadTask task);

    void resume(DownloadTask task);

    void delete(DownloadTask task);

    void pause(DownloadTask task, PauseReason reason);
}
