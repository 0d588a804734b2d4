package com.tencent.tkd.downloader.core;

import android.os.SystemClock;

import com.tencent.tkd.downloader.DetectResult;
import com.tencent.tkd.downloader.DownloadErrorDetail;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.PauseReason;
import com.tencent.tkd.downloader.io.ChannelWriter;
import com.tencent.tkd.downloader.segment.Segment;
import com.tencent.tkd.downloader.utils.Logger;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one task's file over HTTP on its own thread, into filePath + ".tmp", renamed when
 * complete. When the task's DetectResult says that the server supports resume, it asks with
 * Range for the bytes after those it has; otherwise it starts from the first byte. A failed
 * connection or read is tried again as DownloadConnConfigurator allows.
 */
final class DownloadRunner extends Thread {
    private static final String TAG = "TKD_DOWN::Runner";

    private final DownloadTask task;
    private final DefaultTaskScheduler scheduler;
    private volatile PauseReason cancelReason;
    private volatile HttpURLConnection connection;
    /** Set before the last status is reported, so whoever sees that status can run the task again. */
    volatile boolean ended;
    /** A failure that no retry mends. */
    private DownloadErrorDetail error;

    DownloadRunner(DownloadTask task, DefaultTaskScheduler scheduler) {
        super("TKD_DOWN::Runner-" + task.id);
        setDaemon(true);
        this.task = task;
        this.scheduler = scheduler;
    }

    /**
     * Stops the transfer and waits for this runner to end. Unless the reason is REMOVE or the file
     * is already whole, the task ends paused for that reason.
     */
    void cancel(PauseReason reason) {
        cancelReason = reason;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        task.error = null;
        task.pauseReason = PauseReason.NONE;
        scheduler.report(task, DownloadStatus.START);
        ConnConfigurator configurator = new DownloadConnConfigurator();
        boolean complete = false;
        while (!complete && error == null && cancelReason == null) {
            try {
                complete = fetch(configurator);
            } catch (IOException e) {
                Logger.warn(TAG, "FETCH ERR task = [" + task + "], e = [" + e + "]");
                if (cancelReason != null) {
                    break;
                }
                if (configurator.shouldRetry()) {
                    SystemClock.sleep(configurator.nextRetryInterval());
                } else {
                    error = new DownloadErrorDetail(-100004, e.toString());
                }
            } catch (RuntimeException e) {
                error = new DownloadErrorDetail(-400001, e.toString());
            }
        }

        ended = true;
        if (complete) {
            task.totalBytes = task.downloadedBytes;
            scheduler.report(task, DownloadStatus.COMPLETE);
        } else if (error != null) {
            task.error = error;
            scheduler.report(task, DownloadStatus.FAILED);
        } else if (cancelReason != PauseReason.REMOVE) {
            task.pauseReason = cancelReason;
            scheduler.report(task, DownloadStatus.PAUSE);
        }
    }

    /**
     * One request. Returns true when the file is complete, false when cancelled or failed for good
     * (error set).
     */
    private boolean fetch(ConnConfigurator configurator) throws IOException {
        File temp = task.tempFile();
        if (temp.exists() && task.downloadedBytes == task.totalBytes) {
            return finish(temp);
        }
        long offset = task.detectResult == DetectResult.SUPPORT_RESUME && temp.exists() ? task.downloadedBytes : 0;
        HttpURLConnection conn = (HttpURLConnection) new URL(task.url).openConnection();
        connection = conn;
        try {
            if (cancelReason != null) {
                return false;
            }
            conn.setConnectTimeout(configurator.getConnTimeout());
            conn.setReadTimeout(configurator.getReadTimeout());
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            long begin = SystemClock.elapsedRealtime();
            int code = conn.getResponseCode();
            configurator.setConnectTime(SystemClock.elapsedRealtime() - begin);

            if (code == HttpURLConnection.HTTP_PARTIAL) {
                task.detectResult = DetectResult.SUPPORT_RESUME;
            } else if (code == HttpURLConnection.HTTP_OK) {
                offset = 0;
                task.detectResult = "bytes".equals(conn.getHeaderField("Accept-Ranges"))
                        ? DetectResult.SUPPORT_RESUME : DetectResult.NON_SUPPORT_RESUME;
            } else {
                error = new DownloadErrorDetail(code, conn.getResponseMessage());
                return false;
            }
            long length = conn.getContentLengthLong();
            task.totalBytes = length < 0 ? -1 : offset + length;
            task.downloadedBytes = offset;
            Segment segment = new Segment(task.id, 0, offset, length < 0 ? Long.MAX_VALUE - 1 : offset + length - 1);

            ChannelWriter writer;
            try {
                temp.getParentFile().mkdirs();
                writer = new ChannelWriter(temp, offset == 0);
            } catch (IOException e) {
                error = new DownloadErrorDetail(-300009, e.toString());
                return false;
            }
            try (InputStream in = conn.getInputStream()) {
                int size;
                while (cancelReason == null && (size = writer.write(in, segment)) > 0) {
                    configurator.addDownloadedBytes(size);
                    task.downloadedBytes = segment.start;
                    scheduler.report(task, DownloadStatus.PROGRESS);
                }
            } finally {
                writer.close();
            }
            if (cancelReason != null && task.downloadedBytes != task.totalBytes) {
                return false;
            }
            if (task.totalBytes >= 0 && task.downloadedBytes < task.totalBytes) {
                throw new EOFException("stream ended at " + task.downloadedBytes + " of " + task.totalBytes);
            }
            return finish(temp);
        } finally {
            conn.disconnect();
            connection = null;
        }
    }

    /** Renames the whole temp file to the task's file. */
    private boolean finish(File temp) {
        if (!temp.renameTo(new File(task.filePath))) {
            error = new DownloadErrorDetail(-300001, temp.getPath());
            return false;
        }
        return true;
    }
}
