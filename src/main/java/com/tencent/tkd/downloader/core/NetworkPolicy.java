/*
 * Network policy decoded from a stored integer by ordinal; out-of-range values fall back to WIFI,
 * not ALL_NETWORK.
 */
package com.tencent.tkd.downloader.core;

public enum NetworkPolicy {
    WIFI,
    ONLY_WIFI,
    ALL_NETWORK;

    public static NetworkPolicy intToNetworkPolicy(int policy) {
        if (policy >= 0 && policy < values().length) {
            return values()[policy];
        } else {
            return WIFI;
        }
    }
}
