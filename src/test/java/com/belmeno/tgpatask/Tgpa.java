/*
 * Shared helpers for the SDK tests, all working on one server handle and one TransceiverManager
 * for the whole process. init sets the SDK up only once, while control, task and runQueue feed it
 * control answers and command queues. Lookups of TDataMaster events, and most waits, go through
 * waitFor, so a condition that never holds fails the test after 20 seconds instead of hanging.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.fail;

import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.tencent.tdm.TDataMaster;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.TgpaEndpoints;

/** Test helpers: the SDK is a process singleton, so it is initialised once against the stand-in. */
final class Tgpa {
    static final TgpaEndpoints SERVER = TgpaEndpoints.get();
    static final TransceiverManager TM = TransceiverManager.getInstance();

    /**
     * Synchronized so two callers cannot both see no app context and initialise twice. Later calls
     * skip initialisation but still wait until the SDK reports available.
     */
    static synchronized TransceiverManager init() throws Exception {
        if (TM.getAppContext() == null) {
            TM.initByXid("xid-q108", SERVER.host(), RuntimeEnvironment.getApplication());
            TM.init("openid-q108", SERVER.host(), RuntimeEnvironment.getApplication());
        }
        waitFor(() -> TM.getControlConfig().getSDKAvailable());
        return TM;
    }

    /**
     * Checks the condition at least once, then every 20 ms, and fails after 20 s of wall time. An
     * exception from the condition ends the wait with that exception.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The reports handed to the TDM SDK under this name whose data has key=value. */
    static List<Map<String, String>> events(String name, String key, String value) {
        List<Map<String, String>> found = new ArrayList<>();
        for (TDataMaster.Event event : TDataMaster.getInstance().events()) {
            // A missing key never matches, since value.equals(null) is false. Matching is on exact
            // string equality.
            if (event.name.equals(name) && value.equals(event.data.get(key))) {
                found.add(event.data);
            }
        }
        return found;
    }

    static Map<String, String> event(String name, String key, String value) throws Exception {
        // Returns the first matching event in recording order.
        waitFor(() -> !events(name, key, value).isEmpty());
        return events(name, key, value).get(0);
    }

    /** Queues the tasks for the scene on the stand-in and runs a fresh command queue. */
    static int runQueue(String scene, JSONArray tasks, TNetCommandTask... extra) throws Exception {
        // Lets any earlier queue thread named tranceiverTask finish before a new queue starts.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("tranceiverTask")));
        // With null tasks, the scene keeps whatever tasks the server already had for it.
        if (tasks != null) {
            SERVER.tasksByScene.put(scene, tasks);
        }
        TM.updateScene(scene);
        TM.setTaskConfig(new JSONObject().put("host", SERVER.host()).toString());
        // Extra tasks are added before start so they run in the same queue.
        for (TNetCommandTask task : extra) {
            TM.addTaskList(-1, task);
        }
        return TM.start();
    }

    static JSONObject task(long id, String name, Object... msg) throws Exception {
        JSONObject m = new JSONObject();
        // msg holds alternating keys and values, and every value is turned into a string. For
        // example, task(7, "ping", "count", 3) gives
        // {"taskID":7,"name":"ping","msg":{"count":"3"}}. An odd-length msg throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < msg.length; i += 2) {
            m.put((String) msg[i], String.valueOf(msg[i + 1]));
        }
        return new JSONObject().put("taskID", id).put("name", name).put("msg", m);
    }

    /** The stand-in's default switches with the given overrides, applied as a cloud answer. */
    static void control(Object... overrides) throws Exception {
        JSONObject answer = new JSONObject().put("code", 0).put("taskAvailable", true).put("qosAvailable", true)
                .put("localMonitorAvailable", true).put("signalpipeAvailable", true)
                .put("releaseTaskFunc", new JSONArray("[\"signal\"]"))
                .put("qos", new JSONObject().put("qosType", "ctcc4G").put("detect", true).put("detectFreq", 10)
                        .put("detectDuration", 30).put("detectTimeout", 200).put("securityTokenUrl", "https://" + SERVER.host() + "/qos/token"));
        // Overrides are key, value pairs that replace top-level keys only. To change one qos
        // field, the whole qos object must be passed.
        for (int i = 0; i < overrides.length; i += 2) {
            answer.put((String) overrides[i], overrides[i + 1]);
        }
        // Applied directly to the control config without going through the server.
        TM.getControlConfig().parseJson(answer);
    }
}
