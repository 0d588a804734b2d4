/*
 * Reason a download was paused. intToPauseReason decodes by ordinal, so 3 gives MANUAL, while 7 or
 * -1 give NONE.
 */
package com.tencent.tkd.downloader;

public enum  PauseReason {
    NONE,
    NO_NETWORK,
    MOBILE_CONFIRM,
    MANUAL,
    REMOVE,
    RESTART,
    AUTO_PAUSE;

    public static PauseReason intToPauseReason(int reason) {
        if (reason >= 0 && reason < values().length) {
            return values()[reason];
        } else {
            return NONE;
        }
    }
}
