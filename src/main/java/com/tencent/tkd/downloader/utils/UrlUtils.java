/*
 * Tells whether a url uses the http or the https scheme, through URLUtil.
 */
package com.tencent.tkd.downloader.utils;

import android.webkit.URLUtil;

public final class UrlUtils {
    private UrlUtils() {
    }

    public static boolean isHttpUrl(String url) {
        return URLUtil.isHttpUrl(url);
    }

    public static boolean isHttpsUrl(String url) {
        return URLUtil.isHttpsUrl(url);
    }
}
