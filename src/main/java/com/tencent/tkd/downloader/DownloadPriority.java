/*
 * Download priority carrying an id, returned by getValue, and a separate index equal to its
 * ordinal. intToPriority selects by ordinal, which matches index rather than id: 2 gives HIGH even
 * though HIGH's id is -1.
 */
package com.tencent.tkd.downloader;

public enum DownloadPriority {
    NORMAL(0, 0),
    LOW(1, 1),
    HIGH(-1, 2);

    private final int id;
    private final int index;

    DownloadPriority(int id, int index) {
        this.id = id;
        this.index = index;
    }

    public static DownloadPriority intToPriority(int priority) {
        if (priority >= 0 && priority < values().length) {
            return values()[priority];
        } else {
            return NORMAL;
        }
    }

    public final int getValue() {
        return id;
    }

    public final int getIndex() {
        return index;
    }
}
