/*
 * Builds the JSON body of a task-list request from the scene given at construction and from the
 * ids, versions, network fields and local addresses that TransceiverManager holds when
 * generatePostParam runs.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/** The probe_server request: who asks, from which scene and network. */
public class TaskReq {
    private final String scene;

    public TaskReq(String scene) {
        this.scene = scene;
    }

    public String generatePostParam() {
        TransceiverManager tm = TransceiverManager.getInstance();
        try {
            JSONObject obj = new JSONObject();
            obj.put("openid", tm.openid);
            obj.put("appid", tm.appid);
            obj.put("xid", tm.xid);
            obj.put("version", tm.getVersion());
            obj.put("versionCode", tm.getVersionCode());
            obj.put("scene", scene);
            obj.put("os", "android");
            obj.put("netaccesstype", tm.netaccesstype);
            obj.put("netprottype", tm.netprottype);
            // Null local addresses are sent as empty strings, so both keys are always present.
            obj.put("localDns4", tm.localDns4 == null ? "" : tm.localDns4);
            obj.put("localIp6", tm.localIp6 == null ? "" : tm.localIp6);
            return obj.toString();
        } catch (JSONException e) {
            LogUtil.e("TGPA", "generate task request failed:" + e);
            return null;
        }
    }
}
