/*
 * Interface through which callers drive the pre-download: set it up with a config, query, start,
 * update, stop and clean jobs, and receive job statuses through listeners and an event callback.
 */
package com.belmeno.mgpa.bgdownload;

import com.belmeno.mgpa.bgdownload.core.PreDownloadJobInfo;

/**
 * 预下载对外接口
 */
public interface IBgPreDownloader {
    PreDownloadJobInfo getTasks();

    boolean init(PreDownloadConfig config);

    String queryTask(boolean isIgnoreInit);

    void start();

    void updateTask();

    void stop();

    void destroy();

    void registerDownloadStatusListener(IPreDownloadJobListener listener);

    void unregisterDownloadStatusListener(IPreDownloadJobListener listener);

    void setBgPreDownloadCallback(IBgPreDownloadCallback callback);

    void cleanPreDownloadFile(String[] removeJobs);
}
