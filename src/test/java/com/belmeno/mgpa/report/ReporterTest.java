/*
 * Tests how Reporter routes events, against a local HTTPS server. Events mapped to TYPE_MGPA in
 * the EventReportConfig are posted encrypted by MGPAReporter on ReporterHandlerThread. Other
 * events go to TDataMaster under TDMReport.SRC_ID, and sampling drops events outside the allowed
 * set. Time runs on Robolectric's clock, so retries are driven by advancing it and idling the
 * reporter thread's looper.
 */
package com.belmeno.mgpa.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belmeno.mgpa.report.entity.EventReportConfig;
import com.belmeno.mgpa.report.impl.mgpa.MGPAReporter;
import com.belmeno.mgpa.report.impl.mgpa.ReporterHandlerThread;
import com.belmeno.mgpa.report.impl.tdm.TDMReport;
import com.belmeno.mgpa.toolkit.util.AESUtil;
import com.tencent.tdm.TDataMaster;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

import stubserver.LocalServer;
import stubserver.ReportEndpoints;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {

    /**
     * Builds the URL from the server's host and Reporter's default path and maps one event name to
     * one engine type; the allowed set is only "allowed".
     */
    private static void init(boolean sampling, String event, String engine) {
        String url = "https://" + LocalServer.get().host() + Reporter.URL_DEFAULT_REPORT;
        Reporter.init(url, new EventReportConfig(sampling, Collections.singleton("allowed"),
                Collections.singletonMap(event, engine)), false, "");
    }

    /** Lets the fake clock run ms on, then waits until the reporter thread has done what is due. */
    private static void runReporter(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        // Idling after the clock moves runs every message whose delay has now passed, retries
        // included.
        shadowOf(ReporterHandlerThread.getDefault().getLooper()).idle();
    }

    private static HashMap<String, String> data(String value) {
        HashMap<String, String> data = new HashMap<>();
        data.put("role", value);
        return data;
    }

    private static long tdmEvents(String name) {
        return TDataMaster.getInstance().events().stream().filter(e -> e.name.equals(name)).count();
    }

    @Test
    public void mgpaEventIsPostedEncryptedAndSentOnRetZero() throws Exception {
        ReportEndpoints server = ReportEndpoints.install();
        init(false, "login", Reporter.TYPE_MGPA);
        Reporter.report("login", data("42"));
        runReporter(0);
        // runReporter(0) runs the send queued by report; a single post means it was sent exactly
        // once.
        assertEquals(1, server.posts("login").size());
        JSONObject post = server.posts("login").get(0);
        // The AES key is a private static of MGPAReporter, so it is read by reflection to decrypt
        // the payload.
        String key = ReflectionHelpers.getStaticField(MGPAReporter.class, "sAESKey");
        // The data map is sent as JSON, AES-encrypted and Base64-encoded in the encrypted_data
        // field.
        assertEquals("{\"role\":\"42\"}", AESUtil.decryptFromBase64(post.getString("encrypted_data"), key));
        // Five more seconds bring no new post, because a ret of 0 ends the event's retries.
        runReporter(5000);
        assertEquals(1, server.posts("login").size());
    }

    @Test
    public void otherEventsGoToTdm() {
        init(false, "login", Reporter.TYPE_MGPA);
        // The name is missing from the engine map, so the event goes to TDM, and it arrives
        // without any looper idling.
        Reporter.report("unmapped_event", data("7"));
        TDataMaster.Event event = TDataMaster.getInstance().events().stream()
                .filter(e -> e.name.equals("unmapped_event")).findFirst().get();
        assertEquals(TDMReport.SRC_ID, event.srcId);
        assertEquals(data("7"), event.data);
    }

    @Test
    public void samplingDropsEventsNotAllowed() {
        ReportEndpoints server = ReportEndpoints.install();
        // With sampling on, the event is dropped both when it is mapped to MGPA and when it is not
        // mapped at all, since its name is not in the allowed set.
        init(true, "sampled_out", Reporter.TYPE_MGPA);
        Reporter.report("sampled_out", data("1"));
        init(true, "other", Reporter.TYPE_MGPA);
        Reporter.report("sampled_out", data("1"));
        runReporter(0);
        assertTrue(server.posts("sampled_out").isEmpty());
        // Nothing falls through to TDM either.
        assertEquals(0, tdmEvents("sampled_out"));
    }

    @Test
    public void nonZeroRetIsRetriedEveryFiveSecondsThreeTriesInAll() {
        // The server is set to refuse busy_event ten times, more than the number of tries, so
        // every post fails.
        ReportEndpoints server = ReportEndpoints.install().refuse("busy_event", 10);
        init(false, "busy_event", Reporter.TYPE_MGPA);
        Reporter.report("busy_event", data("1"));
        runReporter(0);
        // At 4999 ms no retry has run yet, because the retry is due at exactly 5000 ms.
        runReporter(4999);
        assertEquals(1, server.posts("busy_event").size());
        runReporter(1);
        assertEquals(2, server.posts("busy_event").size());
        // The third post is the last: after two more steps of 5 s the count is 3, one step brings
        // the third post and the next adds none.
        runReporter(5000);
        runReporter(5000);
        assertEquals(3, server.posts("busy_event").size());
    }
}
