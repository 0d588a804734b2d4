/*
 * Keeps a set of download listeners and hands each task snapshot to every one of them.
 */
package com.tencent.tkd.downloader.service;

import com.tencent.tkd.downloader.DownloadListener;
import com.tencent.tkd.downloader.DownloadTaskInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered listeners; notifyChanged calls each on the caller's thread.
 */
public final class ListenerManager {
    private final CopyOnWriteArrayList<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(DownloadListener listener) {
        // A listener added twice is stored once, so it is called once per change.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public void notifyChanged(DownloadTaskInfo info) {
        // Iterates a snapshot of the list, so adding or removing a listener during a call affects
        // only later rounds.
        for (DownloadListener listener : listeners) {
            listener.onDownloadChanged(info);
        }
    }
}
