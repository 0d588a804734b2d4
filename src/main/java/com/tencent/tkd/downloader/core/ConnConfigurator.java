package com.tencent.tkd.downloader.core;

/**
 * Timeouts and retries of one download run.
 */
interface ConnConfigurator {
    void addDownloadedBytes(long bytes);

    int getConnTimeout();

    int getReadTimeout();

    int getRetryCount();

    boolean shouldRetry();

    int nextRetryInterval();

    void setConnectTime(long timeCost);
}
