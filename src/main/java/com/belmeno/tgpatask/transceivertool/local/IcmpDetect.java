/*
 * Runs an ICMP ping task against a host named in the task parameters: it resolves the name and
 * then calls a native ping routine on a cached thread pool. checkParam validates the parameters
 * and stores host, count, size, timeout and interval in this instance's fields. The inner
 * AsyncTask is not static and reads those fields when it runs, so checkParam must succeed before
 * the task is built. exceuteLocalTask returns only the validation code. The ping statistics reach
 * the optional callback as a localTaskApi JSON object and are also sent as a report with the
 * execution code and elapsed time.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.HashMap;

import org.json.JSONObject;

public class IcmpDetect implements ILocalTask {

    /**
     * These defaults hold until checkParam overwrites them. Once validation passes, count and size
     * always take a value from the map. timeout and interval keep their current value when the
     * parameter is missing or out of range.
     */
    String host = "";
    int count = 3;
    int size = 32;
    int timeout = 1000;
    int interval = 10;

    /**
     * 响应该命令
     *
     * @param extraData 额外参数
     * @return 错误码
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback customPipeCallback) {
        int paramCode = checkParam(extraData.param);
        if (paramCode == ErrorCode.SUCCESS.getKey()) {
            // The task captures this instance, so it uses whatever field values checkParam has
            // just stored.
            AsyncTask asyncTask = new AsyncTask(extraData, uuid, customPipeCallback);
            ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
            paramCode = ErrorCode.SUCCESS.getKey();
        }
        return paramCode;
    }

    /**
     * @param extraData 额外的参数
     * @return 错误码
     */
    @Override
    public int checkParam(HashMap<String, String> extraData) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPA", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        } else if (extraData == null) {
            LogUtil.e("TGPA", "extraData is null");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        } else if (extraData.get("host") == null || extraData.get("host").length() < 4) {
            LogUtil.e("TGPA", "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        } else {
            this.host = extraData.get("host");
            try {
                if (!extraData.containsKey("count")) {
                    // A missing count is written into the caller's parameter map as 1, so the
                    // field becomes 1 rather than the initial 3.
                    extraData.put("count", "1");
                }
                // Count must lie in 1..200; a non-numeric value throws NumberFormatException and
                // gets the same error code as an out-of-range one.
                int count = Integer.parseInt(extraData.get("count"));
                if (count > 200 || count < 1) {
                    LogUtil.e("TGPA", "invalid count");
                    return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                }
                this.count = count;
            } catch (Exception e) {
                LogUtil.e("TGPA", "invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            try {
                if (!extraData.containsKey("size")) {
                    // A missing size defaults to 16 bytes in the map; accepted sizes run from 16
                    // to 1472 inclusive.
                    extraData.put("size", String.valueOf(16));
                }
                int size = Integer.parseInt(extraData.get("size"));
                if (size > 1472 || size < 16) {
                    LogUtil.e("TGPA", "invalid size");
                    return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                }
                this.size = size;
            } catch (Exception e) {
                LogUtil.e("TGPA", "invalid size");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            try {
                // Timeout is optional. A missing or non-numeric value throws, and the exception is
                // only printed. Only values from 2 to 999 replace the field, so a value of 1500
                // leaves the stored timeout in place.
                int timeout = Integer.parseInt(extraData.get("timeout"));
                if (timeout < 1000 && timeout > 1)
                    this.timeout = timeout;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Interval follows the same rule with accepted values 2..1499; anything else keeps
                // the stored interval.
                int interval = Integer.parseInt(extraData.get("interval"));
                if (interval < 1500 && interval > 1)
                    this.interval = interval;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ErrorCode.SUCCESS.getKey();
        }
    }


    /**
     * Non-static so it can read host, size, count, interval and timeout from the enclosing
     * instance; targetIp is filled in by the resolver thread.
     */
    private class AsyncTask implements Runnable {
        LocalTaskParam rawData;
        String uuid;
        InetAddress targetIp;
        int resCode = ErrorCode.SUCCESS.getKey();
        VmpCallback customCallback;

        AsyncTask(LocalTaskParam rawDatas, String uuids, VmpCallback customPipeCallbacks) {
            this.rawData = rawDatas;
            this.uuid = uuids;
            this.customCallback = customPipeCallbacks;
        }

        @Override
        public void run() {
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject callbackData = new JSONObject();
            String resMsg = "";
            long startTime = System.currentTimeMillis();
            try {
                TransceiverManager.getInstance().refreshNetworkInfo();
                // Name resolution runs on its own thread so a slow lookup can be abandoned; if the
                // lookup fails, targetIp stays null.
                Thread domain2ip = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            targetIp = InetAddress.getByName(host);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                domain2ip.start();
                // The fixed two-second sleep is the resolution deadline. A lookup that finishes
                // early still costs the full two seconds, and one still running afterwards is
                // treated as a timeout.
                Thread.sleep(2000);
                // 域名解析超时或失败
                if (domain2ip.isAlive() || targetIp == null) {
                    LogUtil.e("TGPA", "parse host timeout or failed");
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    resMsg = "detect failed response:null";
                } else {
                    // The ping payload is a zero-filled array of the validated size.
                    byte[] data = new byte[size];
                    String res = NativeManager.getInstance().ping(targetIp.getHostAddress(), data, count, interval, timeout);
                    if (res != null) {
                        // The native result is a semicolon-separated list of per-probe values;
                        // empty entries and -1.000 entries are skipped and not counted as
                        // received.
                        String[] resData = res.split(";");
                        float min = 0f, max = 0f, avg = 0f, total = 0f;
                        int icount = 0, loss = 0;
                        for (String item : resData) {
                            if ((item.length() < 1) || (item.compareToIgnoreCase("-1.000") == 0))
                                continue;
                            float itemFloat = Float.parseFloat(item);
                            icount++;
                            // Zero marks min as unset, so the first counted value initialises it.
                            if (min > itemFloat || min == 0f) min = itemFloat;
                            if (max < itemFloat) max = itemFloat;
                            total += itemFloat;
                        }
                        // Example with count 4 and res "12.5;-1.000;10.0": two values count,
                        // giving min 10.0, max 12.5, avg 11.25 and loss (4-2)*100/4 = 50. The loss
                        // uses integer division, so 1 reply out of 3 gives 66.
                        if (icount != 0) avg = total / icount;
                        if (count != 0) loss = (count - icount) * 100 / count;
                        callbackData.put("ip", targetIp.getHostAddress());
                        // raw_info holds the same values separated by spaces, with both ends
                        // trimmed.
                        callbackData.put("raw_info", res.replaceAll(";", " ").trim());
                        callbackData.put("min_rtt", String.valueOf(min));
                        callbackData.put("max_rtt", String.valueOf(max));
                        callbackData.put("avg_rtt", String.valueOf(avg));
                        callbackData.put("pkg_loss_rate", String.valueOf((float) loss));
                        callbackData.put("send_pkg", String.valueOf(count));
                        callbackData.put("rece_pkg", String.valueOf(icount));
                        LogUtil.i("TGPA", String.format("remote server response:%s", res));
                    } else {
                        LogUtil.e("TGPA", "detect failed response:null");
                        resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                        resMsg = "detect failed response:null";
                    }
                }
            } catch (Exception e) {
                // Any exception gets the generic failure code, including an interrupted sleep or a
                // NumberFormatException while parsing the native result.
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("TGPA", String.format("Exceptin:%s\n", e.toString()));
            } finally {
                // Runs for every outcome, including DNS failure, so the callback always gets code,
                // msg, param, data and cmd; data stays empty unless the native ping returned a
                // result.
                try {
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);
                    jsonData.put("localTaskApi", detailData);
                    if (customCallback != null) {
                        customCallback.notifySystemInfo(jsonData.toString());
                    }

                    // Elapsed time includes the two-second resolution wait.
                    long executeTime = System.currentTimeMillis() - startTime;
                    // 上报数据
                    HashMap<String, String> msg = new HashMap<String, String>();
                    msg.put("type", rawData.type);
                    msg.put("cmd", rawData.cmd);
                    msg.put("name", rawData.name);
                    msg.put("param", LocalTaskParam.generateJsonStr(rawData));
                    msg.put("taskUuid", uuid);
                    msg.put("invokeCode", "");
                    msg.put("executeCode", String.valueOf(resCode));
                    msg.put("executeTime", String.valueOf(executeTime));
                    msg.put("executeResult", callbackData.toString());
                    ReportBase.report("localTaskApi", msg);
                } catch (Exception e) {
                    LogUtil.e("TGPA", String.format("Exceptin:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }
}
