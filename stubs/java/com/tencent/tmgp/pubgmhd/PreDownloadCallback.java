// Stand-in for the game's pre-download loader: the callback interface it calls.
package com.tencent.tmgp.pubgmhd;

public interface PreDownloadCallback {
    void onDownloadError(int errorCode);

    void onDownloadInit(String[] filenames, long[] fileSizes, int initErrorCode);

    void onDownloadProgress(String fileName, long nowSize, long totalSize);

    void onDownloadReturn(String fileName, int errorCode);

    void onDownloadSuccess();
}
