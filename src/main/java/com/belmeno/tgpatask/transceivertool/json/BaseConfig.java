/*
 * Stores host-related settings read from a JSON string. parseJson fills seven fields, and the
 * getters return them as they stand, except getV6Host, which falls back to host.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host settings the game hands in (init puts {"host":baseDomain}); keys that a config leaves
 * out keep their current value.
 */
public class BaseConfig {
    /**
     * Each field starts empty, so a getter called before any parse returns an empty string, or
     * false for the switch.
     */
    private String host = "";
    private String v6Host = "";
    private boolean ldnsSwitch = false;
    private String ldnsDomain = "";
    private String tdmPackage = "";
    private String cosDefaultDomain = "";
    private String qcloudAppid = "";

    /**
     * Every assignment comes after the string is parsed, and the opt readers do not throw, so a
     * null or malformed string returns false with no field changed.
     */
    public boolean parseJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            host = obj.optString("host", host);
            v6Host = obj.optString("v6Host", v6Host);
            ldnsSwitch = obj.optBoolean("ldnsSwitch", ldnsSwitch);
            ldnsDomain = obj.optString("ldnsDomain", ldnsDomain);
            tdmPackage = obj.optString("tdmPackage", tdmPackage);
            cosDefaultDomain = obj.optString("cosDefaultDomain", cosDefaultDomain);
            qcloudAppid = obj.optString("qcloudAppid", qcloudAppid);
            return true;
        } catch (JSONException | NullPointerException e) {
            LogUtil.e("TGPA", "parse base config failed:" + e);
            return false;
        }
    }

    public String getHost() {
        return host;
    }

    /** The IPv6 entry of the same service; the host itself when none is set. */
    public String getV6Host() {
        return v6Host.length() > 0 ? v6Host : host;
    }

    public boolean getLdnsSwitch() {
        return ldnsSwitch;
    }

    public String getLdnsDomain() {
        return ldnsDomain;
    }

    public String getTdmPackage() {
        return tdmPackage;
    }

    public String getCosDefaultDomain() {
        return cosDefaultDomain;
    }

    public String getQcloudAppid() {
        return qcloudAppid;
    }
}
