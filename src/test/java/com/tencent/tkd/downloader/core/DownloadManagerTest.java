/*
 * Robolectric tests for DownloadManager against a shared local HTTP server. setUp writes a 1 MiB
 * seeded-random file and an empty file into a temp folder and serves them under /files and /plain.
 * The plain endpoint, built with false, stands for a server that ignores ranges. A listener pushes
 * every DownloadTaskInfo onto a blocking queue, which tests read in order with await. Each
 * endpoint's rangesAsked records one entry per request, where "-" means no range.
 */
package com.tencent.tkd.downloader.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.tencent.tkd.downloader.DownloadInfo;
import com.tencent.tkd.downloader.DownloadListener;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.DownloadTaskInfo;
import com.tencent.tkd.downloader.ITkdDownloader;
import com.tencent.tkd.downloader.PauseReason;
import com.tencent.tkd.downloader.TkdDownloaderConfig;
import com.tencent.tkd.downloader.io.StreamReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import stubserver.FileEndpoints;
import stubserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<DownloadTaskInfo> events = new LinkedBlockingQueue<>();
    private final byte[] data = new byte[1024 * 1024];
    private FileEndpoints files;
    private FileEndpoints plainFiles;
    private ITkdDownloader downloader;

    @Before
    public void setUp() throws Exception {
        // Seed 9 makes the content the same on every run; it is compared byte for byte after each
        // download.
        new Random(9).nextBytes(data);
        File folder = Files.createTempDirectory("served").toFile();
        Files.write(new File(folder, "game.pak").toPath(), data);
        Files.write(new File(folder, "empty.pak").toPath(), new byte[0]);
        files = new FileEndpoints(folder, true);
        plainFiles = new FileEndpoints(folder, false);
        LocalServer.get().handle("/files", files).handle("/plain", plainFiles);
        downloader = new DownloadManager(context, new TkdDownloaderConfig());
        downloader.addDownloadListener(events::add);
    }

    private static String url(String path) {
        return "http://" + LocalServer.get().httpHost() + path;
    }

    /**
     * Skips events until one with the wanted status arrives, and fails on 20 s of silence. The
     * status check comes before the FAILED check, so awaiting FAILED works while any other await
     * stops at a failure.
     */
    private DownloadTaskInfo await(DownloadStatus status) throws InterruptedException {
        while (true) {
            DownloadTaskInfo info = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + status, info);
            if (info.status == status) {
                return info;
            }
            assertFalse("failed: " + info, info.status == DownloadStatus.FAILED);
        }
    }

    /**
     * A finished task must report 1048576 bytes as both downloaded and total, hold the exact
     * content, and leave no filePath + ".tmp" part file behind.
     */
    private void assertFetched(DownloadTaskInfo info) throws Exception {
        assertEquals(DownloadStatus.COMPLETE, info.status);
        assertEquals(data.length, info.downloadedBytes);
        assertEquals(data.length, info.totalBytes);
        assertArrayEquals(data, Files.readAllBytes(new File(info.filePath).toPath()));
        assertFalse(new File(info.filePath + ".tmp").exists());
    }

    @Test
    public void startFetchesTheFileAndTellsEachStep() throws Exception {
        // A listener that was added and then removed must receive nothing.
        List<DownloadTaskInfo> removed = new ArrayList<>();
        DownloadListener gone = removed::add;
        downloader.addDownloadListener(gone);
        downloader.removeDownloadListener(gone);

        // The event order is CREATE, START, then a first PROGRESS strictly between 0 and the full
        // size, so the file arrives in more than one step.
        assertEquals(0, downloader.startDownload(url("/files/game.pak")));
        assertEquals(DownloadStatus.CREATE, events.poll(20, TimeUnit.SECONDS).status);
        assertEquals(DownloadStatus.START, events.poll(20, TimeUnit.SECONDS).status);
        DownloadTaskInfo progress = events.poll(20, TimeUnit.SECONDS);
        assertEquals(DownloadStatus.PROGRESS, progress.status);
        assertTrue(progress.downloadedBytes > 0 && progress.downloadedBytes < data.length);
        DownloadTaskInfo done = await(DownloadStatus.COMPLETE);
        assertFetched(done);
        // By default a file is saved under filesDir/download with the name taken from the URL.
        assertEquals(new File(context.getFilesDir(), "download/game.pak").getPath(), done.filePath);
        assertTrue(removed.isEmpty());
    }

    @Test
    public void startChecksAnswerAtOnce() {
        // Each of these errors is returned at once, and none creates a task: -10026 for null info,
        // -10024 for an empty URL, -10025 for a non-HTTP scheme, and -10027 for no active network.
        assertEquals(-10026, downloader.startDownload((DownloadInfo) null));
        assertEquals(-10024, downloader.startDownload(""));
        assertEquals(-10025, downloader.startDownload("ftp://127.0.0.1/game.pak"));
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(-10027, downloader.startDownload(new DownloadInfo.Builder(url("/files/game.pak")).build()));
        assertTrue(downloader.getAllDownloadList().isEmpty());
    }

    @Test
    public void finishedTaskIsFetchedAgainOnlyWhenItsFileIsGone() throws Exception {
        DownloadInfo info = new DownloadInfo.Builder(url("/files/game.pak")).build();
        downloader.startDownload(info);
        DownloadTaskInfo done = await(DownloadStatus.COMPLETE);
        // Starting a completed task whose file still exists sends no request; only the first and
        // third starts appear in rangesAsked, both without a range.
        downloader.startDownload(info);
        assertTrue(new File(done.filePath).delete());
        downloader.startDownload(info);
        assertEquals(DownloadStatus.RESTART, events.poll(20, TimeUnit.SECONDS).status);
        assertFetched(await(DownloadStatus.COMPLETE));
        assertEquals(Arrays.asList("-", "-"), files.rangesAsked);
    }

    /**
     * Pauses right after the first progress. The part file's length must equal the reported
     * downloadedBytes, so what was counted is what is on disk.
     */
    private DownloadTaskInfo pauseAtFirstProgress(String url) throws Exception {
        downloader.startDownload(url);
        await(DownloadStatus.PROGRESS);
        downloader.pauseDownload(url);
        DownloadTaskInfo paused = await(DownloadStatus.PAUSE);
        assertEquals(PauseReason.MANUAL, paused.pauseReason);
        assertTrue(paused.downloadedBytes > 0 && paused.downloadedBytes < data.length);
        assertEquals(paused.downloadedBytes, new File(paused.filePath + ".tmp").length());
        assertEquals(DownloadStatus.PAUSE, downloader.getDownload(url).status);
        return paused;
    }

    @Test
    public void pauseKeepsThePartAndResumeAsksForTheRestByRange() throws Exception {
        DownloadTaskInfo paused = pauseAtFirstProgress(url("/files/game.pak"));
        downloader.startDownload(url("/files/game.pak"));
        // The resumed START carries the kept count, and the second request asks for bytes from
        // that offset to the end.
        assertEquals(paused.downloadedBytes, await(DownloadStatus.START).downloadedBytes);
        assertFetched(await(DownloadStatus.COMPLETE));
        assertEquals(Arrays.asList("-", "bytes=" + paused.downloadedBytes + "-"), files.rangesAsked);
    }

    @Test
    public void serverWithoutRangesIsReadAgainFromTheStart() throws Exception {
        pauseAtFirstProgress(url("/plain/game.pak"));
        downloader.startDownload(url("/plain/game.pak"));
        // The server ignores ranges, so reading restarts at byte 0 and the first progress after
        // resume is at most 65536 bytes.
        assertTrue(await(DownloadStatus.PROGRESS).downloadedBytes <= 64 * 1024);
        assertFetched(await(DownloadStatus.COMPLETE));
        assertEquals(Arrays.asList("-", "-"), plainFiles.rangesAsked);
    }

    @Test
    public void pauseAfterTheLastByteCompletes() throws Exception {
        // Parks the download thread for 300 ms once the last byte is reported, so the pause
        // arrives after every byte is in but before completion. The restart must then finish
        // without a second request.
        downloader.addDownloadListener(info -> {
            if (info.status == DownloadStatus.PROGRESS && info.downloadedBytes == data.length) {
                LockSupport.parkNanos(300_000_000L); // holds the runner until the pause has landed
            }
        });
        downloader.startDownload(url("/files/game.pak"));
        // Drains progress events until one reports the full length.
        while (await(DownloadStatus.PROGRESS).downloadedBytes < data.length) {
        }
        downloader.pauseDownload(url("/files/game.pak"));
        downloader.startDownload(url("/files/game.pak"));
        assertFetched(await(DownloadStatus.COMPLETE));
        assertEquals(Arrays.asList("-"), files.rangesAsked);
    }

    @Test
    public void twoUrlsWithOneFileNameGetFilesOfTheirOwn() throws Exception {
        // The first 100 KiB of the data with the first byte changed, so the two files differ while
        // sharing the name game.pak.
        byte[] other = Arrays.copyOf(data, 100 * 1024);
        other[0]++;
        File folder = Files.createTempDirectory("v2").toFile();
        Files.write(new File(folder, "game.pak").toPath(), other);
        LocalServer.get().handle("/v2", new FileEndpoints(folder, true));
        downloader.startDownload(url("/files/game.pak"));
        downloader.startDownload(url("/v2/game.pak"));
        // The two completions may arrive in either order, so only their count is awaited.
        await(DownloadStatus.COMPLETE);
        await(DownloadStatus.COMPLETE);
        DownloadTaskInfo second = downloader.getDownload(url("/v2/game.pak"));
        // The second URL with the same file name gets game(1).pak; deleting it must leave the
        // first download intact.
        assertEquals(new File(context.getFilesDir(), "download/game(1).pak").getPath(), second.filePath);
        assertArrayEquals(other, Files.readAllBytes(new File(second.filePath).toPath()));
        downloader.deleteDownload(second.url);
        await(DownloadStatus.DELETE);
        assertFetched(downloader.getDownload(url("/files/game.pak")));
    }

    @Test
    public void chunkedDownloadEndsWithItsBytesAsTotal() throws Exception {
        // A zero-byte body still completes, with total and file length both 0.
        downloader.startDownload(url("/files/empty.pak"));
        DownloadTaskInfo done = await(DownloadStatus.COMPLETE);
        assertEquals(0, done.totalBytes);
        assertEquals(0, new File(done.filePath).length());
    }

    @Test
    public void readerAskedForNoBytesReturnsNone() throws Exception {
        // The constructor is private and reached by reflection. readInto runs on a daemon thread
        // with a 20 s limit, so a hang fails the test instead of blocking the suite.
        Constructor<StreamReader> make = StreamReader.class.getDeclaredConstructor();
        make.setAccessible(true);
        StreamReader reader = make.newInstance();
        FutureTask<Integer> read = new FutureTask<>(() -> reader.readInto(new ByteArrayInputStream(data), 0));
        Thread thread = new Thread(read);
        thread.setDaemon(true);
        thread.start();
        assertEquals(0, (int) read.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void deleteStopsTheTransferAndRemovesFileAndTask() throws Exception {
        // Deleting mid-transfer emits DELETE, drops the task, removes the part file, and produces
        // no further events within 300 ms.
        downloader.startDownload(url("/files/game.pak"));
        DownloadTaskInfo running = await(DownloadStatus.PROGRESS);
        downloader.deleteDownload(url("/files/game.pak"));
        await(DownloadStatus.DELETE);
        assertNull(downloader.getDownload(url("/files/game.pak")));
        assertTrue(downloader.getAllDownloadList().isEmpty());
        assertFalse(new File(running.filePath + ".tmp").exists());
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void storeKeepsTasksForTheNextManager() throws Exception {
        downloader.startDownload(url("/files/game.pak"));
        await(DownloadStatus.COMPLETE);
        // A new manager on the same context sees the completed task, so finished tasks are kept
        // across managers.
        ITkdDownloader next = new DownloadManager(context, new TkdDownloaderConfig());
        assertFetched(next.getDownload(url("/files/game.pak")));
        assertEquals(1, next.getAllDownloadList().size());
        assertNull(next.getDownload(url("/files/other.pak")));
        assertEquals("0.0.14", next.getSdkVersion());
    }

    @Test
    public void failuresCarryTheirDetail() throws Exception {
        // An HTTP 404 surfaces its status as errCode, with HTTP_ERR in the text.
        downloader.startDownload(url("/files/missing.pak"));
        DownloadTaskInfo missing = await(DownloadStatus.FAILED);
        assertEquals(404, missing.error.errCode);
        assertTrue(missing.error.toString().contains("HTTP_ERR"));

        int closedPort;
        // Binding to port 0 picks a free port; closing the socket leaves nothing listening there,
        // so connections are refused and end as -100004 with ERR_TOO_MANY_RETRY.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        downloader.startDownload("http://127.0.0.1:" + closedPort + "/game.pak");
        DownloadTaskInfo refused = await(DownloadStatus.FAILED);
        assertEquals(-100004, refused.error.errCode);
        assertTrue(refused.error.toString().contains("ERR_TOO_MANY_RETRY"));
    }
}
