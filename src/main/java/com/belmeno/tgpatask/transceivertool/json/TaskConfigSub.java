/*
 * Converts one task between JSON and public fields; parseJson reads it in and toJson writes it
 * back in the same shape.
 */
package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/** One server task: {"taskID":7,"name":"ping","msg":{...}}. */
public class TaskConfigSub {
    public long taskID;
    public String name = "";
    public HashMap<String, String> msg = new HashMap<>();

    public static TaskConfigSub parseJson(JSONObject obj) throws JSONException {
        TaskConfigSub sub = new TaskConfigSub();
        // taskID and name are required and throw JSONException when absent; msg may be missing,
        // which leaves the map empty.
        sub.taskID = obj.getLong("taskID");
        sub.name = obj.getString("name");
        JSONObject msg = obj.optJSONObject("msg");
        if (msg != null) {
            Iterator<String> keys = msg.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                sub.msg.put(key, msg.getString(key));
            }
        }
        return sub;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("taskID", taskID);
        obj.put("name", name);
        // msg is written from the String map, so every value goes out as a JSON string.
        obj.put("msg", new JSONObject(msg));
        return obj;
    }
}
