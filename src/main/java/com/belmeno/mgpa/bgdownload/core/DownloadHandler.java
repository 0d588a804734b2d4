package com.belmeno.mgpa.bgdownload.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler of the download thread; remove cancels a posted runnable.
 */
public class DownloadHandler extends Handler {
    public DownloadHandler(Looper looper) {
        super(looper);
    }

    public void remove(Runnable runnable) {
        removeCallbacks(runnable);
    }
}
