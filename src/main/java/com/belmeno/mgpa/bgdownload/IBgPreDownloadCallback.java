package com.belmeno.mgpa.bgdownload;

/**
 * 预下载的回调: receives the events (name and message) that the pre-download sends to its caller.
 */
public interface IBgPreDownloadCallback {
    void onEvent(String name, String message);
}
