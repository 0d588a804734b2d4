/*
 * Checks through Robolectric that CrashSightProxy.init and postException pass their data on to the
 * CrashReport SDK class. The test expects exactly one report file in a crashsight folder under the
 * app's files dir. It searches that file's key=value lines for the server settings, the exception
 * and the scene data, then compares the device id the proxy returns with the SDK's own.
 */
package com.belmeno.mgpa.bgdownload.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.uqm.crashsight.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashSightProxyTest {
    @Test
    public void initAndPostExceptionReachTheCrashSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CrashSightProxy.init(app, true);
        CrashSightProxy.postException(new RuntimeException("wrapped", new IllegalStateException("boom")));
        // listFiles returns null when the folder does not exist, so a missing folder fails below
        // with a NullPointerException rather than with an assertion message.
        File[] reports = new File(app.getFilesDir(), "crashsight").listFiles();
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()));
        // The lines are joined by newlines, so one substring check also fixes the order of server,
        // appId and debug.
        assertTrue(report, report.contains("server=https://android.crashsight.qq.com/rqd/pb/async\nappId=YOUR_CRASHSIGHT_APP_ID\ndebug=true"));
        // The cause line is built from getCause, as class name and message, and it comes before
        // the outer message line.
        assertTrue(report, report.contains("cause=java.lang.IllegalStateException: boom\nmessage=wrapped"));
        assertTrue(report, report.contains("ctrlRole=") && report.contains("downloader=PEACE") && report.contains("packageName=com.tencent.Q108"));
        assertEquals(CrashReport.getBackendDeviceId(), CrashSightProxy.getDeviceId());
    }
}
