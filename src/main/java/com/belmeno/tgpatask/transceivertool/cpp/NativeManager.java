package com.belmeno.tgpatask.transceivertool.cpp;

import com.belmeno.tgpatask.transceivertool.util.LogUtil;

/** The SDK's native probes (libtgpaping): ICMP echo and a TTL route trace. */
public class NativeManager {
    private static final NativeManager INSTANCE = new NativeManager();
    private static boolean loaded;

    static {
        try {
            System.loadLibrary("tgpaping");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            LogUtil.e("TGPA", "load tgpaping failed:" + e);
        }
    }

    public static NativeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sends count ICMP echoes carrying payload, intervalMs apart, each waited for timeoutMs.
     * Returns one "%.3f;" round-trip time in ms per packet ("-1.000;" when lost), "-10;" when no
     * ICMP socket can be opened, null for a bad address or without the library.
     */
    public String ping(String ip, byte[] payload, int count, int intervalMs, int timeoutMs) {
        return loaded ? nativePing(ip, payload, count, intervalMs, timeoutMs) : null;
    }

    /**
     * Sends echoes with TTL 1, 2, ... until the target answers or maxHops; returns one
     * "hop address rtt;" entry per TTL ("hop * -1.000;" without an answer), "-10;" or null as ping.
     */
    public String tracert(String ip, int maxHops, int timeoutMs) {
        return loaded ? nativeTracert(ip, maxHops, timeoutMs) : null;
    }

    private native String nativePing(String ip, byte[] payload, int count, int intervalMs, int timeoutMs);

    private native String nativeTracert(String ip, int maxHops, int timeoutMs);
}
