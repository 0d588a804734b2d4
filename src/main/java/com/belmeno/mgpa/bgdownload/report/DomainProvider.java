/*
 * Calls a static SdkUtil.getDomain through reflection and returns an empty string unless the
 * result is a String.
 */
package com.belmeno.mgpa.bgdownload.report;

import com.belmeno.mgpa.toolkit.util.RefInvokeUtil;

public class DomainProvider {


    /**
     * 通过反射调用SdkUtil获取域名
     */
    public static String getDomain() {
        String domain = "";
        Object object = RefInvokeUtil.invokeStaticMethod("com.belmeno.mgpa.toolkit.util.SdkUtil",
                "getDomain");

        if (object instanceof String) {
            domain = (String) object;
        }

        return domain;
    }
}
