/*
 * Looks up an address through one POST to the configured host. The input is checked on the calling
 * thread, and the network work runs on a cached pool thread. After the callback check, every
 * outcome (rejected input, no response, a refused or unreadable answer, or success) goes through
 * answer, so the callback sees one JSON shape.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Asks the ENQ server (enq/ipinfo) for an address's operator and place; the answer reaches the
 * callback as {"queryIpInfo":{code, msg, ip, data:{operator, country, province, city}}}.
 */
public class IpInfoQuery {

    public void queryIpOperatorAndAttribution(final String ip, final VmpCallback callback) {
        // Without a callback there is nowhere to report, so the call only logs and returns.
        if (callback == null) {
            LogUtil.e("TGPA", "queryIpInfo: callback is null");
            return;
        }
        // An address shorter than four characters, such as "1.2", or a missing app context is
        // answered at once on the caller's thread, with empty data.
        if (ip == null || ip.length() < 4 || TransceiverManager.getInstance().getAppContext() == null) {
            answer(callback, ip, ErrorCode.ERROR_PARAM_TASK_INVALID, "invalid ip or not init", new JSONObject());
            return;
        }
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> param = new HashMap<>();
                param.put("ip", ip);
                HttpUtil client = new HttpUtil();
                client.setmConnectTimeout(3000);
                client.setmReadTimeout(3000);
                String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/ipinfo");
                String res = client.post(url, new CustomPipeReq(param).generatePostParam());
                if (res == null) {
                    answer(callback, ip, ErrorCode.ERROR_HTTP_RESP_NULL, "no response from remote svr", new JSONObject());
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(res);
                    // getInt throws when code is missing, and getJSONObject throws when data is
                    // missing; both land in the catch below, with the exception text as msg.
                    if (obj.getInt("code") != 0) {
                        // optString gives an empty msg when the answer has no errmsg.
                        answer(callback, ip, ErrorCode.ERROR_HTTP_RESP_INVALID, obj.optString("errmsg"), new JSONObject());
                    } else {
                        answer(callback, ip, ErrorCode.SUCCESS, "ok", obj.getJSONObject("data"));
                    }
                } catch (Exception e) {
                    answer(callback, ip, ErrorCode.ERROR_HTTP_RESP_INVALID, e.toString(), new JSONObject());
                }
            }
        });
    }

    /**
     * A null ip is written as an empty string, and any exception while building or delivering the
     * answer is logged rather than rethrown to the worker.
     */
    private static void answer(VmpCallback callback, String ip, ErrorCode code, String msg, JSONObject data) {
        try {
            JSONObject detail = new JSONObject();
            detail.put("code", code.getKey());
            detail.put("msg", msg);
            detail.put("ip", ip == null ? "" : ip);
            detail.put("data", data);
            callback.notifySystemInfo(new JSONObject().put("queryIpInfo", detail).toString());
        } catch (Exception e) {
            LogUtil.e("TGPA", "queryIpInfo callback failed:" + e);
        }
    }
}
