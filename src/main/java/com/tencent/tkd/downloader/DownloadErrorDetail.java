/*
 * Carries a download failure as an integer code plus a free-text message, and renders both for
 * logs. A static table, filled once when the class loads, names the library's negative codes, and
 * toString looks the code up through errToString. Equality and hashing use the code alone, so
 * details with one code but different messages collapse together in sets or maps.
 */
package com.tencent.tkd.downloader;

import android.util.SparseArray;

/**
 * 下载错误信息
 */
@NotProguard
public class DownloadErrorDetail {

    /**
     * Keyed by the library's negative error codes and written only in the static block below, so
     * after class loading it is only read.
     */
    private static final SparseArray<String> sErrCodeMsgMap = new SparseArray<>();

    static {
        sErrCodeMsgMap.put(-100300, "ERR_UNKNOWN_HOST");
        sErrCodeMsgMap.put(-100100, "ERR_TIMEOUT");
        sErrCodeMsgMap.put(-120000, "ERR_SSL_EXCEPTION");
        sErrCodeMsgMap.put(-100400, "ERR_SERVER_REFUSE");
        sErrCodeMsgMap.put(-100200, "ERR_NON_HTTP_REQUEST");
        sErrCodeMsgMap.put(-100001, "ERR_OFFSET_ERR");
        sErrCodeMsgMap.put(-300010, "ERR_NO_SPACE");
        sErrCodeMsgMap.put(-300011, "ERR_NO_FILE");
        sErrCodeMsgMap.put(-300012, "ERR_READ_ONLY_SYS");
        sErrCodeMsgMap.put(-300013, "ERR_DEVICE_BUSY");
        sErrCodeMsgMap.put(-300014, "ERR_ACCESS_DENY");
        sErrCodeMsgMap.put(-100500, "ERR_CONN_RST");
        sErrCodeMsgMap.put(-100002, "ERR_NO_STATUS_RET");
        sErrCodeMsgMap.put(-100700, "ERR_TOO_MANY_REDIRECTED");
        sErrCodeMsgMap.put(-100003, "ERR_NO_RSP");
        sErrCodeMsgMap.put(-100004, "ERR_TOO_MANY_RETRY");
        sErrCodeMsgMap.put(-100005, "ERR_NOT_SUPPORT_RANGE");
        sErrCodeMsgMap.put(-300000, "ERR_CREATE_FILE");
        sErrCodeMsgMap.put(-300001, "ERR_RENAME_FILE");
        sErrCodeMsgMap.put(-300002, "ERR_FILE_CHANNEL_CLOSE");
        sErrCodeMsgMap.put(-110000, "ERR_FILE_NOT_FOUND");
        sErrCodeMsgMap.put(-300003, "ERR_WRITE_POSITION_ERR");
        sErrCodeMsgMap.put(-300004, "ERR_CHANNEL_READ_ONLY");
        sErrCodeMsgMap.put(-300005, "ERR_CHANNEL_IS_CLOSED");
        sErrCodeMsgMap.put(-300006, "ERR_WRITE_OTHER_ERR");
        sErrCodeMsgMap.put(-300007, "ERR_WRITE_FLUSH_ERR");
        sErrCodeMsgMap.put(-300008, "ERR_WRITE_CLOSE_ERR");
        sErrCodeMsgMap.put(-300009, "ERR_OPEN_TEMP_FILE");
        sErrCodeMsgMap.put(-400001, "ERR_RUNNER_ERR");
    }

    /**
     * An HTTP status (0 to 999) is reported as "HTTP_ERR"; the library's own (negative) codes are
     * looked up.
     */
    private static String errToString(int errCode) {
        if (errCode >= 0 && errCode < 1000) {
            return "HTTP_ERR";
        }

        // Any code missing from the table, such as -5 or 1000, gets the default name ERR_UNKNOWN
        // rather than null.
        return sErrCodeMsgMap.get(errCode, "ERR_UNKNOWN");
    }

    /**
     * 错误码
     */
    public final int errCode;

    /**
     * 错误消息
     */
    public final String errMsg;

    public DownloadErrorDetail(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     * Two details are equal, and hash alike, when their codes match, whatever their messages say.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || DownloadErrorDetail.class != o.getClass()) return false;
        DownloadErrorDetail error = (DownloadErrorDetail) o;
        return errCode == error.errCode;
    }

    @Override
    public int hashCode() {
        // The code itself is the hash, which keeps hashCode consistent with equals, since equals
        // also looks only at errCode.
        return errCode;
    }

    @Override
    public String toString() {
        // For example, code 404 with message "gone" prints errCode=[404], err=[HTTP_ERR],
        // detail=[gone].
        return "errCode=[" + errCode + "]" + ", err=[" + errToString(errCode) + "]" + ", detail=[" + errMsg + "]";
    }
}
