package com.belmeno.mgpa.bgdownload;

import com.belmeno.mgpa.bgdownload.core.PreDownloadJobInfo;

/**
 * Told each job status the download core announces.
 */
public interface IPreDownloadJobListener {
    void onJobStatus(PreDownloadJobStatus status, PreDownloadJobInfo jobInfo);
}
