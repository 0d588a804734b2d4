/*
 * Pings a host through the native layer and turns its semicolon-separated reply into minimum,
 * maximum and average round-trip times and a loss rate. intParam is shared with the other detect
 * tasks. checkParamValid rejects any parameter that intParam maps to -1, and executeTask reads the
 * same keys with the same defaults and bounds, so the two methods agree.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;

/** Server task "ping": msg {host, count 1-100, size 16-1472, interval ms, timeout ms}. */
public class PingTask extends TNetCommandTask {

    public PingTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
        super(name, taskID, type, msg, taskScene);
    }

    /** The msg value as an int within [min, max], def when absent, -1 when invalid. */
    static int intParam(HashMap<String, String> msg, String key, int def, int min, int max) {
        // A default is returned without a range check, so it must itself lie within [min, max].
        // For size, a missing value gives 32, "8" gives -1 and "64" gives 64.
        String value = msg.get(key);
        if (value == null) {
            return def;
        }
        try {
            int v = Integer.parseInt(value.trim());
            return v < min || v > max ? -1 : v;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public boolean checkParamValid() {
        return data.get("host") != null && data.get("host").length() >= 4
                && intParam(data, "count", 4, 1, 100) > 0 && intParam(data, "size", 32, 16, 1472) > 0
                && intParam(data, "interval", 200, 1, 2000) > 0 && intParam(data, "timeout", 1000, 1, 5000) > 0;
    }

    @Override
    public void executeTask() {
        long start = System.currentTimeMillis();
        int count = intParam(data, "count", 4, 1, 100);
        try {
            String ip = InetAddress.getByName(data.get("host")).getHostAddress();
            result.put("ip", ip);
            // The payload is a new, zero-filled byte array of the requested size.
            String res = NativeManager.getInstance().ping(ip, new byte[intParam(data, "size", 32, 16, 1472)], count,
                    intParam(data, "interval", 200, 1, 2000), intParam(data, "timeout", 1000, 1, 5000));
            // A null reply, or one that holds the token -10;, is treated as a failed ping and is
            // not parsed.
            if (res == null || res.contains("-10;")) {
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            } else {
                float min = -1, max = -1, total = 0;
                int received = 0;
                for (String item : res.split(";")) {
                    // Empty items and negative values count as lost packets and are skipped. A
                    // non-numeric item throws and ends in the outer catch.
                    float rtt = item.length() > 0 ? Float.parseFloat(item) : -1;
                    if (rtt < 0) {
                        continue;
                    }
                    // The first valid time sets min, because min starts at -1 and would otherwise
                    // stay below every real time.
                    min = received == 0 || rtt < min ? rtt : min;
                    max = Math.max(max, rtt);
                    total += rtt;
                    received++;
                }
                result.put("raw_info", res);
                result.put("min_rtt", String.format(Locale.ENGLISH, "%.3f", min));
                result.put("max_rtt", String.format(Locale.ENGLISH, "%.3f", max));
                result.put("avg_rtt", String.format(Locale.ENGLISH, "%.3f", received > 0 ? total / received : -1));
                // Loss is measured against the requested count. For example, reply "12.5;-1;14.0"
                // with count 4 gives min 12.500, max 14.000, avg 13.250 and loss 50.00.
                result.put("pkg_loss_rate", String.format(Locale.ENGLISH, "%.2f", (count - received) * 100f / count));
                status = TaskStatus.DONE.getKey();
                errorCode = ErrorCode.SUCCESS.getKey();
            }
        } catch (Exception e) {
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d ping failed:%s", taskID, e));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
        }
        result.put("event_code", String.valueOf(errorCode));
        result.put("event_total_time", String.valueOf(System.currentTimeMillis() - start));
    }
}
