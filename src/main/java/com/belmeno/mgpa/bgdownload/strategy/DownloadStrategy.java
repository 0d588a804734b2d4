/*
 * Base for download cores. Subclasses implement the loader-specific steps, while this class keeps
 * the job info, the handler they post work to and a listener list. updateTask and startFollow
 * forward to fetch and resume, and getChooseDownloader reports getLibType. Subclasses call
 * notifyJobStatus to pass each status to the registered listeners.
 */
package com.belmeno.mgpa.bgdownload.strategy;

import com.belmeno.mgpa.bgdownload.IPreDownloadJobListener;
import com.belmeno.mgpa.bgdownload.PreDownloadJobStatus;
import com.belmeno.mgpa.bgdownload.core.DownloadHandler;
import com.belmeno.mgpa.bgdownload.core.PreDownloadJobInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A download core: runs the pre-download job with one loader and tells the listeners each job
 * status.
 */
public abstract class DownloadStrategy {
    protected final DownloadHandler handler;
    /**
     * getTasks returns this object itself, not a copy, so holders see later status changes;
     * subclasses may also reassign it.
     */
    protected PreDownloadJobInfo jobInfo = new PreDownloadJobInfo();
    /**
     * Copy-on-write, so notifyJobStatus can iterate while listeners register or unregister from
     * other threads.
     */
    private final CopyOnWriteArrayList<IPreDownloadJobListener> listeners = new CopyOnWriteArrayList<>();

    protected DownloadStrategy(DownloadHandler handler) {
        this.handler = handler;
    }

    public abstract DownloaderLibType getLibType();

    public abstract String queryTask(boolean isIgnoreInit);

    public abstract void start();

    public abstract void stop();

    public abstract void resume();

    /**
     * Fetches the job's file info only, without downloading.
     */
    public abstract void fetch();

    public abstract void destroy();

    public abstract void deletePreDownloadFiles(String[] fileNames);

    public abstract long getDownloadedSize();

    public abstract boolean isAvailable();

    public DownloaderLibType getChooseDownloader() {
        return getLibType();
    }

    public PreDownloadJobInfo getTasks() {
        return jobInfo;
    }

    /**
     * Fetches the job's file info again.
     */
    public void updateTask() {
        fetch();
    }

    /**
     * Goes on with the job from where it stands.
     */
    public void startFollow() {
        resume();
    }

    public void registerDownloadStatusListener(IPreDownloadJobListener listener) {
        // A null listener is ignored, and addIfAbsent keeps the same listener from being added
        // twice.
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void unregisterDownloadStatusListener(IPreDownloadJobListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are called in registration order on the caller's thread; an exception from one
     * propagates and skips those after it.
     */
    protected void notifyJobStatus(PreDownloadJobStatus status, PreDownloadJobInfo info) {
        for (IPreDownloadJobListener listener : listeners) {
            listener.onJobStatus(status, info);
        }
    }
}
