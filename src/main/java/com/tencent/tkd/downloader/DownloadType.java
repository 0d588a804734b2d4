/*
 * Kind of download, decoded from a stored integer by ordinal; out-of-range values such as 3 become
 * NORMAL.
 */
package com.tencent.tkd.downloader;

public enum DownloadType {
    // 枚举的顺序不能改！！！
    NORMAL,
    VIDEO,
    APK;

    public static DownloadType intToDownloadType(int type) {
        if (type >= 0 && type < values().length) {
            return values()[type];
        } else {
            return NORMAL;
        }
    }
}
