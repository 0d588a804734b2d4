/*
 * Adapts connection timeouts and the retry budget to the throughput seen since the last
 * evaluation. Callers feed it received byte counts and the measured connect time. shouldRetry
 * turns these into a speed band, updates timeouts and the retry limit, and clears the measurement
 * window. nextRetryInterval advances the shared retry counter, which shouldRetry then compares
 * against the limit.
 */
package com.tencent.tkd.downloader.core;

import android.os.SystemClock;

import com.tencent.tkd.downloader.utils.Logger;

import java.util.concurrent.atomic.AtomicInteger;

final class DownloadConnConfigurator implements ConnConfigurator {

    enum Level {
        LOW,
        MEDIUM,
        HIGH,
        EXCELLENT,
        UNKNOWN
    }

    /**
     * Read only through nextRetryInterval, which increments before indexing, so slot 0 is never
     * used and the first retry waits retryIntervals[1].
     */
    private static final int[] retryIntervals = new int[] { 2000, 2000, 4000, 3000, 4000, 2000, 2000, 3000, 4000};

    private AtomicInteger retryCount;
    private long downloadedBytes;
    private long startTime;
    private long connectTime;
    private int connTimeout;
    private int readTimeout;
    private int maxRetryTimes;

    DownloadConnConfigurator() {

        retryCount = new AtomicInteger(0);
        downloadedBytes = 0L;
        startTime = 0L;
        connectTime = 0L;
        connTimeout = 10000;
        readTimeout = 15000;
        maxRetryTimes = 5;
    }

    @Override
    public final void addDownloadedBytes(long bytes) {
        downloadedBytes += bytes;
        // The window opens on the first bytes after construction or after shouldRetry resets it,
        // so time spent before any data arrives is not counted.
        if (startTime == 0) {
            startTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public final int getConnTimeout() {
        return connTimeout;
    }

    @Override
    public final int getReadTimeout() {
        return readTimeout;
    }

    @Override
    public final int getRetryCount() {
        return retryCount.get();
    }

    @Override
    public final boolean shouldRetry() {
        long cur = SystemClock.elapsedRealtime();

        // With no bytes recorded since the last reset, or no time elapsed, the settings stay as
        // they were and only the limit check below runs.
        if (startTime > 0 && cur - startTime > 0) {
            long usedTime = cur - startTime;
            // Bytes per second. For example, 1 MiB over 4000 ms gives 262144, which falls in the
            // MEDIUM band (150 KiB up to 550 KiB).
            long speed = (long) (downloadedBytes / (float) usedTime * 1000);

            Level level;
            int curMaxRetryTimes;
            int curConnTimeout;
            int curReadTimeout;

            if (speed < 150L * 1024L) {
                level = Level.LOW;

                curConnTimeout = (int) (connectTime * 2f);
                curReadTimeout = 30 * 1000;
                curMaxRetryTimes = 10;
            } else if (speed < 550L * 1024L) {
                level = Level.MEDIUM;

                curConnTimeout = (int) (connectTime * 1.5f);
                curReadTimeout = 20 * 1000;
                curMaxRetryTimes = 10;
            } else if (speed < 2L * 1024L * 1024L) {
                level = Level.HIGH;

                curConnTimeout = (int) (connectTime * 1.2f);
                curReadTimeout = 20 * 1000;
                curMaxRetryTimes = 5;
            } else {
                level = Level.EXCELLENT;

                curConnTimeout = (int) connectTime;
                curReadTimeout = 15 * 1000;
                curMaxRetryTimes = 5;
            }

            // The limit only ever rises: once a slow evaluation lifts it to 10, a later fast one
            // cannot bring it back to 5.
            maxRetryTimes = Math.max(maxRetryTimes, curMaxRetryTimes);
            // Clamped to 10 to 30 seconds. A connect time of 0 yields 10000, and 25000 ms in the
            // LOW band doubles to 50000 and is cut to 30000.
            connTimeout = Math.min(Math.max(10 * 1000, curConnTimeout), 30 * 1000);
            readTimeout = curReadTimeout;

            Logger.debug("TKD_DOWN::Configurator",
                    "[UPDATE_CONFIGURATOR] usedTime=[" + usedTime + "]"
                            + ",speed=[" + speed + "]"
                            + ",conn_time=[" + connectTime + "]"
                            + ",downloading_bytes=[" + downloadedBytes + "]"
                            + ",level=[" + level + "]"
                            + ",maxRetryTimes=[" + maxRetryTimes + "]"
                            + ",readTimeout=[" + readTimeout + "]"
                            + ",connTimeout=[" + connTimeout + "]"
            );

            downloadedBytes = 0L;
            startTime = 0L;
            connectTime = 0;
        } else {
            Logger.debug("TKD_DOWN::Configurator", "[IGNORE_START_EVALUATE]");
        }

        return retryCount.get() < maxRetryTimes;
    }

    @Override
    public final int nextRetryInterval() {
        int curCount = retryCount.incrementAndGet();
        // From the ninth retry on, the interval stays at 2000 ms.
        if (curCount >= retryIntervals.length) {
            return 2000;
        }
        return retryIntervals[curCount];
    }

    @Override
    public final void setConnectTime(long timeCost) {
        connectTime = timeCost;
    }
}
