/*
 * Stages a pre-download job moves through, from creation to FOLLOW_END.
 */
package com.belmeno.mgpa.bgdownload;

@Keep
public enum PreDownloadJobStatus {
    JOB_CREATE, INFO_FETCH_START, INFO_FETCH_END, DOWNLOAD_START, DOWNLOAD_PAUSE, FOLLOW_END
}
