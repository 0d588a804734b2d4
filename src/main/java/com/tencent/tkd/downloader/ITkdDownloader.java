package com.tencent.tkd.downloader;

import java.util.List;

/**
 * The downloader. Start, pause and delete return at once; their work runs on the downloader's
 * scheduler thread, and listeners are told of the outcome.
 */
@NotProguard
public interface ITkdDownloader {
    void addDownloadListener(DownloadListener listener);

    void removeDownloadListener(DownloadListener listener);

    void deleteDownload(String url);

    void pauseDownload(String url);

    /**
     * Returns 0, or -10026 for null info, -10024 for an empty url, -10025 for a url that is not
     * http(s), -10027 with no network.
     */
    int startDownload(DownloadInfo info);

    int startDownload(String url);

    List<DownloadTaskInfo> getAllDownloadList();

    DownloadTaskInfo getDownload(String url);

    String getSdkVersion();
}
