/*
 * Carries one parsed local-task request in public fields, and generateJsonStr turns it back into a
 * JSON string of the same shape.
 */
package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One localTaskApi request: {"cmd":..,"type":..,"name":..,"param":{key: string or [strings]}}.
 * String values land in param, arrays in paramArrayList.
 */
public class LocalTaskParam {
    public String cmd = "";
    public String type = "";
    public String name = "";
    public HashMap<String, String> param = new HashMap<>();
    public HashMap<String, ArrayList<String>> paramArrayList = new HashMap<>();

    /**
     * Throws JSONException rather than returning null; with both maps empty the output holds
     * "param":{}.
     */
    public static String generateJsonStr(LocalTaskParam localTaskParam) throws JSONException {
        JSONObject param = new JSONObject();
        for (Map.Entry<String, String> entry : localTaskParam.param.entrySet()) {
            param.put(entry.getKey(), entry.getValue());
        }
        // Arrays go in after the plain strings, and put replaces an existing key, so a key present
        // in both maps ends up as the array.
        for (Map.Entry<String, ArrayList<String>> entry : localTaskParam.paramArrayList.entrySet()) {
            param.put(entry.getKey(), new JSONArray(entry.getValue()));
        }
        JSONObject obj = new JSONObject();
        obj.put("cmd", localTaskParam.cmd);
        obj.put("type", localTaskParam.type);
        obj.put("name", localTaskParam.name);
        obj.put("param", param);
        return obj.toString();
    }
}
