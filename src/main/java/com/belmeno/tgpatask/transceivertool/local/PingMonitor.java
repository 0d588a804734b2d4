/*
 * Runs a ping loop on its own thread. startMonitor checks the input, calls stopMonitor and starts
 * a thread that pings once, sleeps freq ms and repeats while the volatile running flag holds and
 * the time limit has not passed. stopMonitor clears the flag and interrupts the thread. However
 * the loop ends, monitor then sums the samples and sends one report.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Pings one address every freq ms for duration seconds (or until stopMonitor), hands each result
 * to the callback as {"pingMonitor":{..}} and reports the run as ENQ_pingMonitor.
 */
public class PingMonitor {
    private static final int DEFAULT_DURATION_SEC = 3600;
    private static final int DEFAULT_FREQ_MS = 1000;
    /**
     * Written under the lock by start and stop and read without it by the worker, hence volatile.
     */
    private volatile boolean running = false;
    private Thread monitorThread;

    public int startMonitor(String ip, String extendData, VmpCallback callback) {
        return startMonitor(ip, DEFAULT_DURATION_SEC, DEFAULT_FREQ_MS, extendData, callback);
    }

    public synchronized int startMonitor(final String ip, final int duration, final int freq, final String extendData,
                                         final VmpCallback callback) {
        if (ip == null || ip.length() < 4 || duration < 1 || freq < 1) {
            LogUtil.e("TGPA", "ping monitor: invalid param");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        stopMonitor();
        running = true;
        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                monitor(ip, duration, freq, extendData == null ? "" : extendData, callback);
            }
        }, "transceiverPingMonitor_" + ip);
        monitorThread.start();
        return ErrorCode.SUCCESS.getKey();
    }

    public synchronized int stopMonitor() {
        running = false;
        // The interrupt ends a pending sleep with InterruptedException, and monitor still sends
        // its report after that.
        if (monitorThread != null && monitorThread.isAlive()) {
            monitorThread.interrupt();
        }
        monitorThread = null;
        return ErrorCode.SUCCESS.getKey();
    }

    private void monitor(String ip, int duration, int freq, String extendData, VmpCallback callback) {
        long start = System.currentTimeMillis();
        String qosEventId = QosService.getInstance().getQosEventId(ip);
        ArrayList<Float> rtts = new ArrayList<>();
        String address = ip;
        int eventCode = ErrorCode.SUCCESS.getKey();
        try {
            // The address is resolved once. A host name that fails to resolve ends the run before
            // any ping, and the report then carries zero packets and ERROR_TASK_FAIL_UNKNOWN.
            address = InetAddress.getByName(ip).getHostAddress();
            // duration * 1000L is computed as a long, so the default 3600 becomes 3,600,000 ms,
            // and large durations do not overflow an int.
            while (running && System.currentTimeMillis() - start < duration * 1000L) {
                // Sends one 32-byte packet per cycle with a timeout of freq or 1000 ms, whichever
                // is smaller: freq 500 gives 500, and freq 5000 gives 1000.
                String res = NativeManager.getInstance().ping(address, new byte[32], 1, 0, Math.min(freq, 1000));
                // A stop that lands during the ping discards this sample.
                if (!running) {
                    break;
                }
                float rtt = -1;
                // A null result or "-10;" counts as -1. Otherwise the first field is the
                // round-trip time, and a lost packet's "-1.000" also parses to -1.
                if (res != null && !res.contains("-10;")) {
                    rtt = Float.parseFloat(res.split(";")[0]);
                }
                rtts.add(rtt);
                if (callback != null) {
                    JSONObject detail = new JSONObject();
                    detail.put("ip", address);
                    detail.put("rtt", rtt);
                    detail.put("seq", rtts.size());
                    detail.put("extendData", extendData);
                    detail.put("qosState", QosService.getInstance().isQosByIp(ip));
                    callback.notifySystemInfo(new JSONObject().put("pingMonitor", detail).toString());
                }
                // The sleep follows the ping, so samples are spaced freq ms plus the ping's own
                // time.
                Thread.sleep(freq);
            }
        } catch (InterruptedException e) {
            LogUtil.i("TGPA", "ping monitor stopped: " + ip);
        } catch (Exception e) {
            LogUtil.e("TGPA", "ping monitor failed:" + e);
            eventCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        }
        int received = 0;
        float total = 0;
        // Only non-negative samples count as received; for example, [20.5, -1, 30.5] gives
        // send_pkg 3, rece_pkg 2 and avg_rtt 25.500.
        for (float rtt : rtts) {
            if (rtt >= 0) {
                received++;
                total += rtt;
            }
        }
        HashMap<String, String> msg = new HashMap<>();
        msg.put("ip", address);
        msg.put("extendData", extendData);
        msg.put("rtt", new JSONArray(rtts).toString());
        msg.put("send_pkg", String.valueOf(rtts.size()));
        msg.put("rece_pkg", String.valueOf(received));
        // Locale.ENGLISH keeps a dot as the decimal sign; with nothing received, the average is
        // -1.000.
        msg.put("avg_rtt", String.format(Locale.ENGLISH, "%.3f", received > 0 ? total / received : -1f));
        msg.put("qosUuid", qosEventId == null ? "" : qosEventId);
        msg.put("qosTag", QosService.getInstance().getQosEventTag());
        msg.put("event_code", String.valueOf(eventCode));
        msg.put("event_total_time", String.valueOf(System.currentTimeMillis() - start));
        ReportBase.report("pingMonitor", msg);
    }
}
