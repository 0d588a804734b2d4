/*
 * Builds the JSON body of a request. The caller's ids, version and network fields are read from
 * TransceiverManager when generatePostParam runs, and the map given at construction is nested
 * under "param".
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/** A request to the ENQ server for the game: the caller's ids and network, and its param. */
public class CustomPipeReq {
    private final HashMap<String, String> param;

    public CustomPipeReq(HashMap<String, String> param) {
        this.param = param;
    }

    public String generatePostParam() {
        TransceiverManager tm = TransceiverManager.getInstance();
        try {
            JSONObject obj = new JSONObject();
            obj.put("openid", tm.openid);
            obj.put("appid", tm.appid);
            obj.put("xid", tm.xid);
            obj.put("version", tm.getVersion());
            obj.put("netaccesstype", tm.netaccesstype);
            obj.put("netprottype", tm.netprottype);
            obj.put("param", new JSONObject(param));
            return obj.toString();
        } catch (JSONException | NullPointerException e) {
            LogUtil.e("TGPA", "generate custom pipe request failed:" + e);
            return null;
        }
    }
}
