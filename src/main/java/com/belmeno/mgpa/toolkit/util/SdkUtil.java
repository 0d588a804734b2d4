package com.belmeno.mgpa.toolkit.util;

import android.net.Uri;

/**
 * SDK-wide values that other MGPA parts read, some of them by reflection (getDomain is called by
 * name from bgdownload's DomainProvider, so keep its name).
 */
public class SdkUtil {

    /**
     * The MGPA server's host[:port], taken from the report URL that Reporter.init was given, and
     * kept in the preference "domain" for later runs. Empty when the report part has no URL.
     */
    public static String getDomain() {
        Object url = RefInvokeUtil.invokeStaticMethod(
                "com.belmeno.mgpa.report.impl.mgpa.MGPAReporter", "getReportUrl");
        String domain = url instanceof String ? Uri.parse((String) url).getAuthority() : null;
        if (StringUtil.isEmpty(domain)) {
            return "";
        }
        SharedPrefUtil.put("domain", domain);
        return domain;
    }

    /** The pre-download folder, as the pre-download part's PreDownloadUtil names it. */
    public static String getPreDownloadDir() {
        Object dir = RefInvokeUtil.invokeStaticMethod(
                "com.belmeno.mgpa.bgdownload.util.PreDownloadUtil", "getPreDownloadDir");
        return dir instanceof String ? (String) dir : "";
    }
}
