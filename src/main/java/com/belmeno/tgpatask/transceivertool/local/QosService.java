/*
 * Keeps one process-wide service that requests, tracks and cancels network QoS for server IPs.
 * startQosApp checks its input and the control config on the caller's thread, then on a worker
 * thread it checks the network type, may refresh a token, cancels any earlier QoS for the same IP,
 * may run a native ping, and posts to the enq/startQos endpoint. From the reply it stores instance
 * IDs through addQosInfo, may start a PingMonitor, and then sends the result through
 * signalPipeCallback and a "qosInfo" report. Active records live in ipQoSInfoMap and are mirrored
 * to a local JSON file by rsyncQosRecord, so clearHistoryQos can cancel records left over from an
 * earlier run. The synchronized methods and the synchronized blocks inside the worker threads
 * share the instance's lock.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.json.QosStrategyReq;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.DateUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QosService {
    /**
     * Set only by refreshSecurityToken from the response's "result" field. It stays "" until a
     * refresh succeeds, and it keeps its old value when a refresh fails.
     */
    private String securityToken = "";
    /**
     * Set again together with the token on each successful refresh: a dash-free uppercase random
     * UUID. It is null before the first successful refresh.
     */
    private String nonce;
    /**
     * Time string made with the pattern shown in refreshSecurityToken. It is set in the same step
     * as the nonce.
     */
    private String mdatetime;
    /**
     * Maps an IP to the uuid from the start reply. cancelQosAll and clearHistoryQos swap it for a
     * new empty map rather than clearing it.
     */
    private HashMap<String ,String> qosEventIdMap = new HashMap<>();
    /**
     * One tag shared by all IPs, so each successful start overwrites the tag of the one before.
     */
    private String qosEventTag = "";
    /**
     * Maps an IP to a JSON record with correlationId, qosType and endTimeStamp in seconds. It
     * feeds isQosByIp, isQosByDevice, the cancel paths and the local file.
     */
    private HashMap<String, JSONObject> ipQoSInfoMap = new HashMap<>();
    /**
     * Holds at most one PingMonitor per IP. The start path stops the old monitor before it puts a
     * new one in.
     */
    private HashMap<String, PingMonitor> ipPingMonitorInfoMap = new HashMap<>();

    /**
     * Returns null for an IP that has no uuid recorded.
     */
    public String getQosEventId(String ip) {
        return qosEventIdMap.get(ip);
    }
    public String getQosEventTag() {
        return qosEventTag;
    }
    public void setQosEventId(String ip, String qosEventId) { qosEventIdMap.put(ip, qosEventId); }
    public void setQosEventTag(String qosEventTag) { this.qosEventTag = qosEventTag; }
    public String getSecurityToken() { return securityToken; }
    /**
     * Holder-class idiom: INSTANCE is built when QosServiceInstance is first loaded, which is on
     * the first getInstance call. Class initialization makes that construction happen once, even
     * across threads.
     */
    public static QosService getInstance() {
        return QosServiceInstance.INSTANCE;
    }
    private static class QosServiceInstance {
        private static final QosService INSTANCE = new QosService();
    }

    /**
     * Cancels on the server each record in the local file whose endTimeStamp is still in the
     * future and whose correlationId and qosType are non-empty. It then always overwrites the file
     * with "{}" and resets the event ids and tag. It does nothing when the file is absent. It does
     * not read or change ipQoSInfoMap or the ping monitors, and it is not synchronized.
     */
    public void clearHistoryQos() {
        String localFile = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), ConfigConsts.QOSLOCALFILE);
        if (FileUtil.checkFileExsits(localFile)) {
            LogUtil.i("TGPA","try to init qos record by file");
            try
                {
                String localRes = FileUtil.getStringFromFile(localFile);
                JSONObject res2Write = new JSONObject(localRes);
                // Expects the shape written by rsyncQosRecord: {"qos":{"record":[...]}}. A file
                // holding only "{}", as left by the finally block, throws here; the outer catch
                // logs it and the file is reset again.
                JSONArray qosRecord = res2Write.getJSONObject("qos").getJSONArray("record");
                // Records hold seconds, so the current time is cut to seconds too. Example:
                // endTimeStamp 1000 with now 990 still gets a stop call. Past records are only
                // dropped by the file reset.
                long currentTime = System.currentTimeMillis()/1000;
                for (int i = 0; i < qosRecord.length(); i++) {
                    long endTime = qosRecord.getJSONObject(i).getLong("endTimeStamp");
                    // The inner try lets one bad record be logged without stopping the loop. A
                    // missing endTimeStamp on the line above throws outside it, so the outer catch
                    // ends the whole loop.
                    try {
                        String correlationId = qosRecord.getJSONObject(i).getString("correlationId");
                        String qosType = qosRecord.getJSONObject(i).getString("qosType");
                        if (endTime > currentTime) {
                            if (!correlationId.equals("") && !qosType.equals("")) {
                                // The cancel call sits inside the log argument, so the log line
                                // shows its result code: the server code, or "-2" when the request
                                // or its parsing failed.
                                LogUtil.i("TGPA", String.format("[qos delete]%s %s %s",
                                        "ip:" + qosRecord.getJSONObject(i).getString("ip"), correlationId, cancelQosByCorrelationId(correlationId, qosType)));
                            }
                        }
                    } catch (Exception ee) {
                        LogUtil.e("TGPA", "ip:" + qosRecord.getJSONObject(i).getString("ip") + ",error:"+ee.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("TGPA", e.toString());
            } finally {
                try {
                    FileUtil.saveFile(localFile, "{}");
                    qosEventIdMap = new HashMap<>();
                    qosEventTag = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("TGPA", e.toString());
                }
            }
        }
    }

    /**
     * endTimeStamp is stored in seconds and multiplied by 1000 to compare with milliseconds.
     * Example: 1700 gives 1,700,000 ms, so a current time of 1,699,999 ms returns true. Expired
     * entries stay in the map and just return false. A record that throws is logged and gives
     * false.
     */
    public synchronized boolean isQosByIp(String ip) {
        if (ipQoSInfoMap.containsKey(ip)) {
            try {
                long endTime = ipQoSInfoMap.get(ip).getLong("endTimeStamp") * 1000L;
                return System.currentTimeMillis() < endTime;
            }catch (Exception e) {
                LogUtil.e("TGPA", e.toString());
            }
        }
        return false;
    }

    /**
     * True if any record has not yet expired. An empty map gives false, and a record that throws
     * ends the scan at once with false, even if later records are still active.
     */
    public synchronized boolean isQosByDevice() {
        for (String item : ipQoSInfoMap.keySet()) {
            try {
                long endTime = ipQoSInfoMap.get(item).getLong("endTimeStamp") * 1000L;
                if (System.currentTimeMillis() < endTime) {
                    return true;
                }
            }catch (Exception e) {
                LogUtil.e("TGPA", e.toString());
                return false;
            }
        }
        return false;
    }

    /**
     * Fetches a token with a GET to the configured URL, using 3000 for both the connect and the
     * read timeout. Each attempt is reported under "qosApiMonitor" with its cost time. respCode is
     * set to "200" whenever a body came back and to "" when it was null. It returns true only when
     * the body parses and has "result"; otherwise the old token, nonce and time stay in place.
     */
    public boolean refreshSecurityToken() {
        boolean success = false;
        HashMap<String, String> msg = new HashMap<String, String>();
        msg.put("function", "qos189gettoken");
        msg.put("method", "GET");
        long startTime = System.currentTimeMillis();
        String url = TransceiverManager.getInstance().getControlConfig().getQosConfig().getSecurityTokenUrl();
        HttpUtil getClient = new HttpUtil();
        getClient.setmConnectTimeout(3000);
        getClient.setmReadTimeout(3000);
        String result = getClient.get(url);
        // The cost is taken before the null check, so failed calls also report how long they took.
        msg.put("costTime", String.valueOf(System.currentTimeMillis() - startTime));
        if (result == null) {
            LogUtil.e("TGPA","response is null");
            msg.put("respMsg", "");
            msg.put("respCode", "");
            ReportBase.report("qosApiMonitor", msg);
        } else {
            LogUtil.i("TGPA","response is not null");
            msg.put("respCode", "200");
            msg.put("respMsg", result);
            ReportBase.report("qosApiMonitor", msg);
            try {
                JSONObject ret = new JSONObject(result);
                if (ret.has("result")) {
                    securityToken = ret.getString("result");
                    nonce = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                    mdatetime = DateUtil.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    success = true;
                }
            } catch (Exception e) {
                LogUtil.e("TGPA", e.toString());
            }
        }
        return success;
    }

    /**
     * Posts {"instanceId":[id],"qosType":type} to enq/queryQos on the base host. It returns true
     * only when the reply has code 0 and data[correlationId] equals "success". A null reply,
     * another code, a missing key or any parse error gives false. The callers use it so that
     * stopQos is sent only for instances the server reports as active.
     */
    private boolean queryQosByCorrelationId(String correlationId, String qosType){
        ArrayList<String> correlationIdList = new ArrayList<>();
        correlationIdList.add(correlationId);
        //判断是否已经被QOS了
        String urlPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/queryQos");
        HttpUtil postClient = new HttpUtil();
        postClient.setmConnectTimeout(10000);
        postClient.setmReadTimeout(10000);
        JSONObject jsonData = new JSONObject();
        try {
            JSONArray correlationIdArray = new JSONArray();
            for (String item : correlationIdList) {
                correlationIdArray.put(item);
            }
            jsonData.put("instanceId", correlationIdArray);
            jsonData.put("qosType", qosType);
            String result = postClient.post(urlPath, jsonData.toString());
            if(result == null) {
                return false;
            }
            JSONObject obj = new JSONObject(result);
            int code = obj.getInt("code");
            if(code == 0){
                JSONObject data = obj.getJSONObject("data");
                String state = data.getString(correlationId);
                if (state.equals("success")) {
                    return true;
                }
            }
        } catch (Exception e) {
            String msg = String.format("correlationId=[%s]拆除异常, message=[%s]",
                    correlationIdList.toString(), e.toString());
            LogUtil.e("TGPA",msg);
        }
        return false;
    }

    /**
     * Clears the event ids and tag first. If there are no records and no monitors, it only
     * rewrites the file with an empty record list. Otherwise it sends stop for every record and
     * gathers one code per IP, stops every monitor, empties both maps and persists. The maps are
     * emptied whatever the stop results were. The lock is held through the network calls, so the
     * other synchronized methods wait for them.
     */
    public synchronized void cancelQosAll(){
        qosEventTag = "";
        qosEventIdMap = new HashMap<>();
        // Even when nothing is held in memory, the rewrite replaces any records still in the file
        // from an earlier run with an empty list.
        if((ipQoSInfoMap.size() <= 0) && (ipPingMonitorInfoMap.size() <= 0)){
            rsyncQosRecord();
        }else{
            JSONObject cancelQoSResultObj = new JSONObject();
            for (Map.Entry<String, JSONObject> entry : ipQoSInfoMap.entrySet()) {
                JSONObject qosInfo = entry.getValue();
                try{
                    String resultCode = cancelQosByCorrelationId(
                            qosInfo.getString("correlationId"),
                            qosInfo.getString("qosType"));
                    cancelQoSResultObj.put(entry.getKey(), resultCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        cancelQoSResultObj.put(entry.getKey(), "-3");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        LogUtil.e("TGPA",e.toString());
                    }
                }
            }
            // The monitors are stopped but not checked against ipQoSInfoMap, so monitors for IPs
            // that have no record are stopped too.
            for (String key : ipPingMonitorInfoMap.keySet()) {
                if (ipPingMonitorInfoMap.get(key) != null) {
                    ipPingMonitorInfoMap.get(key).stopMonitor();
                }
            }
            LogUtil.i("TGPA", "cancelQoSResult:" + cancelQoSResultObj.toString());
            ipQoSInfoMap.clear();
            ipPingMonitorInfoMap.clear();
            rsyncQosRecord();
        }
    }

    /**
     * Wraps one id in a list for the list overload, so a single cancel sends the same request
     * body.
     */
    private String cancelQosByCorrelationId(String correlationId, String qosType) {
        ArrayList<String> correlationIds = new ArrayList<>();
        correlationIds.add(correlationId);
        return cancelQosByCorrelationId(correlationIds, qosType);
    }
    /**
     * Posts the same body shape as the query to enq/stopQos and returns the reply's "code" as a
     * string. A null reply, or any exception while building, sending or parsing, becomes "-2", so
     * this method does not throw.
     */
    private String cancelQosByCorrelationId(ArrayList<String> correlationIdList, String qosType) {
        String urlPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/stopQos");
        HttpUtil postClient = new HttpUtil();
        postClient.setmConnectTimeout(10000);
        postClient.setmReadTimeout(10000);
        JSONObject jsonData = new JSONObject();
        String resultCode;
        try {
            JSONArray correlationIdArray = new JSONArray();
            for (String item : correlationIdList) {
                correlationIdArray.put(item);
            }
            jsonData.put("instanceId", correlationIdArray);
            jsonData.put("qosType", qosType);
            String result = postClient.post(urlPath, jsonData.toString());
            if (result == null){
                resultCode = "-2";
            } else {
                JSONObject jsonResult = new JSONObject(result);
                resultCode = String.valueOf(jsonResult.getInt("code"));
            }
        } catch (Exception e) {
            String msg = String.format("correlationId=[%s]拆除异常, message=[%s]",
                    correlationIdList.toString(), e.toString());
            LogUtil.e("TGPA",msg);
            resultCode = "-2";
        }
        return resultCode;
    }

    public String getNonce() {
        return nonce;
    }

    public String getMdatetime() {
        return mdatetime;
    }

    /**
     * Rebuilds the whole file from ipQoSInfoMap, so after each call the file holds exactly the
     * current records. The callers run it after each change to the map. If any record throws, the
     * write is skipped and the file keeps what it had before.
     */
    private void rsyncQosRecord() {
        String localFile = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), ConfigConsts.QOSLOCALFILE);
        FileUtil.createFile(localFile);
        if (!FileUtil.checkFileExsits(localFile)) {
            FileUtil.createFile(localFile);
        }
        try{
            LogUtil.i("TGPA","try to init qos record by file");
            JSONObject res2Write = new JSONObject();
            JSONObject qos = new JSONObject();
            JSONArray records = new JSONArray();
            for (String key : ipQoSInfoMap.keySet()) {
                JSONObject item = new JSONObject();
                item.put("ip", key);
                item.put("correlationId", ipQoSInfoMap.get(key).getString("correlationId"));
                item.put("qosType",ipQoSInfoMap.get(key).getString("qosType"));
                // clearHistoryQos reads this value back with getLong and compares it in seconds.
                item.put("endTimeStamp",ipQoSInfoMap.get(key).getString("endTimeStamp"));
                records.put(item);
            }
            qos.put("record", records);
            res2Write.put("qos", qos);
            FileUtil.saveFile(localFile, res2Write.toString());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("TGPA",e.toString());
        }
    }

    /**
     * Needs a non-null ip of at least 4 characters and QoS switched on in the control config;
     * otherwise it returns the matching error key at once. When those pass, it returns SUCCESS
     * before any cancel runs. cancelQosAll then runs on a new thread and clears every IP, not just
     * the one given.
     */
    public int stopQosApp(LocalTaskParam param) {
        int resultKey;
        if ((param.param.get("ip") == null) || (param.param.get("ip").length() < 4)) {
            LogUtil.e("TGPA","invalid host");
            resultKey = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        } else {
            //check qosconfig
            if(!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
                resultKey = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                LogUtil.i("TGPA", "qosService功能无法开启，qos云控未开启");
            }else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        QosService.getInstance().cancelQosAll();
                        JSONObject respJsonData = new JSONObject();
                        JSONObject callbackData = new JSONObject();
                        try {
                            // The reply is built only when a callback is registered, and this path
                            // sends no report. qosState is read after cancelQosAll emptied the
                            // map, so it is false unless another thread adds records in between.
                            if (TransceiverManager.getInstance().signalPipeCallback != null) {
                                callbackData.put("qosState", QosService.getInstance().isQosByDevice());
                                callbackData.put("qosStartUnixTimestamp", 0);
                                callbackData.put("qosDuration", 0);
                                callbackData.put("qosTag", "");
                                callbackData.put("qosUuid", "");
                                //成功的响应
                                respJsonData.put("code", "0");
                                respJsonData.put("msg", "ok");
                                respJsonData.put("param", LocalTaskParam.generateJsonStr(param));
                                respJsonData.put("data", callbackData);
                                respJsonData.put("cmd", param.cmd);
                                JSONObject jsonResp = new JSONObject();
                                jsonResp.put("localTaskApi", respJsonData);
                                TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(jsonResp.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogUtil.i("TGPA", e.toString());
                        }
                    }
                }).start();
                resultKey = ErrorCode.SUCCESS.getKey();
            }
        }
        return resultKey;
    }

    /**
     * Returns null when the map is null or empty, or when duration is outside 1..3600. Otherwise
     * it stores one record per IP, using the configured qosType, and returns the IPs it stored. It
     * overwrites any earlier record for the same IP and persists once after the loop. Example: now
     * 1000 s and duration 3600 give endTimeStamp 4570. A duration of 10 gives now-20, which is
     * already expired.
     */
    public synchronized ArrayList<String> addQosInfo(HashMap<String, String> ipInstanceIdMap, int duration) {
        ArrayList<String> accRes;
        if ((ipInstanceIdMap == null) || (ipInstanceIdMap.size() < 1) || (duration < 1) || (duration > 60 * 60)) {
            LogUtil.e("TGPA", "check param failed");
            accRes = null;
        } else {
            accRes = new ArrayList<>();
            for (String key : ipInstanceIdMap.keySet()) {
                //-30s过期时间就认为已经过期
                long endTimeStamp = System.currentTimeMillis() / 1000L + duration - 30;
                JSONObject qosInfo = new JSONObject();
                try {
                    qosInfo.put("correlationId", ipInstanceIdMap.get(key));
                    qosInfo.put("qosType", TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType());
                    qosInfo.put("endTimeStamp", endTimeStamp);
                    ipQoSInfoMap.put(key, qosInfo);
                    accRes.add(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            rsyncQosRecord();
        }
        return accRes;
    }

    /**
     * Sends stop only when the query reports the instance as active. It then removes the record
     * and persists, whether the query and stop worked or not. The IP's PingMonitor is left
     * running. An unknown IP changes nothing.
     */
    public synchronized void clearQosByIp(String ip) {
        if (ipQoSInfoMap.containsKey(ip)) {
            try {
                if(queryQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId") , ipQoSInfoMap.get(ip).getString("qosType"))){
                    cancelQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"),
                            ipQoSInfoMap.get(ip).getString("qosType"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e("TGPA", String.format("clear ip history error:%s", e.toString()));
            }
            ipQoSInfoMap.remove(ip);
            rsyncQosRecord();
        }
    }

    /**
     * The caller-thread checks run in this order: ip, QoS switch, config present, qosType
     * non-empty; each failure has its own error key. SUCCESS is returned as soon as the worker
     * starts. The real outcome reaches the caller only through the callback's code and msg.
     */
    public int startQosApp(LocalTaskParam param) {
        int resultKey;
        if ((param.param.get("ip") == null) || (param.param.get("ip").length() < 4)) {
            LogUtil.e("TGPA","startQosApp invalid host");
            resultKey = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        } else {
            String ip = param.param.get("ip");
            // Sent to the server as-is in exterData, and empty when absent. The duration actually
            // stored comes from the server reply, not from this value.
            String duration = "";
            if(param.param.containsKey("duration")) {
                duration = param.param.get("duration");
            }
            final String finalDuration = duration;
            //check qosconfig
            if(!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
                resultKey = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                LogUtil.i("TGPA","startQosApp qosService功能无法开启，qos云控未开启");
            }else if(TransceiverManager.getInstance().getControlConfig().getQosConfig() == null) {
                resultKey = ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
                LogUtil.i("TGPA","startQosApp qosService功能无法开启，qos配置获取失败");
            }else if(TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType().equals("")) {
                resultKey = ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
                LogUtil.i("TGPA","startQosApp qosService功能无法开启，qosType为空");
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each early return in the try sets resCode, resMsg and eventcode first.
                        // The finally block then always sends the callback and the "qosInfo"
                        // report with whatever values are current.
                        String resCode = ErrorCode.SUCCESS.getKeyStr();
                        String resMsg = "";
                        ArrayList<String> netData = new ArrayList<>();
                        HashMap<String, String> qosMsg = new HashMap<>();
                        JSONObject callbackData = new JSONObject();
                        JSONObject respJsonData = new JSONObject();
                        try {
                            // Filled in with the current device state and blank fields up front,
                            // so that failure paths still send a full data object.
                            callbackData.put("qosState", QosService.getInstance().isQosByDevice());
                            callbackData.put("qosStartUnixTimestamp", 0);
                            callbackData.put("qosDuration", "");
                            callbackData.put("qosTag", "");
                            callbackData.put("qosUuid", "");

                            // The network info is refreshed before it is read. Only "4G" and "5G"
                            // go on; any other type ends with ERROR_NETENV_UNSUPPORT.
                            TransceiverManager.getInstance().refreshNetworkInfo();
                            if(!TransceiverManager.getInstance().netaccesstype.equals("4G") &&
                                    !TransceiverManager.getInstance().netaccesstype.equals("5G")) {
                                resCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                                resMsg = "startQosApp qosService功能无法开启，当前没有使用4G或者5G网络";
                                qosMsg.put("eventcode",resCode);
                                LogUtil.i("TGPA",resMsg);
                                return;
                            }
                            String qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();
                            // "qCloud" refreshes the token and ignores the result, "cmcc4G" skips
                            // the token, and "ctcc4G" needs a successful refresh. Any other type
                            // ends with ERROR_NETENV_UNSUPPORT.
                            switch (qosType) {
                                case "qCloud":
                                    QosService.getInstance().refreshSecurityToken();
                                    break;
                                case "cmcc4G":
                                    LogUtil.i("TGPA","startQosApp qosService功能开启，qosType:["+qosType+"]");
                                    break;
                                case "ctcc4G":
                                    if (QosService.getInstance().refreshSecurityToken()) {
                                        LogUtil.i("TGPA","qosService功能开启，qosType:["+qosType+"], 当前正在使用电信4G网络");
                                    } else {
                                        resCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                                        resMsg = "startQosApp qosService功能无法开启，当前没有使用电信4G网络，获取token失败";
                                        qosMsg.put("eventcode",resCode);
                                        LogUtil.i("TGPA",resMsg);
                                        return;
                                    }
                                break;
                                default:
                                    resCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                                    resMsg = "startQosApp qosService功能无法开启，qosType:["+qosType+"] is incorrect";
                                    qosMsg.put("eventcode",resCode);
                                    LogUtil.i("TGPA",resMsg);
                                    return;
                            }

                            // Takes the same lock as the synchronized methods, so this clearing of
                            // an earlier record cannot interleave with addQosInfo or cancelQosAll.
                            // It does inline what clearQosByIp does.
                            synchronized (QosService.this) {
                                if (QosService.this.ipQoSInfoMap.containsKey(ip)) {
                                    try {
                                        if(queryQosByCorrelationId(QosService.this.ipQoSInfoMap.get(ip).getString("correlationId") , QosService.this.ipQoSInfoMap.get(ip).getString("qosType"))){
                                            cancelQosByCorrelationId(QosService.this.ipQoSInfoMap.get(ip).getString("correlationId"),
                                                    QosService.this.ipQoSInfoMap.get(ip).getString("qosType"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        LogUtil.e("TGPA", String.format("startQosApp clear ip history error:%s", e.toString()));
                                    }
                                    QosService.this.ipQoSInfoMap.remove(ip);
                                    QosService.this.rsyncQosRecord();
                                }
                            }

                            // Probes only when detection is on and the frequency and duration are
                            // both positive. count = duration / frequency; for example 10000 /
                            // 1000 gives 10 pings. A duration below the frequency gives 0, and no
                            // ping is run.
                            if (TransceiverManager.getInstance().getControlConfig().getQosConfig().isDetect()
                                && (TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq() > 0)
                                && (TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() > 0)) {
                                try {
                                    int detectCount = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration()
                                            / TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                                    if (detectCount > 0) {
                                        // Sends a fixed byte payload. Its result string becomes
                                        // the single netData entry that goes to the server. A
                                        // failure is logged, netData stays empty, and the start
                                        // goes on.
                                        String res = NativeManager.getInstance().ping(
                                                ip, "123456789012345678".getBytes(),detectCount,
                                                TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq(),
                                                TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectTimeout());
                                        netData.add(res);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogUtil.e("TGPA", String.format("startQosApp prepare netData error:%s", e.toString()));
                                }
                            }
                            // The request names only the requested IP. qosMsg holds report fields
                            // only, and dbm and cid are always blank here.
                            ArrayList<String> ips = new ArrayList<>();
                            ips.add(ip);
                            qosMsg.put("netaccesstype","");
                            if (TransceiverManager.getInstance().netaccesstype != null) {
                                qosMsg.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
                            }
                            qosMsg.put("ip",ips.toString());
                            qosMsg.put("netData",netData.toString());
                            qosMsg.put("dbm","");
                            qosMsg.put("cid","");
                            ArrayList<String> exterData = new ArrayList<>();
                            exterData.add(finalDuration);
                            QosStrategyReq qosEnqReq = new QosStrategyReq(ips, netData, exterData);

                            HttpUtil qosEnqClient = new HttpUtil();
                            qosEnqClient.setmConnectTimeout(10000);
                            qosEnqClient.setmReadTimeout(10000);
                            String urlPath = String.format("https://%s/%s",
                                    TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/startQos");
                            // A null reply ends the run with ERROR_HTTP_RESP_NULL, and no record
                            // or monitor is set up.
                            String qosEnqResp = qosEnqClient.post(urlPath, qosEnqReq.generatePostParam());
                            if (qosEnqResp == null) {
                                resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr();
                                resMsg = "startQosApp enq qos server response is null";
                                qosMsg.put("eventcode", resCode);
                                LogUtil.e("TGPA",resMsg);
                                return;
                            } else {
                                LogUtil.i("TGPA","startQosApp enq qos server response is " + qosEnqResp);
                            }
                            // These defaults stay when the code is not 0 or "data" is absent. With
                            // them, no record is stored, no monitor starts, and the run still
                            // reaches the success lines below with an empty uuid and tag.
                            int qosDuration = 0;
                            String uuid = "";
                            int monitorFreq = 0;
                            int monitorDuration = 0;
                            boolean isOpenPingMonitor = false;
                            String qosTag = "";
                            ArrayList<String> referList = new ArrayList<>();
                            HashMap<String, String> qosIpInstanceIdMap = new HashMap<>();
                            try {
                                JSONObject respObj = new JSONObject(qosEnqResp);
                                if (respObj.has("code") && respObj.getInt("code") == 0) {
                                    if (respObj.has("data")) {
                                        uuid = respObj.getJSONObject("data").getString("uuid");
                                        qosTag = respObj.getJSONObject("data").getString("tag");
                                        monitorDuration = respObj.getJSONObject("data").getInt("monitorDuration");
                                        qosDuration = respObj.getJSONObject("data").getInt("qosDuration");
                                        monitorFreq = respObj.getJSONObject("data").getInt("monitorFreq");
                                        isOpenPingMonitor = respObj.getJSONObject("data").getBoolean("isOpenPingMonitor");
                                        // Out-of-range values are replaced: a duration outside
                                        // 1..3600 becomes 3600 (0 or 5000 both give 3600), and a
                                        // frequency outside 5..2000 becomes 1000 (3 gives 1000,
                                        // 500 stays). After this, qosDuration always passes
                                        // addQosInfo's range check.
                                        if(qosDuration > 3600 || qosDuration < 1) {
                                            qosDuration = 3600;
                                        }
                                        if(monitorDuration > 3600 || monitorDuration < 1) {
                                            monitorDuration = 3600;
                                        }
                                        if(monitorFreq > 2000 || monitorFreq < 5) {
                                            monitorFreq = 1000;
                                        }

                                        // Only IPv4 entries are kept, and they are used only in
                                        // the report.
                                        JSONArray referIp = respObj.getJSONObject("data").getJSONArray("referIp");
                                        for (int i = 0; i < referIp.length(); i++) {
                                            String ipItem = referIp.getString(i);
                                            if (NetUtil.isIPv4(ipItem)) {
                                                referList.add(ipItem);
                                            }
                                        }
                                        // The server's IP-to-instance mapping supplies the
                                        // correlationIds that later query and stop calls use. An
                                        // entry whose value cannot be read is logged and skipped.
                                        JSONObject qosIpInstance = respObj.getJSONObject("data").getJSONObject("qosIpInstanceIdMap");
                                        Iterator<String> iterator = qosIpInstance.keys();
                                        while(iterator.hasNext()) {
                                            String key = iterator.next();
                                            try {
                                                String instanceId = qosIpInstance.getString(key);
                                                qosIpInstanceIdMap.put(key, instanceId);
                                            }catch (JSONException e){
                                                LogUtil.e("TGPA",String.format("startQosApp parse qosIpInstanceMap failed:%s",e.toString()));
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // Any missing or mistyped field in "data", such as "tag" or
                                // "referIp", ends the run here with ERROR_HTTP_RESP_INVALID,
                                // before anything is stored.
                                e.printStackTrace();
                                resMsg = String.format("startQosApp parse qos server response failed:%s",e.toString());
                                resCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr();
                                qosMsg.put("eventcode",resCode);
                                LogUtil.i("TGPA",resMsg);
                                return;
                            }
                            qosMsg.put("qosUuid", uuid);
                            // Stored under the requested IP even when uuid is empty. The tag
                            // replaces the one kept for every IP.
                            QosService.getInstance().setQosEventId(ip, uuid);
                            QosService.getInstance().setQosEventTag(qosTag);
                            qosMsg.put("qosIp",qosIpInstanceIdMap.keySet().toString());
                            qosMsg.put("qosDuration",String.valueOf(qosDuration));
                            qosMsg.put("qosReferIp",referList.toString());
                            qosMsg.put("qosTag",qosTag);
                            try {
                                callbackData.put("qosTag", qosTag);
                                callbackData.put("qosUuid", uuid);
                                // Records are stored for the IPs the server returned, which need
                                // not include the requested one. The start time and duration in
                                // the callback are filled only when at least one record was
                                // stored.
                                if (qosIpInstanceIdMap.size() > 0 && qosDuration > 0) {
                                    ArrayList<String> addRes = QosService.getInstance().addQosInfo(qosIpInstanceIdMap, qosDuration);
                                    if(addRes != null) {
                                        qosMsg.put("qosRes", addRes.toString());
                                    }
                                    if ((addRes == null) || (addRes.size() < 1)) {
                                        LogUtil.i("TGPA","startQosApp none ip has been qos");
                                    } else {
                                        callbackData.put("qosState", QosService.getInstance().isQosByDevice());
                                        callbackData.put("qosStartUnixTimestamp", System.currentTimeMillis()/1000);
                                        callbackData.put("qosDuration", qosDuration);
                                        // Only logs; it has no effect on what is stored or sent.
                                        if (addRes.size() == 1) {
                                            if (addRes.get(0).compareToIgnoreCase(ip) == 0) {
                                                LogUtil.i("TGPA","startQosApp qosed ip has been monitored");
                                            }
                                        }
                                    }
                                }

                                // Runs on its own thread so that starting the monitor does not
                                // delay the callback. Under the lock, an older monitor for the IP
                                // is stopped and replaced in one step relative to cancelQosAll.
                                // The monitor watches the requested IP, not the IPs the server
                                // returned.
                                if (isOpenPingMonitor) {
                                    final int finalMonitorDuration = monitorDuration;
                                    final int finalMonitorFreq = monitorFreq;
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                synchronized (QosService.this) {
                                                    if (QosService.this.ipPingMonitorInfoMap.containsKey(ip)) {
                                                        if (QosService.this.ipPingMonitorInfoMap.get(ip) != null) {
                                                            QosService.this.ipPingMonitorInfoMap.get(ip).stopMonitor();
                                                            LogUtil.i("TGPA", "startQosApp ip:" + ip + ",stop old pingMonitor");
                                                        }
                                                    }
                                                    PingMonitor pingMonitor = new PingMonitor();
                                                    pingMonitor.startMonitor(ip, finalMonitorDuration, finalMonitorFreq,"",null);
                                                    QosService.this.ipPingMonitorInfoMap.put(ip, pingMonitor);
                                                }
                                                LogUtil.i("TGPA","startQosApp ip:"+ip+",create new pingMonitor");
                                            } catch (Exception e) {
                                                LogUtil.e("TGPA","startQosApp ip:"+ip+",start local pingMonitor error: "+e.toString());
                                            }
                                        }
                                    }).start();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtil.i("TGPA", "startQosApp " + e.toString());
                            }
                            // Reached also when the server reply stored no IPs or the callback
                            // fill threw, because the try above only logs its errors.
                            resCode = ErrorCode.SUCCESS.getKeyStr();
                            resMsg = "startQosApp ok";
                            qosMsg.put("eventcode", resCode);
                            LogUtil.i("TGPA",resMsg);
                        } catch (Exception e) {
                            // Catches anything unexpected that earlier catches did not, and turns
                            // it into ERROR_PARAM_TASK_INVALID.
                            resMsg = String.format("startQosApp start qos error:%s",e.toString());
                            resCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKeyStr();
                            qosMsg.put("eventcode", resCode);
                            LogUtil.i("TGPA",resMsg);
                        }finally {
                            try {
                                // The reply wraps code, msg, the echoed param, data and cmd under
                                // "localTaskApi", the same shape that stopQosApp sends.
                                respJsonData.put("code", resCode);
                                respJsonData.put("msg", resMsg);
                                respJsonData.put("param", LocalTaskParam.generateJsonStr(param));
                                respJsonData.put("data", callbackData);
                                respJsonData.put("cmd", param.cmd);
                                JSONObject jsonResp = new JSONObject();
                                jsonResp.put("localTaskApi", respJsonData);
                                if(TransceiverManager.getInstance().signalPipeCallback != null) {
                                    LogUtil.i("TGPA","startQosApp enter TransceiverManager.getInstance().signalPipeCallback is not null");
                                    TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(jsonResp.toString());
                                } else {
                                    LogUtil.i("TGPA","startQosApp check TransceiverManager.getInstance().signalPipeCallback is null");
                                }
                                // Sent even when no callback is registered, and on every exit path
                                // of the worker.
                                ReportBase.report("qosInfo",qosMsg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtil.i("TGPA", String.format("startQosApp Exceptin:%s", e.toString()));
                            }
                        }
                    }
                }).start();
                resultKey = ErrorCode.SUCCESS.getKey();
            }
        }
        return resultKey;
    }
}
