package com.tencent.tkd.downloader.service;

import com.tencent.tkd.downloader.network.NetworkMonitor;

/**
 * The services that the manager and the scheduler share.
 */
public interface ServiceHub {
    NetworkMonitor getNetworkMonitor();

    ListenerManager getListenerManager();
}
