/*
 * Keeps the cloud-control switches, a list of function names and an optional QosConfig, all filled
 * by one parseJson call on an answer object. A refused answer leaves the last accepted values in
 * place, so the getters return whatever the latest accepted answer set.
 */
package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud-control switches. Every feature is off until an answer with code 0 has been parsed.
 */
public class ControlConfig {
    private boolean sdkAvailable = false;
    private boolean taskAvailable = false;
    private boolean qosAvailable = false;
    private boolean localMonitorAvailable = false;
    private boolean signalpipeAvailable = false;
    private boolean stationAvailable = false;
    private boolean localTaskShowToastAvailable = false;
    /**
     * Replaced by a fresh list on each accepted parse; the getter returns this list itself, not a
     * copy.
     */
    private List<String> releaseTaskFuncList = new ArrayList<>();
    private QosConfig qosConfig = null;

    public boolean parseJson(JSONObject obj) {
        // A null object, a missing code or any code but 0 returns false before any field is
        // touched.
        if (obj == null || obj.optInt("code", -1) != 0) {
            return false;
        }
        taskAvailable = obj.optBoolean("taskAvailable", false);
        qosAvailable = obj.optBoolean("qosAvailable", false);
        localMonitorAvailable = obj.optBoolean("localMonitorAvailable", false);
        signalpipeAvailable = obj.optBoolean("signalpipeAvailable", false);
        stationAvailable = obj.optBoolean("stationAvailable", false);
        localTaskShowToastAvailable = obj.optBoolean("localTaskShowToast", false);
        List<String> funcs = new ArrayList<>();
        JSONArray array = obj.optJSONArray("releaseTaskFunc");
        // A missing or non-array releaseTaskFunc yields an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            funcs.add(array.optString(i));
        }
        releaseTaskFuncList = funcs;
        JSONObject qos = obj.optJSONObject("qos");
        // A missing qos object clears any earlier QosConfig to null, so callers of getQosConfig
        // must check for null.
        qosConfig = qos == null ? null : new QosConfig(qos);
        // Set last and only here, so it turns true once an answer is accepted, and no later
        // refused answer clears it.
        sdkAvailable = true;
        return true;
    }

    public boolean getSDKAvailable() {
        return sdkAvailable;
    }

    public boolean getTaskAvailable() {
        return taskAvailable;
    }

    public boolean getQosAvailable() {
        return qosAvailable;
    }

    public boolean getLocalMonitorAvailable() {
        return localMonitorAvailable;
    }

    public boolean getSignalpipeAvailable() {
        return signalpipeAvailable;
    }

    public boolean getStationAvailable() {
        return stationAvailable;
    }

    public boolean getLocalTaskShowToastAvailable() {
        return localTaskShowToastAvailable;
    }

    public List<String> getReleaseTaskFuncList() {
        return releaseTaskFuncList;
    }

    public QosConfig getQosConfig() {
        return qosConfig;
    }
}
