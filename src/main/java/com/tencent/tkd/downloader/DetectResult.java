/*
 * Turns a stored ordinal back into a resume-detection result, falling back to NONE for any
 * out-of-range integer.
 */
package com.tencent.tkd.downloader;

public enum DetectResult {
    NONE,
    SUPPORT_RESUME,
    NON_SUPPORT_RESUME;

    public static DetectResult intToDetectResult(int result) {
        if (result >= 0 && result < values().length) {
            return values()[result];
        } else {
            return NONE;
        }
    }
}
