/*
 * Keeps a single lazily started handler thread whose looper runs posted tasks one at a time,
 * delayed ones after their delay.
 */
package com.belmeno.mgpa.report.impl.mgpa;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The one background thread on which MGPAReporter sends its events and retries.
 */
public class ReporterHandlerThread extends HandlerThread {

    private static ReporterHandlerThread sDefault;

    private final Handler mHandler;

    private ReporterHandlerThread() {
        super("MGPA_Reporter");
        // getLooper() gives null on a thread that was never started, so start() has to come first.
        start();
        mHandler = new Handler(getLooper());
    }

    public static synchronized ReporterHandlerThread getDefault() {
        // A thread that has quit is no longer alive and gets replaced; synchronized stops two
        // callers from each creating one.
        if (sDefault == null || !sDefault.isAlive()) {
            sDefault = new ReporterHandlerThread();
        }
        return sDefault;
    }

    public void runInScheduler(Runnable task) {
        mHandler.post(task);
    }

    public void runInSchedulerDelay(Runnable task, long delayMillis) {
        mHandler.postDelayed(task, delayMillis);
    }
}
