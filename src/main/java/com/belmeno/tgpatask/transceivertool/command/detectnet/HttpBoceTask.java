/*
 * Times one HTTP request to the given URL: the time until the status line, the total time to read
 * the body, and the body's byte count. Any response code counts as done, including 4xx and 5xx;
 * only an exception, such as a timeout, marks the task failed.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

/** Server task "httpboce": msg {url, timeout ms}; times the first byte and the whole GET. */
public class HttpBoceTask extends TNetCommandTask {

    public HttpBoceTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
        super(name, taskID, type, msg, taskScene);
    }

    @Override
    public boolean checkParamValid() {
        String url = data.get("url");
        return url != null && (url.startsWith("http://") || url.startsWith("https://"))
                && PingTask.intParam(data, "timeout", 5000, 1, 30000) > 0;
    }

    @Override
    public void executeTask() {
        long start = System.currentTimeMillis();
        int timeout = PingTask.intParam(data, "timeout", 5000, 1, 30000);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(data.get("url")).openConnection();
            // Both limits use the same value. The read timeout applies to each blocking read, not
            // to the whole download.
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            // getResponseCode sends the request and blocks until the status line arrives, so
            // firstByte also includes DNS, connect and TLS time.
            int code = conn.getResponseCode();
            long firstByte = System.currentTimeMillis() - start;
            long size = 0;
            // For codes of 400 and above the body is on the error stream, which can be null when
            // there is no body; the null check covers that case.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                int n;
                // Counts bytes until read returns -1 at the end of the body; the content itself is
                // discarded.
                while ((n = in.read(buffer)) > 0) {
                    size += n;
                }
                in.close();
            }
            result.put("http_code", String.valueOf(code));
            result.put("first_byte_time", String.valueOf(firstByte));
            result.put("download_size", String.valueOf(size));
            result.put("download_time", String.valueOf(System.currentTimeMillis() - start));
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        } catch (Exception e) {
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d httpboce failed:%s", taskID, e));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        result.put("event_code", String.valueOf(errorCode));
        result.put("event_total_time", String.valueOf(System.currentTimeMillis() - start));
    }
}
