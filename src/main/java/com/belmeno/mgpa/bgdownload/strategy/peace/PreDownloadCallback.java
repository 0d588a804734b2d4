package com.belmeno.mgpa.bgdownload.strategy.peace;

/**
 * Local mirror of the loader's callback interface. The loader calls it by method name through
 * Reflect.as, so the names and parameters must stay the same as the loader's.
 */
public interface PreDownloadCallback {
    void onDownloadError(int errorCode);

    void onDownloadInit(String[] filenames, long[] fileSizes, int initErrorCode);

    void onDownloadProgress(String fileName, long nowSize, long totalSize);

    void onDownloadReturn(String fileName, int errorCode);

    void onDownloadSuccess();
}
