/*
 * Lifecycle state of a download task. intToStatus decodes a stored integer by ordinal, so 0 gives
 * NONE and 9 gives RESTART, while -1 or 10 fall back to NONE.
 */
package com.tencent.tkd.downloader;

public enum DownloadStatus {

    // 枚举的顺序不能改！！！
    /**
     * 无效
     */
    NONE,
    /**
     * 创建
     */
    CREATE,
    /**
     * 等待
     */
    WAITING,
    /**
     * 开始
     */
    START,
    /**
     * 下载中
     */
    PROGRESS,
    /**
     * 暂停
     */
    PAUSE,
    /**
     * 完成
     */
    COMPLETE,
    /**
     * 删除
     */
    DELETE,
    /**
     * 失败
     */
    FAILED,

    RESTART;

    public static DownloadStatus intToStatus(int status) {
        if (status >= 0 && status < values().length) {
            return values()[status];
        } else {
            return NONE;
        }
    }
}
