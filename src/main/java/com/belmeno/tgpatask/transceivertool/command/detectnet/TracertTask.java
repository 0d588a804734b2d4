/*
 * Runs a native traceroute to a host and records the raw hop list, the number of hops, and whether
 * the last hop is the target address. Both methods check and read the parameters through
 * PingTask.intParam with the same defaults and bounds.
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

/** Server task "tracert": msg {host, maxHops 1-64, timeout ms}; the hops toward the host. */
public class TracertTask extends TNetCommandTask {

    public TracertTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
        super(name, taskID, type, msg, taskScene);
    }

    @Override
    public boolean checkParamValid() {
        return data.get("host") != null && data.get("host").length() >= 4
                && PingTask.intParam(data, "maxHops", 30, 1, 64) > 0 && PingTask.intParam(data, "timeout", 1000, 1, 5000) > 0;
    }

    @Override
    public void executeTask() {
        long start = System.currentTimeMillis();
        try {
            String ip = InetAddress.getByName(data.get("host")).getHostAddress();
            // The host is resolved first, so the native call and the reached test both use the
            // numeric address.
            String res = NativeManager.getInstance().tracert(ip, PingTask.intParam(data, "maxHops", 30, 1, 64),
                    PingTask.intParam(data, "timeout", 1000, 1, 5000));
            result.put("ip", ip);
            // Unlike the ping task, this task treats the reply as failed only when it starts with
            // -10;.
            if (res == null || res.startsWith("-10;")) {
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            } else {
                // Each semicolon-separated item is one hop. split drops trailing empty items, so a
                // reply that ends in ';' does not add a hop.
                String[] hops = res.split(";");
                result.put("hops", res);
                result.put("hop_num", String.valueOf(hops.length));
                result.put("reached", String.valueOf(hops[hops.length - 1].contains(" " + ip + " ")));
                status = TaskStatus.DONE.getKey();
                errorCode = ErrorCode.SUCCESS.getKey();
            }
        } catch (Exception e) {
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d tracert failed:%s", taskID, e));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
        }
        result.put("event_code", String.valueOf(errorCode));
        result.put("event_total_time", String.valueOf(System.currentTimeMillis() - start));
    }
}
