/*
 * Robolectric tests of the BgPreDownloadManager singleton. Work on the download thread runs only
 * when a test advances its looper through ticks, so each timed step happens at a known point.
 * setUp gives every test a new core, a listener that records "status/endReason" into seen, a GAME
 * config in a temporary folder and a loader job of a.pak (10 bytes) and b.pak (4 bytes). The tests
 * then check the events heard, the files written, the reports sent and the job's state.
 */
package com.belmeno.mgpa.bgdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.belmeno.mgpa.bgdownload.core.DownloadCoreFactory;
import com.belmeno.mgpa.bgdownload.core.DownloadThread;
import com.belmeno.mgpa.bgdownload.core.PreDownloadJobInfo;
import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg.DownloadStatus;
import com.belmeno.mgpa.bgdownload.core.PreDownloadService;
import com.belmeno.mgpa.bgdownload.strategy.DownloaderLibType;
import com.belmeno.mgpa.report.Reporter;
import com.tencent.tdm.TDataMaster;
import com.tencent.tmgp.pubgmhd.PreDownload4TGPA;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BgPreDownloadManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Synchronized because the listener adds to it from whatever thread the manager calls it on.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * The same instance serves every test, which is why setUp resets its core and config each
     * time.
     */
    private final BgPreDownloadManager manager = BgPreDownloadManager.getInstance();
    private File dir;

    /** A fresh core for each test, a GAME config and a loader job of two files. */
    @Before
    public void setUp() throws Exception {
        Reporter.init("", null, false, "");
        manager.setDownloadCore(DownloadCoreFactory.create());
        // Each entry reads "STATUS/END_REASON", the form the assertions compare against.
        manager.registerDownloadStatusListener((status, info) -> seen.add(status + "/" + info.getEndReason()));
        dir = tmp.newFolder("pd");
        // init must accept a GAME role with a real path, or the later steps would have no config.
        assertTrue(manager.init(new PreDownloadConfig(CtrlRole.GAME, dir.getPath())));
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("a.pak", "0123456789".getBytes());
        files.put("b.pak", "abcd".getBytes());
        // LinkedHashMap keeps a.pak before b.pak, and the expected report order depends on that.
        PreDownload4TGPA.getInstance().setTasks(dir, files);
    }

    /** Runs what is due on the download thread, then n more 500 ms ticks. */
    static void ticks(int n) {
        // idle runs only what is already due; each idleFor moves the clock 500 ms and runs what
        // falls due, so ticks(0) just drains the queue.
        Looper looper = DownloadThread.getHandler().getLooper();
        shadowOf(looper).idle();
        for (int i = 0; i < n; i++) {
            shadowOf(looper).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * True while some task is still scheduled on the download handler; a next time of ZERO means
     * the queue is empty.
     */
    static boolean polling() {
        return !shadowOf(DownloadThread.getHandler().getLooper()).getNextScheduledTaskTime().equals(Duration.ZERO);
    }

    @Test
    public void startDownloadsEachFileAndEndsComplete() throws Exception {
        // Counting the events first lets only this run's reports be compared.
        int before = TDataMaster.getInstance().events().size();
        manager.start();
        ticks(5);
        List<String> reports = new ArrayList<>();
        for (TDataMaster.Event e : TDataMaster.getInstance().events().subList(before, TDataMaster.getInstance().events().size())) {
            reports.add(e.name + " " + e.data.get("fileName") + " " + e.data.get("result") + " " + e.data.get("size"));
        }
        // Expected order: a.pak is reported twice, b.pak once, and a final report carries no
        // fileName.
        assertEquals("[PreDownload a.pak 1 0, PreDownload a.pak 1 5, PreDownload b.pak 1 2, PreDownload null 1 7]", reports.toString());
        assertEquals("[INFO_FETCH_START/NONE, INFO_FETCH_END/NONE, DOWNLOAD_START/NONE, FOLLOW_END/DOWNLOAD_COMPLETE]", seen.toString());
        assertEquals("0123456789", new String(Files.readAllBytes(new File(dir, "a.pak").toPath())));
        PreDownloadJobInfo job = manager.getTasks();
        assertEquals(DownloadStatus.COMPLETE, job.getPkg("b.pak").getStatus());
        assertEquals("_s_d_c", job.getPkg("a.pak").statusTrace.toString());
        // Once the job ends, nothing stays scheduled on the download thread.
        assertFalse(polling());
    }

    @Test
    public void initKeepsACopyAndRefusesALowerRoleOrEmptyPath() {
        // The nested x/y path does not exist yet; init must create it.
        PreDownloadConfig game = new PreDownloadConfig(CtrlRole.GAME, new File(dir, "x/y").getPath());
        assertTrue(manager.init(game));
        assertTrue(new File(dir, "x/y").isDirectory());
        // The manager keeps its own copy, not the caller's object.
        assertNotSame(game, BgPreDownloadManager.mConfig);
        // A ROM role after GAME and an empty path are both refused.
        assertFalse(manager.init(new PreDownloadConfig(CtrlRole.ROM, dir.getPath())));
        assertFalse(manager.init(new PreDownloadConfig(CtrlRole.GAME, "")));
        // The refused calls leave the accepted config in place.
        assertEquals(game.getDownloadPath(), BgPreDownloadManager.mConfig.getDownloadPath());
    }

    @Test
    public void initNullIsRefusedAndKeepsTheConfig() {
        PreDownloadConfig config = BgPreDownloadManager.mConfig;
        // Refusing null must not replace or clear the current config.
        assertFalse(manager.init(null));
        assertSame(config, BgPreDownloadManager.mConfig);
    }

    @Test
    public void cleanPreDownloadFileRemovesTheFileAndItsPackage() {
        manager.start();
        ticks(5);
        // Cleaning is posted to the download thread; ticks(0) runs it without moving the clock.
        manager.cleanPreDownloadFile(new String[] {"a.pak"});
        ticks(0);
        assertFalse(new File(dir, "a.pak").exists());
        assertTrue(new File(dir, "b.pak").exists());
        assertNull(manager.getTasks().getPkg("a.pak"));
        // Neither the package list nor the query text may still name the cleaned file.
        assertFalse(manager.queryTask(true).contains("a.pak"));
    }

    @Test
    public void callbackHearsEachStatusOnceWithoutTheService() {
        List<String> heard = new ArrayList<>();
        manager.setBgPreDownloadCallback((name, message) -> heard.add(name));
        manager.start();
        ticks(5);
        // Reset because the singleton would otherwise call this callback in later tests.
        manager.setBgPreDownloadCallback(null);
        assertEquals("[INFO_FETCH_START, INFO_FETCH_END, DOWNLOAD_START, FOLLOW_END]", heard.toString());
    }

    @Test
    public void stopPausesTheLoaderAndStartFollowGoesOn() throws Exception {
        manager.start();
        // One tick lets a.pak get halfway, 5 of its 10 bytes, before stop.
        ticks(1);
        manager.stop();
        ticks(2);
        assertEquals(PreDownloadJobStatus.DOWNLOAD_PAUSE, manager.getTasks().getJobStatus());
        assertEquals(DownloadStatus.PAUSE, manager.getTasks().getPkg("a.pak").getStatus());
        assertEquals(5, new File(dir, "a.pak").length());
        // After the pause startFollow carries the job on to the end, and a.pak reaches its full
        // length.
        manager.startFollow();
        ticks(5);
        assertEquals("FOLLOW_END/DOWNLOAD_COMPLETE", seen.get(seen.size() - 1));
        assertEquals(10, new File(dir, "a.pak").length());
    }

    @Test
    public void updateTaskFetchesTheFilesOnlyAndQueriesTellThem() throws Exception {
        // updateTask only fetches file info: two events, no file written, and no polling left
        // behind.
        manager.updateTask();
        ticks(2);
        assertEquals("[INFO_FETCH_START/NONE, INFO_FETCH_END/NONE]", seen.toString());
        assertFalse(new File(dir, "a.pak").exists());
        assertFalse(polling());
        JSONObject info = new JSONObject(manager.queryTask(true));
        assertEquals("INFO_FETCH_END", info.getString("jobStatus"));
        assertEquals(2, info.getJSONArray("pkgs").length());
        // The size is known from the fetch alone, before any byte is downloaded.
        assertEquals(10, manager.getTasks().getPkg("a.pak").getFileSize());
        assertEquals(DownloaderLibType.PEACE, manager.getChooseDownloader());
        manager.start();
        ticks(4);
        // bytes moved since each file's first progress: 10 - 5 and 4 - 2
        assertEquals(7, manager.getDownloadedSize());
    }

    @Test
    public void startRightAfterAFetchDownloadsTheWholeJob() throws Exception {
        // start is called before the fetch has run at all, and the whole job must still download.
        manager.updateTask();
        manager.start();
        ticks(5);
        assertEquals("FOLLOW_END/DOWNLOAD_COMPLETE", seen.get(seen.size() - 1));
        assertEquals(10, new File(dir, "a.pak").length());
        assertFalse(polling());
    }

    @Test
    public void startHotfixRunsTheJobAndUnregisteredListenersHearNothing() {
        List<String> other = new ArrayList<>();
        IPreDownloadJobListener listener = (status, info) -> other.add(status.name());
        manager.registerDownloadStatusListener(listener);
        // A listener removed right after it is added must hear no event.
        manager.unregisterDownloadStatusListener(listener);
        // With no core set, startHotfix must still take the job to DOWNLOAD_COMPLETE.
        manager.setDownloadCore(null);
        manager.startHotfix("1.0.1");
        ticks(5);
        assertEquals("FOLLOW_END/DOWNLOAD_COMPLETE", seen.get(seen.size() - 1));
        assertTrue(other.isEmpty());
    }

    @Test
    public void switchedOffServiceEndsNoAllow() {
        // Turning the PreDownloadService component off makes start end at once with NO_ALLOW,
        // before any file is written.
        RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(
                new ComponentName(RuntimeEnvironment.getApplication(), PreDownloadService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        manager.start();
        ticks(1);
        assertEquals("[FOLLOW_END/NO_ALLOW]", seen.toString());
        assertFalse(new File(dir, "a.pak").exists());
    }

    @Test
    public void loaderWithNoTasksEndsNoTasks() {
        // An empty job ends with NO_TASKS straight after INFO_FETCH_START, with no INFO_FETCH_END.
        PreDownload4TGPA.getInstance().setTasks(dir, Collections.emptyMap());
        manager.start();
        ticks(1);
        assertEquals("[INFO_FETCH_START/NONE, FOLLOW_END/NO_TASKS]", seen.toString());
        assertFalse(polling());
    }

    @Test
    public void failedFileEndsTheJobWithDownloadError() {
        // A folder at b.pak's path makes that file's write fail; a.pak still completes, yet the
        // job ends DOWNLOAD_ERROR.
        assertTrue(new File(dir, "b.pak").mkdir());
        manager.start();
        ticks(5);
        assertEquals(DownloadStatus.COMPLETE, manager.getTasks().getPkg("a.pak").getStatus());
        assertEquals(DownloadStatus.FAILED, manager.getTasks().getPkg("b.pak").getStatus());
        assertEquals("FOLLOW_END/DOWNLOAD_ERROR", seen.get(seen.size() - 1));
    }
}
