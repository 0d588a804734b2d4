package com.belmeno.mgpa.bgdownload;

/**
 * Why a job reached FOLLOW_END; NONE while it has not.
 */
@Keep
public enum EndReason {
    NONE, NO_ALLOW, NO_TASKS, DOWNLOAD_ERROR, DOWNLOAD_COMPLETE
}
