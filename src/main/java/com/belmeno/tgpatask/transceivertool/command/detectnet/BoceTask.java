/*
 * Runs a TCP connect test against one host and port and fills result with the time of each
 * attempt, the success count and the average. checkParamValid and executeTask read the same msg
 * keys through PingTask.intParam with the same defaults and bounds, so a value that passed
 * validation is read back unchanged. Port has no default, so a missing port fails validation.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/** Server task "boce", a dial test: msg {host, port, count 1-20, timeout ms}; TCP connect times. */
public class BoceTask extends TNetCommandTask {

    public BoceTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
        super(name, taskID, type, msg, taskScene);
    }

    @Override
    public boolean checkParamValid() {
        // Every lower bound is at least 1, so a result above zero means the value was in range or
        // defaulted. intParam's -1 marks a value that is out of range or not a number.
        return data.get("host") != null && data.get("host").length() >= 4
                && PingTask.intParam(data, "port", -1, 1, 65535) > 0
                && PingTask.intParam(data, "count", 3, 1, 20) > 0 && PingTask.intParam(data, "timeout", 3000, 1, 10000) > 0;
    }

    @Override
    public void executeTask() {
        long start = System.currentTimeMillis();
        int port = PingTask.intParam(data, "port", -1, 1, 65535);
        int count = PingTask.intParam(data, "count", 3, 1, 20);
        int timeout = PingTask.intParam(data, "timeout", 3000, 1, 10000);
        try {
            // The name is resolved once, so every attempt connects to the same address; a
            // resolution failure lands in the outer catch.
            String ip = InetAddress.getByName(data.get("host")).getHostAddress();
            ArrayList<Long> times = new ArrayList<>();
            long total = 0;
            int success = 0;
            for (int i = 0; i < count; i++) {
                long begin = System.nanoTime();
                // Each attempt uses a new socket that try-with-resources closes. A failed or
                // timed-out attempt records -1 and the loop goes on.
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(ip, port), timeout);
                    // Elapsed nanoseconds become whole milliseconds, truncated; for example,
                    // 12,700,000 ns gives 12.
                    long ms = (System.nanoTime() - begin) / 1000000;
                    times.add(ms);
                    total += ms;
                    success++;
                } catch (Exception e) {
                    times.add(-1L);
                }
            }
            result.put("ip", ip);
            result.put("port", String.valueOf(port));
            result.put("connect_times", times.toString());
            result.put("success_num", String.valueOf(success));
            // The average covers successful attempts only. For example, times [10, -1, 20] give
            // success 2 and avg "15.00"; with no success the average is "-1.00".
            result.put("avg_time", String.format(Locale.ENGLISH, "%.2f", success > 0 ? (float) total / success : -1f));
            status = success > 0 ? TaskStatus.DONE.getKey() : TaskStatus.FAILED.getKey();
            errorCode = success > 0 ? ErrorCode.SUCCESS.getKey() : ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        } catch (Exception e) {
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d boce failed:%s", taskID, e));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
        }
        result.put("event_code", String.valueOf(errorCode));
        result.put("event_total_time", String.valueOf(System.currentTimeMillis() - start));
    }
}
