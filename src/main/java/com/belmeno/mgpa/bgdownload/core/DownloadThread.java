package com.belmeno.mgpa.bgdownload.core;

import android.os.HandlerThread;

/**
 * The single worker thread that runs every download step in the order posted.
 */
public class DownloadThread extends HandlerThread {
    private static DownloadHandler sHandler;

    private DownloadThread() {
        super("MGPA-DownloadThread");
    }

    public static synchronized DownloadHandler getHandler() {
        if (sHandler == null) {
            DownloadThread thread = new DownloadThread();
            thread.start();
            sHandler = new DownloadHandler(thread.getLooper());
        }
        return sHandler;
    }
}
