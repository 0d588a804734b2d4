/*
 * Sends GET, JSON POST, form POST and file PUT requests over HttpURLConnection, with connect and
 * read timeouts set per instance. The String-bodied calls all go through request, which returns a
 * two-key map seeded with a null respData and httpCode "-1". It fills in the status and, for 2xx,
 * the UTF-8 body; get, post and postForm keep only respData. putFile streams a file instead and
 * returns the bare status. Each path disconnects its connection in finally and logs failures under
 * TGPA instead of throwing.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** Small HTTP(S) client; the String calls give null on any failure or a status other than 2xx. */
public class HttpUtil {
    /**
     * Both timeouts are in milliseconds and are read by open as each connection is made, so a
     * setter call affects only later requests.
     */
    private int mConnectTimeout = 5000;
    private int mReadTimeout = 5000;

    public void setmConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    public void setmReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    public String get(String url) {
        // A null body means nothing is written, so a GET sends no Content-Type.
        return request(url, "GET", null, null).get("respData");
    }

    public String post(String url, String body) {
        return postWithCode(url, body).get("respData");
    }

    public String postForm(String url, String form) {
        return request(url, "POST", "application/x-www-form-urlencoded", form).get("respData");
    }

    /** respData is the body (null on failure), httpCode the status ("-1" without an answer). */
    public HashMap<String, String> postWithCode(String url, String body) {
        // Both keys are always present in the returned map; a POST with a null body comes back
        // unsent with httpCode "-1".
        return request(url, "POST", "application/json", body);
    }

    /** PUTs the file with the given Authorization; returns the HTTP status, 0 without an answer. */
    public int putFile(String url, String authorization, String filePath) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, "PUT");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", authorization);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // The file goes out in 8 KB chunks rather than being loaded whole, and both streams
            // are closed before getResponseCode completes the exchange.
            try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(filePath)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // Any status is returned as it is, including 4xx and 5xx; 0 appears only after an
            // exception.
            return conn.getResponseCode();
        } catch (IOException | RuntimeException e) {
            LogUtil.e("TGPA", "put file failed:" + e);
            return 0;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection open(String url, String method) throws IOException {
        // The cast assumes an http or https URL; any other scheme gives a ClassCastException,
        // which the callers' RuntimeException catches turn into a failed result.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(mConnectTimeout);
        conn.setReadTimeout(mReadTimeout);
        conn.setRequestMethod(method);
        conn.setUseCaches(false);
        return conn;
    }

    private HashMap<String, String> request(String url, String method, String contentType, String body) {
        HashMap<String, String> res = new HashMap<>();
        res.put("respData", null);
        // These defaults are what the caller sees after an early return or an exception, so "-1"
        // marks that no response arrived.
        res.put("httpCode", "-1");
        HttpURLConnection conn = null;
        try {
            // A POST without a body is refused before any connection is opened.
            if ("POST".equals(method) && body == null) {
                return res;
            }
            conn = open(url, method);
            if (body != null) {
                conn.setDoOutput(true);
                // The charset is appended to the given type, for example "application/json;
                // charset=utf-8".
                conn.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            res.put("httpCode", String.valueOf(code));
            // Only a 2xx status reads the body. For other codes respData stays null while httpCode
            // still carries the status, for example "404".
            if (code >= 200 && code < 300) {
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        data.write(buffer, 0, n);
                    }
                    res.put("respData", data.toString("UTF-8"));
                }
            }
        } catch (IOException | RuntimeException e) {
            // The log line holds the method, the full URL and the exception.
            LogUtil.e("TGPA", String.format("%s %s failed:%s", method, url, e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return res;
    }
}
