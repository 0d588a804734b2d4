/*
 * Parses a task-list answer into public fields: the code, the reported address and one
 * TaskConfigSub per array element.
 */
package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The probe_server answer: {"code":0,"ip":"client ip","task":[TaskConfigSub...]}. */
public class TaskConfig {
    public int code = -1;
    public String ip = "";
    public List<TaskConfigSub> task = new ArrayList<>();

    public void parseJson(JSONObject obj) throws JSONException {
        code = obj.getInt("code");
        ip = obj.optString("ip", "");
        // code and ip are already set before this loop, so a bad element throws with them updated
        // while task still holds the previous list.
        List<TaskConfigSub> list = new ArrayList<>();
        JSONArray array = obj.optJSONArray("task");
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(TaskConfigSub.parseJson(array.getJSONObject(i)));
        }
        task = list;
    }
}
