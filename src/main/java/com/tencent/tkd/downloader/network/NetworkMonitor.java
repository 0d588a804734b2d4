/*
 * Reads the active network from ConnectivityManager on each call and reduces it to one of three
 * NetworkType values.
 */
package com.tencent.tkd.downloader.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The phone's current connection, as ConnectivityManager tells it.
 */
public final class NetworkMonitor {
    private final ConnectivityManager connectivity;

    public NetworkMonitor(Context context) {
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public NetworkType getNetworkType() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // No active network and one not yet connected both give NO_NETWORK.
        if (info == null || !info.isConnected()) {
            return NetworkType.NO_NETWORK;
        }
        // Any connected type other than Wi-Fi counts as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI : NetworkType.MOBILE;
    }
}
