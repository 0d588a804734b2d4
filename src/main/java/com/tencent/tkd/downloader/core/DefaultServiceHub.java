/*
 * Creates the services a downloader shares: a NetworkMonitor bound to the application context and
 * one ListenerManager. Both are built once in the constructor, and the getters return those same
 * objects.
 */
package com.tencent.tkd.downloader.core;

import android.content.Context;

import com.tencent.tkd.downloader.TkdDownloaderConfig;
import com.tencent.tkd.downloader.network.NetworkMonitor;
import com.tencent.tkd.downloader.service.ListenerManager;
import com.tencent.tkd.downloader.service.ServiceHub;

final class DefaultServiceHub implements ServiceHub {
    private final NetworkMonitor networkMonitor;
    private final ListenerManager listenerManager = new ListenerManager();

    DefaultServiceHub(Context context, TkdDownloaderConfig config) {
        // getApplicationContext keeps the monitor from holding an Activity passed in as the
        // context.
        networkMonitor = new NetworkMonitor(context.getApplicationContext());
    }

    @Override
    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    @Override
    public ListenerManager getListenerManager() {
        return listenerManager;
    }
}
