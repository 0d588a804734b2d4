/*
 * Parses a JSON request string into a LocalTaskParam, picks a handler by its cmd and returns that
 * handler's code. Parsing and dispatch share one try, so an exception from either becomes
 * ERROR_PARAM_REQ_INVALID. Task commands build a new handler object each time and pass it the
 * request, a fresh uuid and the callback. The two QoS commands go to the QosService singleton with
 * the request alone.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runs one localTaskApi request {"cmd":..,"type":..,"name":..,"param":{..}} on a new task of its
 * command. A code other than SUCCESS is returned and also sent to the callback at once.
 */
public class LocalTaskFactory {
    public static final String CMD_CUSTOM_PIPE = "customPipe";
    public static final String CMD_ICMP_DETECT = "icmpDetect";
    public static final String CMD_UPLOAD_FILE = "uploadFile";
    public static final String CMD_UPLOAD_TAPD_FILE = "uploadTapdFile";
    public static final String CMD_START_QOS = "startQos";
    public static final String CMD_STOP_QOS = "stopQos";

    public static int start2Execute(String data, VmpCallback callback) {
        LocalTaskParam param = new LocalTaskParam();
        // A new uuid is drawn for every request, even one that later fails to parse.
        String uuid = CosSigUtil.getUUID();
        int code;
        try {
            JSONObject obj = new JSONObject(data);
            // cmd is required, and getString throws when it is missing, so dispatch never switches
            // on null.
            param.cmd = obj.getString("cmd");
            param.type = obj.optString("type", "");
            param.name = obj.optString("name", "");
            JSONObject values = obj.optJSONObject("param");
            Iterator<String> keys = values == null ? null : values.keys();
            while (keys != null && keys.hasNext()) {
                String key = keys.next();
                // Example: "param":{"ips":["a","b"],"count":"5"} puts ips=[a,b] in paramArrayList
                // and count="5" in param.
                JSONArray array = values.optJSONArray(key);
                if (array == null) {
                    param.param.put(key, values.getString(key));
                } else {
                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.getString(i));
                    }
                    param.paramArrayList.put(key, list);
                }
            }
            code = dispatch(param, uuid, callback);
        } catch (Exception e) {
            LogUtil.e("TGPA", "invalid local task request:" + e);
            code = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
        }
        // Success sends nothing here and leaves the answer to the task. A failure is reported
        // once, with the request as parsed so far, which may be partial when parsing stopped
        // midway.
        if (code != ErrorCode.SUCCESS.getKey() && callback != null) {
            try {
                JSONObject detail = new JSONObject();
                detail.put("code", code);
                detail.put("msg", "local task refused");
                detail.put("param", LocalTaskParam.generateJsonStr(param));
                detail.put("data", new JSONObject());
                detail.put("cmd", param.cmd);
                callback.notifySystemInfo(new JSONObject().put("localTaskApi", detail).toString());
            } catch (Exception e) {
                LogUtil.e("TGPA", "local task error callback failed:" + e);
            }
        }
        return code;
    }

    /**
     * Each case returns its handler's code directly. An unknown cmd is logged and returns
     * ERROR_PROCESS_NO_CMD, which start2Execute then reports to the callback.
     */
    private static int dispatch(LocalTaskParam param, String uuid, VmpCallback callback) {
        switch (param.cmd) {
            case CMD_CUSTOM_PIPE:
                return new CustomPipe().exceuteLocalTask(param, uuid, callback);
            case CMD_ICMP_DETECT:
                return new IcmpDetect().exceuteLocalTask(param, uuid, callback);
            case CMD_UPLOAD_FILE:
                return new UploadFile().exceuteLocalTask(param, uuid, callback);
            case CMD_UPLOAD_TAPD_FILE:
                return new UploadTapdFile().exceuteLocalTask(param, uuid, callback);
            case CMD_START_QOS:
                return QosService.getInstance().startQosApp(param);
            case CMD_STOP_QOS:
                return QosService.getInstance().stopQosApp(param);
            default:
                LogUtil.e("TGPA", "unknown local command " + param.cmd);
                return ErrorCode.ERROR_PROCESS_NO_CMD.getKey();
        }
    }
}
