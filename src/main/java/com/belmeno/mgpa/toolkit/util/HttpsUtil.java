/*
 * Sends one blocking HTTP POST through HttpURLConnection and reads the whole answer into a string;
 * each call opens and closes its own connection.
 */
package com.belmeno.mgpa.toolkit.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpsUtil {

    public static final int TIMEOUT_MS = 10000;

    /**
     * POSTs body (UTF-8) with the given headers and returns the answer's body.
     *
     * @throws IOException on a network error or an HTTP status other than 2xx
     */
    public static String post(String url, String body, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = null;
        try {
            conn.setRequestMethod("POST");
            // With both timeouts at 10 s, a call may wait 10 s to connect plus up to 10 s for each
            // stalled read.
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = conn.getOutputStream();
            try {
                // A null body sends zero bytes; the stream is closed before the status is read.
                out.write(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
            } finally {
                CloserUtil.close(out);
            }
            int code = conn.getResponseCode();
            // Any status outside 200 to 299, e.g. 404, becomes an IOException with the code and
            // URL, and the error body is not read.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            in = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // Copies up to 4096 bytes per read until read reports the end of the stream with -1.
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, so the stream and connection are released
            // either way; in is still null if the status check threw.
            CloserUtil.close(in);
            conn.disconnect();
        }
    }
}
