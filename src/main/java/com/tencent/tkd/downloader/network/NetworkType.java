/*
 * The three connection states that NetworkMonitor can report.
 */
package com.tencent.tkd.downloader.network;

public enum NetworkType {
    NO_NETWORK,
    WIFI,
    MOBILE
}
