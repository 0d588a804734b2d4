/*
 * Builds the JSON body of a QoS request. It combines the three lists given at construction with
 * the QoS type from the control config, the token, nonce and time held by QosService, and the
 * caller's ids from TransceiverManager. All of these are read when generatePostParam runs, not
 * when the object is made.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.local.QosService;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The enq/startQos request: the addresses to speed up, their ping data and the carrier token. */
public class QosStrategyReq {
    private final ArrayList<String> ips;
    private final ArrayList<String> netData;
    private final ArrayList<String> exterData;

    public QosStrategyReq(ArrayList<String> ips, ArrayList<String> netData, ArrayList<String> exterData) {
        this.ips = ips;
        this.netData = netData;
        this.exterData = exterData;
    }

    public String generatePostParam() {
        TransceiverManager tm = TransceiverManager.getInstance();
        QosService qos = QosService.getInstance();
        try {
            JSONObject obj = new JSONObject();
            obj.put("ips", new JSONArray(ips));
            // Null data lists become empty arrays; ips gets no such substitute.
            obj.put("netData", new JSONArray(netData == null ? new ArrayList<String>() : netData));
            obj.put("exterData", new JSONArray(exterData == null ? new ArrayList<String>() : exterData));
            QosConfig config = tm.getControlConfig().getQosConfig();
            // Without a qos section in the control config, the type is sent as an empty string.
            obj.put("qosType", config == null ? "" : config.getQosType());
            // org.json's put removes the key when given null, so a null token leaves securityToken
            // out of the body rather than sending an empty value.
            obj.put("securityToken", qos.getSecurityToken());
            obj.put("nonce", qos.getNonce() == null ? "" : qos.getNonce());
            obj.put("mdatetime", qos.getMdatetime() == null ? "" : qos.getMdatetime());
            obj.put("openid", tm.openid);
            obj.put("appid", tm.appid);
            obj.put("xid", tm.xid);
            obj.put("netaccesstype", tm.netaccesstype);
            return obj.toString();
        } catch (JSONException e) {
            LogUtil.e("TGPA", "generate qos request failed:" + e);
            return null;
        }
    }
}
