/*
 * Exercises the SDK's local commands, QoS handling, ping monitor and network probes under
 * Robolectric, against the test server held in Tgpa.SERVER. Each test checks three kinds of
 * output: the JSON answers the SDK hands to a registered callback, the files and requests the
 * server records, and the events reported to TDataMaster. Before each test the SDK is initialised
 * if needed, its control switches are reset to defaults, the callback is registered and the
 * network is set to connected LTE. Answers collect in one shared list that answer() polls by key
 * and marker text. Tests that wait for a repeated kind of answer clear that list first.
 */
package com.belmeno.tgpatask;

import static com.belmeno.tgpatask.Tgpa.SERVER;
import static com.belmeno.tgpatask.Tgpa.TM;
import static com.belmeno.tgpatask.Tgpa.event;
import static com.belmeno.tgpatask.Tgpa.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.telephony.TelephonyManager;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.NetworkInfoParam;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfo;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfoCallback;
import com.belmeno.tgpatask.transceivertool.local.QosService;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * RealSleep makes SystemClock.sleep block in wall time, which the real-time waits and thread-state
 * checks below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleep.class)
public class LocalTasksTest {
    /**
     * Holds every answer in arrival order. It is copy-on-write so the test thread can stream over
     * it while callbacks append from other threads.
     */
    private final List<JSONObject> answers = new CopyOnWriteArrayList<>();
    /**
     * Parses each answer and returns 0. Malformed JSON is rethrown as IllegalStateException to
     * whoever invoked the callback, not dropped.
     */
    private final VmpCallback callback = json -> {
        try {
            answers.add(new JSONObject(json));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    };

    @Before
    public void setUp() throws Exception {
        // init sets the SDK up only the first time and then waits for it to report available.
        // control() with no overrides reapplies the default switches, undoing tests that turned
        // one off, such as qosAvailable.
        Tgpa.init();
        Tgpa.control();
        // Calls with no callback argument, such as startQos, deliver their qosInfo answers through
        // this registration.
        TM.registerCallback(callback);
        // Every test starts on connected cellular LTE. The Wi-Fi refusal test switches this
        // itself.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
    }

    private static void network(int type, int subtype) {
        // Replaces the active network on Robolectric's ConnectivityManager shadow with a
        // connected, available one of the given type and subtype. Wi-Fi is passed with subtype 0.
        ConnectivityManager cm = TM.getAppContext().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, subtype, true, State.CONNECTED));
    }

    /** The callback's answer under key whose JSON text contains marker. */
    private JSONObject answer(String key, String marker) throws Exception {
        // Polls for up to 20 seconds and then returns the first match in arrival order. An older
        // answer with the same key and marker therefore wins over a newer one.
        waitFor(() -> answers.stream().anyMatch(a -> a.has(key) && a.toString().contains(marker)));
        return answers.stream().filter(a -> a.has(key) && a.toString().contains(marker)).findFirst().get().getJSONObject(key);
    }

    private static String request(String cmd, String param) {
        // Splices param in as raw JSON, so it must already be an object literal. cmd is inserted
        // unescaped.
        return "{\"cmd\":\"" + cmd + "\",\"type\":\"local\",\"name\":\"t4\",\"param\":" + param + "}";
    }

    private static String appFile(String name, String text) {
        // Writes under the app's external files dir, which uploadFile accepts, and returns that
        // path for the request to quote.
        File file = new File(FileUtil.getExFileDir(TM.getAppContext()), name);
        file.getParentFile().mkdirs();
        FileUtil.saveFile(file.getPath(), text);
        return file.getPath();
    }

    @Test
    public void localTaskApiRunsEachCommand() throws Exception {
        TM.localTaskApi(request("customPipe", "{\"cmdId\":\"c-42\"}"), callback);
        // customPipe's result is itself a JSON string. It must carry the openid given to TM.init
        // in Tgpa.init.
        JSONObject pipe = new JSONObject(answer("localTaskApi", "c-42").getJSONObject("data").getString("result"));
        assertEquals("openid-q108", pipe.getString("openid"));

        // All three loopback pings must return, giving rece_pkg "3" and a loss rate of "0.0", both
        // as strings.
        TM.localTaskApi(request("icmpDetect", "{\"host\":\"127.0.0.1\",\"count\":\"3\"}"), callback);
        JSONObject icmp = answer("localTaskApi", "icmpDetect").getJSONObject("data");
        assertEquals("3", icmp.getString("rece_pkg"));
        assertEquals("0.0", icmp.getString("pkg_loss_rate"));

        String game = appFile("game/save.dat", "level 3");
        TM.localTaskApi(request("uploadFile", "{\"filename\":\"" + game + "\"}"), callback);
        assertEquals(0, answer("localTaskApi", "save.dat").getInt("code"));
        // Only the first stored byte is checked, and it is 'P', not the 'l' of the written text,
        // so the stored bytes are not the raw file.
        assertEquals('P', SERVER.storedFiles.get("save.dat")[0]);

        String log = appFile("game/bug.log", "crash at 3");
        String shot = appFile("game/bug.png", "png");
        // Log and photo paths go in as JSON arrays. The photo must be stored under a name starting
        // uploadPhotoFile_, and a report with ENQ_localTaskApiTapd must reach /task/report_data.
        // That report is polled for, since it may arrive after the answer.
        TM.localTaskApi(request("uploadTapdFile", "{\"apkVersion\":\"1\",\"resVersion\":\"1\",\"pipelineName\":\"p\",\"buildID\":\"b\","
                + "\"testerName\":\"t\",\"testerAccount\":\"a\",\"openID\":\"o\",\"logPath\":[\"" + log + "\"],\"photoPath\":[\"" + shot + "\"]}"), callback);
        // Unlike uploadFile, this answer's code is compared as a string.
        assertEquals("0", answer("localTaskApi", "bug.log").getString("code"));
        assertTrue(SERVER.storedFiles.keySet().stream().anyMatch(n -> n.startsWith("uploadPhotoFile_")));
        waitFor(() -> SERVER.requests("/task/report_data").stream().anyMatch(b -> b.contains("ENQ_localTaskApiTapd")));

        // The duration 300 must come back as qosDuration. Stopping the same ip must then report
        // qosState false.
        TM.localTaskApi(request("startQos", "{\"ip\":\"127.0.0.1\",\"duration\":\"300\"}"), callback);
        assertEquals(300, answer("localTaskApi", "startQos").getJSONObject("data").getInt("qosDuration"));
        TM.localTaskApi(request("stopQos", "{\"ip\":\"127.0.0.1\"}"), callback);
        assertFalse(answer("localTaskApi", "stopQos").getJSONObject("data").getBoolean("qosState"));
    }

    @Test
    public void uploadFileRefusesAFileOutsideTheAppFolders() throws Exception {
        // The folder is named after the package plus .bak, so the path contains the package name
        // yet lies in the temp dir. The SDK must answer ERROR_PRIVATE_FILE.
        File outside = new File(System.getProperty("java.io.tmpdir"), TM.getAppContext().getPackageName() + ".bak/save.dat");
        outside.getParentFile().mkdirs();
        FileUtil.saveFile(outside.getPath(), "level 3");
        TM.localTaskApi(request("uploadFile", "{\"filename\":\"" + outside.getPath() + "\"}"), callback);
        // The answer echoes the path, so ".bak" picks this answer out.
        assertEquals(ErrorCode.ERROR_PRIVATE_FILE.getKey(), answer("localTaskApi", ".bak").getInt("code"));
        outside.delete();
    }

    @Test
    public void qosAddedWhileCancelAllRunsIsKept() throws Exception {
        QosService qos = QosService.getInstance();
        // QosService is a singleton, so QoS left over from earlier tests is cancelled first.
        qos.cancelQosAll();
        HashMap<String, String> first = new HashMap<>();
        first.put("127.0.0.5", "inst-5");
        qos.addQosInfo(first, 300);
        // Set before the cancel starts, so that cancelQosAll's /enq/stopQos request is held until
        // the countdown below.
        SERVER.stopQosHold = new CountDownLatch(1);
        // Counts earlier stop requests so the wait detects the one this cancel sends.
        int stops = SERVER.requests("/enq/stopQos").size();
        Thread cancel = new Thread(qos::cancelQosAll);
        cancel.start();
        waitFor(() -> SERVER.requests("/enq/stopQos").size() > stops);
        HashMap<String, String> second = new HashMap<>();
        second.put("127.0.0.6", "inst-6");
        Thread add = new Thread(() -> qos.addQosInfo(second, 300));
        add.start();
        // The add may block until the cancel finishes, so it gets up to a second here and is
        // joined again after the release.
        add.join(1000); // the cancel still waits for the server
        SERVER.stopQosHold.countDown();
        cancel.join();
        add.join();
        SERVER.stopQosHold = null;
        // The entry present when cancelQosAll began must be gone, and the one added during it must
        // survive.
        assertFalse(qos.isQosByIp("127.0.0.5"));
        assertTrue(qos.isQosByIp("127.0.0.6"));
        // Leaves the singleton with no QoS for later tests.
        qos.cancelQosAll();
    }

    @Test
    public void startQosKeepsTheRecordAndStopQosEndsIt() throws Exception {
        // The record file in the external files dir must gain the ip on startQos and lose it on
        // stopQos.
        File record = new File(FileUtil.getExFileDir(TM.getAppContext()), ConfigConsts.QOSLOCALFILE);
        TM.startQos("127.0.0.1");
        // The qosUuid from this answer ties it to an ENQ_qosInfo event, which must have eventcode
        // "0".
        JSONObject info = answer("qosInfo", "true");
        assertTrue(info.getInt("qosStartUnixTimestamp") > 0);
        assertTrue(FileUtil.getStringFromFile(record.getPath()).contains("127.0.0.1"));
        assertEquals("0", event("ENQ_qosInfo", "qosUuid", info.getString("qosUuid")).get("eventcode"));

        // Cleared because the start's qosInfo answer could also contain "false".
        answers.clear();
        TM.stopQos("127.0.0.1");
        assertFalse(answer("qosInfo", "false").getBoolean("qosState"));
        assertFalse(FileUtil.getStringFromFile(record.getPath()).contains("127.0.0.1"));
    }

    @Test
    public void qosIsRefusedOffCellularAndWithoutSuccessFromTheServer() throws Exception {
        // On Wi-Fi, startQos must answer ERROR_NETENV_UNSUPPORT as a string code.
        network(ConnectivityManager.TYPE_WIFI, 0);
        TM.localTaskApi(request("startQos", "{\"ip\":\"127.0.0.2\"}"), callback);
        assertEquals(ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr(), answer("localTaskApi", "127.0.0.2").getString("code"));

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR);
        // Back on cellular (NR), QoS for the IPv6 loopback must fail at the server. That shows as
        // an ENQ_qosInfo event whose ip is the bracketed address, with an empty qosUuid and qosIp
        // "[]".
        TM.startQos("0:0:0:0:0:0:0:1");
        assertEquals("", event("ENQ_qosInfo", "ip", "[0:0:0:0:0:0:0:1]").get("qosUuid"));
        assertEquals("[]", event("ENQ_qosInfo", "ip", "[0:0:0:0:0:0:0:1]").get("qosIp"));
    }

    @Test
    public void localMonitorPingsUntilStopped() throws Exception {
        // 0 means the monitor started. Its answers are tagged with the extendData "room-9".
        assertEquals(0, TM.startLocalMonitor("127.0.0.1", "room-9", callback));
        JSONObject ping = answer("pingMonitor", "room-9");
        assertTrue(ping.getDouble("rtt") >= 0);
        assertEquals(0, TM.stopLocalMonitor());
        // Waits for the monitor's final report before taking the count.
        event("ENQ_pingMonitor", "extendData", "room-9");
        long seen = answers.stream().filter(a -> a.has("pingMonitor")).count();
        // 1.2 s of real sleep gives a still-running monitor time to deliver more answers, which
        // would fail the check.
        Thread.sleep(1200);
        assertEquals(seen, answers.stream().filter(a -> a.has("pingMonitor")).count());
    }

    @Test
    @SuppressWarnings("removal")
    public void noMonitorCallbackAfterStopLocalMonitorReturns() throws Exception {
        // Only this test turns qosAvailable off; setUp's control() restores it.
        Tgpa.control("qosAvailable", false);
        assertEquals(0, TM.startLocalMonitor("127.0.0.3", "room-5", callback));
        // Finds the monitor thread by its name suffix, which is the target ip.
        Thread monitor = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().endsWith("_127.0.0.3")).findFirst().get();
        // The 10-second limit is checked only while waiting for the monitor to sleep.
        long end = System.currentTimeMillis() + 10000;
        int tries = 0;
        do { // suspends the monitor inside the ping after it wakes (0-10 us later), so that the stop lands there
            monitor.resume();
            // Waits for the monitor to sleep between pings, then spins until it wakes.
            while (monitor.getState() != Thread.State.TIMED_WAITING) {
                assertTrue(System.currentTimeMillis() < end);
            }
            while (monitor.getState() == Thread.State.TIMED_WAITING) {
                Thread.onSpinWait();
            }
            // The extra spin cycles through 0, 5000 and 10000 ns: tries 0, 1, 2, 3 give 0, 5000,
            // 10000, 0. This varies where the suspension lands.
            for (long t = System.nanoTime() + 5000L * (tries++ % 3); System.nanoTime() < t; ) {
                Thread.onSpinWait();
            }
            monitor.suspend();
        } while (!Arrays.toString(monitor.getStackTrace()).startsWith("[" + NativeManager.class.getName()));
        // Stop is called while the ping is frozen. Once stop has returned, the resumed ping must
        // add no pingMonitor answer.
        assertEquals(0, TM.stopLocalMonitor());
        long seen = answers.stream().filter(a -> a.has("pingMonitor")).count();
        monitor.resume();
        event("ENQ_pingMonitor", "extendData", "room-5");
        assertEquals(seen, answers.stream().filter(a -> a.has("pingMonitor")).count());
    }

    @Test
    public void localMonitorReportsTheQosRunningAtItsStart() throws Exception {
        TM.startQos("127.0.0.1");
        // Keeps the uuid of the QoS running before the monitor starts.
        String uuid = answer("qosInfo", "true").getString("qosUuid");
        answers.clear();
        assertEquals(0, TM.startLocalMonitor("127.0.0.1", "room-6", callback));
        answer("qosInfo", "true"); // the monitor's own QoS, which replaces the id
        assertEquals(0, TM.stopLocalMonitor());
        // The monitor's report must carry the earlier uuid, not its own QoS's.
        assertEquals(uuid, event("ENQ_pingMonitor", "extendData", "room-6").get("qosUuid"));
    }

    @Test
    public void queryIpInfoAnswersOperatorAndPlace() throws Exception {
        TM.queryIpInfo("127.0.0.1", callback);
        JSONObject info = answer("queryIpInfo", "127.0.0.1");
        assertEquals(0, info.getInt("code"));
        assertEquals("loopback", info.getJSONObject("data").getString("operator"));
    }

    private static NetworkInfoParam probe(String session, int count, int waittime) {
        // Probes loopback only. sotimeout and duration are fixed; count and waittime vary per
        // test. The session id reappears as event_id in the ENQ_detect report.
        return new NetworkInfoParam.Builder().ips(new ArrayList<>(Collections.singletonList("127.0.0.1")))
                .count(count).sotimeout(500).waittime(waittime).duration(400).localSessionId(session).build();
    }

    /**
     * Records each callback in thread-safe lists so tests can count how often each fired.
     */
    private static class Probes implements NetworkInfoCallback {
        final List<ArrayList<NetworkInfo>> delays = new CopyOnWriteArrayList<>();
        final List<String> bandwidths = new CopyOnWriteArrayList<>();

        @Override
        public void notifyDelayInfo(ArrayList<NetworkInfo> infos) {
            delays.add(infos);
        }

        @Override
        public void notifyBandwidth(String json) {
            bandwidths.add(json);
        }
    }

    @Test
    public void delayProbeCallsBackOnceEvenWhenTheWaitRunsOut() throws Exception {
        NetworkInfo.lossDetectAvailable = true;
        Probes probes = new Probes();
        // 600 probes may outlast waittime 2000. Exactly one delay callback must still be made by
        // the time the report appears.
        assertEquals(0, TM.detectNetDelayInfo(probe("t8", 600, 2000), probes));
        event("ENQ_detect", "event_id", "t8");
        assertEquals(1, probes.delays.size());
        String detail = probes.delays.get(0).get(0).generateDetail();
        // The detail must start with the ip twice, two spaces and a bracket, and must contain no
        // "-1".
        assertTrue(detail, detail.startsWith("127.0.0.1 127.0.0.1  [") && !detail.contains("-1"));
    }

    @Test
    public void delayAndLossProbeCountsEveryReply() throws Exception {
        Probes probes = new Probes();
        assertEquals(0, TM.detectDelayAndPkgLossInfo(probe("t9", 5, 5000), probes));
        event("ENQ_detect", "event_id", "t9");
        // The report's method must be "icmp", and the average loss over the five replies must be
        // 0.
        assertEquals("icmp", event("ENQ_detect", "event_id", "t9").get("method"));
        assertEquals(0f, probes.delays.get(0).get(0).getAvgLoss(), 0f);
    }

    @Test
    public void bandwidthProbeMeasuresTheTestDownload() throws Exception {
        Probes probes = new Probes();
        assertEquals(0, TM.detectBandwidthInfo(probe("t10", 1, 5000), probes));
        waitFor(() -> probes.bandwidths.size() == 1);
        JSONObject result = new JSONObject(probes.bandwidths.get(0));
        assertTrue(result.getBoolean("result"));
        // The answer JSON must have result true and a positive data.bandwidth.
        assertTrue(result.getJSONObject("data").getDouble("bandwidth") > 0);
    }

    @Test
    public void bandwidthProbeHangsUpWhenItsWindowEnds() throws Exception {
        Probes probes = new Probes();
        assertEquals(0, TM.detectBandwidthInfo(probe("t10", 1, 5000), probes));
        waitFor(() -> probes.bandwidths.size() == 1);
        // After the callback, the server's count of open downloads must fall to 0.
        waitFor(() -> SERVER.openDownloads.get() == 0);
    }

    private static int openFiles() {
        // Reads Linux's /proc/self/fd. Where that directory is missing, list() returns null and
        // this throws NullPointerException.
        return new File("/proc/self/fd").list().length;
    }

    private static void waitForThreadEnd(String name) throws Exception {
        // Matches the exact thread name. It passes at once if no such thread exists yet.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(name)));
    }

    @Test
    public void delayProbeRunsAgainOnFreshCountsAndClosesItsSockets() throws Exception {
        // With icmpAvailable off and loss detection on, the constructor's 30 is the number of
        // comma-separated values expected in the detail.
        NetworkInfo.icmpAvailable = false;
        NetworkInfo.lossDetectAvailable = true;
        NetworkInfo probe = new NetworkInfo("localhost", 32, 30, 400, 500);
        int files = openFiles();
        // Two runs on the same object must each give 30 values, not an accumulated 60, with zero
        // loss.
        for (int run = 0; run < 2; run++) {
            probe.startDelayDetect();
            waitForThreadEnd("transceiverDetectNetThread_localhost");
            assertEquals(30, probe.generateDetail().split(",").length);
            assertEquals(0f, probe.getAvgLoss(), 0f);
        }
        // Fewer than 10 new descriptors may remain across both runs.
        assertTrue(openFiles() < files + 10);
    }

    @Test
    public void rateProbeRunsAgainAfterAStopAndFreesItsPort() throws Exception {
        List<SocketAddress> clients = new CopyOnWriteArrayList<>();
        // UDP server on loopback port 41000. Closing it at the end of the try block makes receive
        // throw, which ends its thread.
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 41000))) {
            new Thread(() -> {
                try {
                    while (true) { // three 100-byte packets for each request, then silence
                        DatagramPacket request = new DatagramPacket(new byte[64], 64);
                        server.receive(request);
                        // Records where each request came from, so the probe's port can be tested
                        // afterwards.
                        clients.add(request.getSocketAddress());
                        for (int i = 0; i < 3; i++) {
                            server.send(new DatagramPacket(new byte[100], 100, request.getSocketAddress()));
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
            NetworkInfo probe = new NetworkInfo("localhost", 32, 1, 400, 500);
            // A stop before any start must not keep the following start from running.
            probe.stopRateDetect();
            probe.startRateDetect();
            // Waits inside the try so the server is still answering while the probe runs.
            waitForThreadEnd("transceiverDetectRateThread_localhost");
        }
        // The log must show count=3 for the three packets sent back.
        assertTrue(LogUtil.getRecentLines().stream().anyMatch(l -> l.contains("[NetworkInfo.udpDetectRate]127.0.0.1 count=3 ")));
        // Binding to the address the probe sent from throws if the probe still holds that port.
        new DatagramSocket(clients.get(0)).close(); // the probe's port is free again
    }

    @Test
    public void badRequestsAreRefusedAtOnce() throws Exception {
        // A count of 201 must be refused as invalid, and the unknown command "teleport" with
        // ERROR_PROCESS_NO_CMD.
        TM.localTaskApi(request("icmpDetect", "{\"host\":\"127.0.0.1\",\"count\":\"201\"}"), callback);
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey(), answer("localTaskApi", "201").getInt("code"));
        TM.localTaskApi(request("teleport", "{}"), callback);
        assertEquals(ErrorCode.ERROR_PROCESS_NO_CMD.getKey(), answer("localTaskApi", "teleport").getInt("code"));
        // A count of 20001 must be refused with ERROR_PARAM_TASK_INVALID as the synchronous return
        // value.
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey(), TM.detectNetDelayInfo(probe("bad", 20001, 5000), new Probes()));

        // With a null callback, no customPipe request may reach /enq/custompipe within half a
        // second.
        TM.localTaskApi(request("customPipe", "{\"cmdId\":\"no-callback\"}"), null);
        Thread.sleep(500);
        assertFalse(SERVER.requests("/enq/custompipe").stream().anyMatch(b -> b.contains("no-callback")));
    }
}
