/*
 * Robolectric tests that drive the task SDK through the Tgpa fixture and the shared manager TM.
 * Each test starts from an initialised SDK, queues tasks with Tgpa.runQueue, and then checks the
 * events the SDK reported through event(name, key, value) or the request bodies the stub server
 * recorded through SERVER.requests(path). Because TM is shared, fields such as localIp4, randomUrl
 * and localDns4 set during a queue run are read straight from it afterwards.
 */
package com.belmeno.tgpatask;

import static com.belmeno.tgpatask.Tgpa.SERVER;
import static com.belmeno.tgpatask.Tgpa.TM;
import static com.belmeno.tgpatask.Tgpa.event;
import static com.belmeno.tgpatask.Tgpa.task;
import static com.belmeno.tgpatask.Tgpa.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmeno.tgpatask.transceivertool.command.autotask.AutoDnsTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.ControlConfig;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.tencent.tdm.TDataMaster;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleep.class)
public class TransceiverManagerTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test sees the cloud control answer already applied;
        // taskSwitchOffRefusesStartAndStop later calls control with a key and value to turn one
        // switch off.
        Tgpa.init();
        Tgpa.control();
    }

    @Test
    public void initFetchesCloudControlAndReportsInit() throws Exception {
        // get(0) takes the first cloud control body recorded on that path; the prefix pins the SDK
        // type, platform and package fields and their order at the start of the form.
        String form = SERVER.requests("/cloudctrl/cloud_ctrl").get(0);
        assertTrue(form, form.startsWith("sdk_type=task&plat_type=Android&pkg_name=com.tencent.Q108&"));
        // Later requests must go to the stub server, so the base config's host has to equal the
        // server's host.
        assertEquals(SERVER.host(), TM.getBaseConfig().getHost());
        // Two lookups of the same event by different fields check that the init report carries
        // both the xid and the open id.
        assertEquals("start", event("ENQ_init", "xid", "xid-q108").get("initMethod"));
        Map<String, String> init = event("ENQ_init", "open_id", "openid-q108");
        assertEquals("1.3.4.3", init.get("sdk_version"));
        assertEquals("task", init.get("sdk_type"));
    }

    @Test
    public void startRunsEachServerTaskAndReportsIt() throws Exception {
        // A two-line log is written under the external files dir so that task 706, whose filename
        // is game/run.log relative to that dir, has a file to upload.
        File log = new File(FileUtil.getExFileDir(TM.getAppContext()), "game/run.log");
        log.getParentFile().mkdirs();
        FileUtil.saveFile(log.getPath(), "frame 1\nframe 2\n");
        // host() is in host:port form; index 1 is the port, so the boce task probes the stub
        // server itself.
        String port = SERVER.host().split(":")[1];
        // One task of each type in one queue; 707 (warp) appears in task_list and task_num but
        // gets no per-type check below.
        JSONArray tasks = new JSONArray()
                .put(task(701, "ping", "host", "127.0.0.1", "count", 2))
                .put(task(702, "boce", "host", "127.0.0.1", "port", port))
                .put(task(703, "httpboce", "url", "https://" + SERVER.host() + "/enq/getip"))
                .put(task(704, "tracert", "host", "127.0.0.1", "maxHops", 3))
                .put(task(705, "syslog", "uploadMethod", "tdm-binary", "dstName", "syslog-705"))
                .put(task(706, "log", "filename", "game/run.log", "uploadMethod", "tdm-binary", "dstName", "log-706"))
                .put(task(707, "warp", "x", 1));
        // task_list holds the ids in queue order, each preceded by a comma, and task_num counts
        // all seven tasks.
        assertEquals(0, Tgpa.runQueue("t2", tasks));

        Map<String, String> sdk = event("ENQ_sdk", "taskScene", "t2");
        assertEquals(",701,702,703,704,705,706,707", sdk.get("task_list"));
        assertEquals("7", sdk.get("task_num"));
        assertEquals("127.0.0.1", TM.localIp4);
        // Every checked type must report event_code 0; the type and the whole event go into the
        // failure message.
        for (String type : new String[] {"ping", "boce", "httpboce", "tracert", "syslog", "log"}) {
            Map<String, String> result = event("ENQ_" + type, "taskScene", "t2");
            assertEquals(type + " " + result, "0", result.get("event_code"));
        }
        // Two pings to loopback give a loss rate of 0.00; success_num is expected to be 3 although
        // the boce task passes no count.
        assertEquals("0.00", event("ENQ_ping", "taskScene", "t2").get("pkg_loss_rate"));
        assertEquals("3", event("ENQ_boce", "taskScene", "t2").get("success_num"));
        assertEquals("200", event("ENQ_httpboce", "taskScene", "t2").get("http_code"));
        assertTrue(event("ENQ_tracert", "taskScene", "t2").get("hops").startsWith("1 127.0.0.1 "));
        // The log upload must start with 'P', the first byte of a zip local header, while the
        // syslog upload is text containing TGPA; the source log must survive the upload.
        byte[] zip = TDataMaster.getInstance().binaries().get("log-706");
        assertEquals('P', zip[0]);
        assertTrue(new String(TDataMaster.getInstance().binaries().get("syslog-705")).contains("TGPA"));
        assertTrue(log.exists());
    }

    @Test
    public void serverSignalReachesCallbackAndLogSignalsSwitchLogMode() throws Exception {
        List<String> received = Collections.synchronizedList(new ArrayList<String>());
        // The value 7 returned here comes back in the report as signal_result.
        TM.registerCallback(json -> {
            received.add(json);
            return 7;
        });
        // This file exists only while the log mode is switched on, so it serves as the marker.
        File marker = new File(FileUtil.getExFileDir(TM.getAppContext()), "TGPA/Log/vmpdebug.log");
        // 801 carries a plain string, which reaches the callback wrapped as a signalpipe JSON
        // object; 802 carries a string that switches the log mode on instead of reaching the
        // callback.
        Tgpa.runQueue("t3", new JSONArray().put(task(801, "signal", "type", "1", "signal", "hello"))
                .put(task(802, "signal", "type", "1", "signal", "D00QPGxYAdSXy67zRwv")));
        assertEquals("7", event("ENQ_signal", "taskid", "801").get("signal_result"));
        assertEquals("{\"signalpipe\":\"hello\"}", received.get(0));
        event("ENQ_signal", "taskid", "802");
        assertTrue(marker.exists());

        // 803 switches the log mode off: the marker is removed, and the callback still saw only
        // the first signal.
        Tgpa.runQueue("t3", new JSONArray().put(task(803, "signal", "type", "1", "signal", "D99QmaNDQhsfTUJMkWj")));
        assertEquals("0", event("ENQ_signal", "taskid", "803").get("event_code"));
        assertFalse(marker.exists());
        assertEquals(1, received.size());
    }

    @Test
    public void reportAddsCommonFieldsAndSelfServerGetsEncryptedEvent() throws Exception {
        HashMap<String, String> data = new HashMap<>();
        data.put("k", "t11");
        // report adds common fields such as open_id and sdk_tag to the caller's map before sending
        // it.
        ReportBase.report("t11", data);
        Map<String, String> sent = event("ENQ_t11", "k", "t11");
        assertEquals("openid-q108", sent.get("open_id"));
        assertEquals("Android", sent.get("sdk_tag"));

        // Counting first makes the check independent of reports already sent, for example during
        // setUp.
        int before = SERVER.requests("/task/report_data").size();
        ReportBase.getInstance().report2SelfServer("t11", data);
        List<String> posts = SERVER.requests("/task/report_data");
        assertEquals(before + 1, posts.size());
        JSONObject post = new JSONObject(posts.get(before));
        assertEquals("ENQ_t11", post.getString("event_name"));
        // The literal quoted value must not appear in event_data, so the data is not posted as
        // plain JSON.
        assertFalse(post.getString("event_data").contains("\"t11\""));
    }

    @Test
    public void sceneConfigDebugModeAndVersionReachTheServer() throws Exception {
        TM.enableDebugMode();
        // A null task list still sends a probe request for the scene; the loop keeps the last body
        // that names t12.
        Tgpa.runQueue("t12", null);
        event("ENQ_sdk", "taskScene", "t12");
        JSONObject req = null;
        for (String body : SERVER.requests("/enq/probe_server")) {
            if (body.contains("\"t12\"")) {
                req = new JSONObject(body);
            }
        }
        assertEquals("1.3.4.3", req.getString("version"));
        assertEquals(TM.getVersionCode(), req.getInt("versionCode"));
        assertEquals("openid-q108", req.getString("openid"));
        assertTrue(LogUtil.getRecentLines().stream().anyMatch(l -> l.contains(" D/TGPA: ")));
        // Closes the log modes opened by enableDebugMode.
        LogUtil.closeAllLogMode();
    }

    @Test
    public void taskSwitchOffRefusesStartAndStop() throws Exception {
        // With taskAvailable off, both start and stop refuse with -1.
        Tgpa.control("taskAvailable", false);
        assertEquals(-1, TM.start());
        assertEquals(-1, TM.stop());
    }

    @Test
    public void serverOutageIsRetriedUpToTheCap() throws Exception {
        // The server answers busy for scene redo; the run reports http_code 503 with the
        // empty-response error code, and three probe requests in total reach the server, the first
        // try plus two more.
        SERVER.busyScenes.add("redo");
        int before = SERVER.requests("/enq/probe_server").size();
        Tgpa.runQueue("redo", null);
        Map<String, String> sdk = event("ENQ_sdk", "taskScene", "redo");
        assertEquals("503", sdk.get("http_code"));
        assertEquals(ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr(), sdk.get("event_code"));
        assertEquals(before + 3, SERVER.requests("/enq/probe_server").size());
    }

    @Test
    public void badCloudAnswerLeavesEveryFeatureOff() throws Exception {
        ControlConfig config = new ControlConfig();
        // A code of -1 makes parseJson fail, and the taskAvailable true in the same answer is
        // ignored: both switches keep their default false.
        assertFalse(config.parseJson(new JSONObject("{\"code\":-1,\"taskAvailable\":true}")));
        assertFalse(config.getSDKAvailable());
        assertFalse(config.getTaskAvailable());
    }

    @Test
    public void dnsTaskLearnsTheResolverFromProbeRedis() throws Exception {
        // localDns4 is cleared so only the DNS task can fill it; the task is passed straight to
        // runQueue.
        TM.randomUrl = "localhost";
        TM.localDns4 = null;
        Tgpa.runQueue("dns", null, new AutoDnsTask("dns", 1, "dns", new HashMap<String, String>(), "dns"));
        event("ENQ_dns", "taskScene", "dns");
        assertTrue(SERVER.requests("/enq/probe_redis").contains("domain=bG9jYWxob3N0"));
        assertTrue(TM.localDns4.length() > 6);
    }
}
