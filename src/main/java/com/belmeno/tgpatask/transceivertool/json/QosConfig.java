/*
 * Reads six qos settings from a JSON object once, in the constructor, into final fields that the
 * getters return.
 */
package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONObject;

/** The "qos" part of the cloud-control answer. */
public class QosConfig {
    private final String qosType;
    private final String securityTokenUrl;
    private final boolean detect;
    private final int detectFreq;
    private final int detectDuration;
    private final int detectTimeout;

    /**
     * Absent keys fall back to empty strings, false, 0, and 1000 for detectTimeout; the object
     * must not be null, since optString is called on it directly.
     */
    public QosConfig(JSONObject obj) {
        qosType = obj.optString("qosType", "");
        securityTokenUrl = obj.optString("securityTokenUrl", "");
        detect = obj.optBoolean("detect", false);
        detectFreq = obj.optInt("detectFreq", 0);
        detectDuration = obj.optInt("detectDuration", 0);
        detectTimeout = obj.optInt("detectTimeout", 1000);
    }

    public String getQosType() {
        return qosType;
    }

    public String getSecurityTokenUrl() {
        return securityTokenUrl;
    }

    public boolean isDetect() {
        return detect;
    }

    public int getDetectFreq() {
        return detectFreq;
    }

    public int getDetectDuration() {
        return detectDuration;
    }

    public int getDetectTimeout() {
        return detectTimeout;
    }
}
