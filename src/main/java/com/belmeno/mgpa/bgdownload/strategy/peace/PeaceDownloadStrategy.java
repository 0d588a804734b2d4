/*
 * Runs a background pre-download job through the loader behind PeaceDownloaderProxy and turns its
 * callbacks into status changes on the shared jobInfo, plus download reports. start, resume,
 * fetch, stop and delete each post a runnable onto the DownloadThread handler given to the
 * superclass. While polling is on, tickRunner calls proxy.tick every 500 ms. onDownloadInit builds
 * the package list, progress callbacks record each file's first-seen and latest sizes, and
 * onDownloadReturn marks a file complete or failed. The loader is stopped and polling removed on
 * error, on success, on stop, or once file info arrives in a fetch-only run.
 */
package com.belmeno.mgpa.bgdownload.strategy.peace;

import android.app.Service;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.mgpa.bgdownload.EndReason;
import com.belmeno.mgpa.bgdownload.PreDownloadJobStatus;
import com.belmeno.mgpa.bgdownload.core.DownloadThread;
import com.belmeno.mgpa.bgdownload.core.PreDownloadJobInfo;
import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg;
import com.belmeno.mgpa.bgdownload.core.PreDownloadService;
import com.belmeno.mgpa.bgdownload.report.DownloadReport;
import com.belmeno.mgpa.bgdownload.strategy.DownloadStrategy;
import com.belmeno.mgpa.bgdownload.strategy.DownloaderLibType;
import com.belmeno.mgpa.bgdownload.strategy.ServiceLifecycle;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PeaceDownloadStrategy extends DownloadStrategy implements ServiceLifecycle {

    /**
     * Static, so all strategy instances share one proxy and one reflective init. Each constructor
     * registers its own PeaceDownloadCallback on it.
     */
    static  PeaceDownloaderProxy proxy = new PeaceDownloaderProxy();
    /**
     * Set by fetch and cleared by start and resume, so the latest call wins; onDownloadInit uses
     * it to spot a fetch-only run.
     */
    boolean fetchOnly = false;
    /**
     * Holds the first size seen per file (kept by putIfAbsent), while endSizes holds the latest
     * size. Their difference is the bytes fetched in this process: a first callback at 300 and a
     * latest at 1000 count as 700.
     */
    ConcurrentHashMap<String, Long> startSizes = new ConcurrentHashMap<>();
    ConcurrentHashMap<String, Long> endSizes = new ConcurrentHashMap<>();
    /**
     * volatile because runnables on the handler and loader callbacks both write it. startRunner
     * reads it to skip a second startLoad.
     */
    private volatile boolean loaderActive = false;
    // drives the loader's callbacks every 500 ms while polling is on
    private final Runnable tickRunner = new Runnable() {
        @Override
        public void run() {
            // Reposts itself before the tick, so a stopPolling from a callback inside tick()
            // removes it.
            handler.postDelayed(this, 500);
            proxy.tick();
        }
    };
    /**
     * Unlike startRunner, this always calls startLoad. It ends the job with NO_ALLOW when the
     * service is closed, or with DOWNLOAD_ERROR when startLoad returns false.
     */
    Runnable fetchRunner = new Runnable() {
        @Override
        public void run() {
            LogUtil.d("MGPA-AbsDownloadCore", "[mFetchRunner]");
            if (!PreDownloadService.isOpen()) {
                LogUtil.d("MGPA-AbsDownloadCore", "[mFetchRunner]: BgPreDownload Service func is not open.");

                jobInfo.setJobStatus(PreDownloadJobStatus.FOLLOW_END);
                jobInfo.setEndReason(EndReason.NO_ALLOW);
                notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, jobInfo);
                return;
            }
            jobInfo.setJobStatus(PreDownloadJobStatus.INFO_FETCH_START);
            notifyJobStatus(PreDownloadJobStatus.INFO_FETCH_START, jobInfo);
            loaderActive = proxy.startLoad();
            if (!loaderActive) {
                jobInfo.setEndReason(EndReason.DOWNLOAD_ERROR);
                jobInfo.setJobStatus(PreDownloadJobStatus.FOLLOW_END);
                notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, jobInfo);
            }
        }

    };
    Runnable startRunner = new Runnable() {
        @Override
        public void run() {
            LogUtil.d("MGPA-AbsDownloadCore", "[mStartRunner]");
            if (!PreDownloadService.isOpen()) {
                LogUtil.d("MGPA-AbsDownloadCore", "[mStartRunner]: BgPreDownload Service func is not open.");

                jobInfo.setJobStatus(PreDownloadJobStatus.FOLLOW_END);
                jobInfo.setEndReason(EndReason.NO_ALLOW);
                notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, jobInfo);
                return;
            }

            // Only a freshly created job moves to INFO_FETCH_START, so resuming a paused job keeps
            // its current status.
            if (jobInfo.getJobStatus() == PreDownloadJobStatus.JOB_CREATE) {
                jobInfo.setJobStatus(PreDownloadJobStatus.INFO_FETCH_START);
                notifyJobStatus(PreDownloadJobStatus.INFO_FETCH_START, jobInfo);
            }
            // A running loader is not started again. The loader is restarted only after
            // stopRunner, an error, success or a fetch-only init has cleared loaderActive.
            if (!loaderActive) {
                loaderActive = proxy.startLoad();
            }
            if (!loaderActive) {
                jobInfo.setEndReason(EndReason.DOWNLOAD_ERROR);
                jobInfo.setJobStatus(PreDownloadJobStatus.FOLLOW_END);
                notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, jobInfo);
            }
        }
    };

    /**
     * Clears loaderActive first, so a later startRunner will call startLoad again. pauseAll then
     * sets the package and job statuses before listeners are notified.
     */
    Runnable stopRunner = new Runnable() {
        @Override
        public void run() {
            LogUtil.d("MGPA-AbsDownloadCore", "[mStopRunner]");
            loaderActive = false;
            proxy.stopLoad();
            pauseAll();
            notifyJobStatus(jobInfo.getJobStatus(), jobInfo);
        }
    };

    @Override
    public DownloaderLibType getLibType() {
        return DownloaderLibType.PEACE;
    }

    public PeaceDownloadStrategy() {
        super(DownloadThread.getHandler());
        proxy.setCallback(new PeaceDownloadCallback());
    }

    @Override
    public String queryTask(boolean isIgnoreInit) {
        return jobInfo.getTaskInfo();
    }

    @Override
    public void stop() {
        // stopPolling runs at once on the calling thread, while stopRunner waits its turn on the
        // handler.
        handler.post(stopRunner);
        stopPolling();
    }

    @Override
    public void deletePreDownloadFiles(final String[] fileNames) {
        // Each named file goes from the download folder, and its package from the job.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (String fileName : fileNames) {
                    // The result of delete() is ignored, so a file that is already gone still has
                    // its package removed from the job.
                    new File(BgPreDownloadManager.mConfig.getDownloadPath(), fileName).delete();
                    jobInfo.getPkgMap().remove(fileName);
                }
            }
        });
    }

    @Override
    public void destroy() {

    }

    @Override
    public void start() {
        fetchOnly = false;
        handler.post(startRunner);
        startPolling();
    }

    /**
     * Returns bytes fetched since each file's first progress callback, not the sum of file sizes.
     */
    @Override
    public long getDownloadedSize() {
        return getTotalSize();
    }

    @Override
    public void resume() {
        fetchOnly = false;
        handler.post(startRunner);
        startPolling();
    }

    @Override
    public void fetch() {
        // Set before fetchRunner's startLoad, since onDownloadInit checks it to stop the loader
        // after info arrives; a start or resume called after this clears it.
        fetchOnly = true;
        handler.post(fetchRunner);
        startPolling();
    }

    @Override
    public boolean isAvailable() {
        return proxy.isAvailable();
    }

    /**
     * Returns 0 when either size is missing, for example for a package that never reported
     * progress.
     */
    private long calculateFileDownloadSize(PreDownloadPkg pkg) {
        if (pkg == null) {
            LogUtil.d("MGPA-AbsDownloadCore", "[calculateFileDownloadSize]: pkg is null");
            return 0;
        }
        final Long sSize = startSizes.get(pkg.getFileName());
        final Long eSize = endSizes.get(pkg.getFileName());
        long retSize = 0;
        if (sSize != null && eSize != null) {
            retSize = eSize - sSize;
        }
        return retSize;
    }

    /**
     * Reuses an existing jobInfo, so new packages join its map. Only the first min(length) pairs
     * are used: three names with two sizes give two packages.
     */
    private PreDownloadJobInfo initJob(String[] filenames, long[] fileSizes) {
        jobInfo = jobInfo != null ? jobInfo : new PreDownloadJobInfo();
        jobInfo.setInitialized(true);
        jobInfo.setResultCode(0);

        int count = Math.min(filenames.length, fileSizes.length);
        for (int i = 0; i < count; i++) {
            final PreDownloadPkg pkg = new PreDownloadPkg(
                    filenames[i], "", filenames[i], fileSizes[i],
                    "", false
            );
            jobInfo.addPkg(pkg);
        }

        jobInfo.setJobStatus(PreDownloadJobStatus.INFO_FETCH_END);
        jobInfo.setEndReason(EndReason.NONE);
        return jobInfo;
    }

    /**
     * Sets endSizes to the full file size before computing, so the reported size runs to the
     * file's end. With a first-seen size of 300 and a file size of 1000, it reports 700. A file
     * with no progress callback reports 0.
     */
    private void markComplete(String filename) {
        final PreDownloadPkg pkg = jobInfo.getPkg(filename);
        if (pkg != null) {
            endSizes.put(filename, pkg.getFileSize());
            final long size = calculateFileDownloadSize(pkg);
            pkg.progress = 100;
            pkg.downloadedSize = pkg.getFileSize();
            pkg.progressTrace.append("_").append(pkg.progress);
            pkg.statusTrace.append("_").append("c");
            pkg.setStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
            //上报文件下载结束
            DownloadReport.report("0", pkg, "", 0, "1", "", "", size);
        }
    }

    /**
     * Leaves progress and downloadedSize as they were. The traces record the progress reached at
     * the moment of failure.
     */
    private void markFailed(String filename, int errorCode) {
        final PreDownloadPkg pkg = jobInfo.getPkg(filename);

        if (pkg != null) {
            pkg.setStatus(PreDownloadPkg.DownloadStatus.FAILED);
            pkg.progressTrace.append("_").append(pkg.progress);
            pkg.statusTrace.append("_").append("f");
            //上报文件下载结束
            DownloadReport.report("0", pkg, "", 0, "0", String.valueOf(errorCode), "",   0);
        }
    }

    /**
     * putIfAbsent keeps the earliest size, so bytes that existed before this run are not counted.
     * An empty file name records nothing.
     */
    private void recordStartSize(String filename, long currentSize) {
        if (!StringUtil.isEmpty(filename)) {
            startSizes.putIfAbsent(filename, currentSize);
            endSizes.put(filename, currentSize);
        }
    }

    private void markStart(String filename, long nowSize, long totalSize) {
        // Float division, truncated: 250 of 1000 gives 25. A totalSize of zero or less gives 0,
        // which avoids dividing by zero.
        int percent = totalSize > 0 ? (int) ((nowSize / (float) totalSize) * 100) : 0;
        // A start is recorded only while the job is in DOWNLOAD_START; otherwise nothing changes.
        if (jobInfo.getJobStatus() == PreDownloadJobStatus.DOWNLOAD_START) {
            final PreDownloadPkg pkg = jobInfo.getPkg(filename);
            if (pkg != null) {
                pkg.progressTrace.append("_").append(percent);
                pkg.statusTrace.append("_").append("s");
                pkg.downloadedSize = nowSize;
                pkg.setStatus(PreDownloadPkg.DownloadStatus.START);
                //上报文件开始下载
                DownloadReport.report("0", pkg, "", 0, "1", "", "", 0);

            }
        }
    }

    private void updateProgress(String filename, long nowSize, long totalSize) {
        int percent = totalSize > 0 ? (int) ((nowSize / (float) totalSize) * 100) : 0;
        final PreDownloadPkg pkg = jobInfo.getPkg(filename);
        if (pkg != null) {
            pkg.progress = percent;
            pkg.downloadedSize = nowSize;
            pkg.setStatus(PreDownloadPkg.DownloadStatus.PROGRESS);
            // Traces grow only when progress has risen by at least 10 points since the last entry.
            // Going from 0 to 9 adds nothing, while going from 0 to 10 adds "_10" and "_d".
            if (pkg.progress - pkg.lastProgress >= 10) {
                pkg.lastProgress = pkg.progress;
                pkg.progressTrace.append("_").append(pkg.progress);
                pkg.statusTrace.append("_").append("d");
            }
        }

    }

    /**
     * Any exception while iterating yields 0 instead of a partial sum.
     */
    private long getTotalSize() {
        long totalDownloadSize = 0;
        try {
            Iterator<Map.Entry<String, PreDownloadPkg>> iterator = jobInfo.getPkgMap().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, PreDownloadPkg> entry = iterator.next();
                totalDownloadSize += calculateFileDownloadSize(entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
            totalDownloadSize = 0;
        }
        return totalDownloadSize;
    }


    /**
     * Starts the self-reposting tick chain on the handler.
     */
    private void startPolling() {
        handler.post(tickRunner);
    }

    /**
     * Removes the pending tick, which ends the chain because each tick reposts itself before it
     * runs.
     */
    private void stopPolling() {
        handler.remove(tickRunner);
    }

    /**
     * Only START and PROGRESS packages become PAUSE; COMPLETE and FAILED packages keep their
     * status. The job itself always becomes DOWNLOAD_PAUSE.
     */
    private void pauseAll() {
        for (Map.Entry<String, PreDownloadPkg> item : jobInfo.getPkgMap().entrySet()) {
            PreDownloadPkg pkg = item.getValue();
            if (pkg.getStatus() == PreDownloadPkg.DownloadStatus.PROGRESS ||
                    pkg.getStatus() == PreDownloadPkg.DownloadStatus.START) {
                pkg.setStatus(PreDownloadPkg.DownloadStatus.PAUSE);
            }
        }
        jobInfo.setJobStatus(PreDownloadJobStatus.DOWNLOAD_PAUSE);
    }

    @Override
    public void onCreate(Service service) {
        proxy.onCreate(service);
    }

    @Override
    public void onDestroy(Service service) {
        proxy.onDestroy();
    }


    /**
     * Handed to proxy.setCallback, which presents it to the loader as the loader's own callback
     * interface type.
     */
    private class PeaceDownloadCallback implements PreDownloadCallback {
        @Override
        public void onDownloadError(int errorCode) {
            LogUtil.debug("MGPA-AbsDownloadCore[onDownloadError]: errorCode: %d", errorCode);
            loaderActive = false;
            proxy.stopLoad();
            // Error code 70254641 ends the job with NO_TASKS and a "no task" report. Any other
            // code ends it with DOWNLOAD_ERROR. In both cases the job goes to FOLLOW_END and
            // polling stops.
            if (errorCode == 70254641) {
                jobInfo.setJobStatus(PreDownloadJobStatus.FOLLOW_END);
                jobInfo.setEndReason(EndReason.NO_TASKS);
                //上报文件下载错误信息
                DownloadReport.report("0", null, "totalTAG", 0, "0", String.valueOf(errorCode), "no task",   0);
            } else {
              //上报文件下载错误信息
                DownloadReport.report("0", null, "totalTAG", 0, "0", String.valueOf(errorCode), "",   0);
                jobInfo.setJobStatus(PreDownloadJobStatus.FOLLOW_END);
                jobInfo.setEndReason(EndReason.DOWNLOAD_ERROR);
            }
            notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, jobInfo);
            stopPolling();
        }

        @Override
        public void onDownloadInit(String[] filenames, long[] fileSizes, int initErrorCode) {
            LogUtil.debug("MGPA-AbsDownloadCore[onDownloadInit] filenames: %s fileSize: %s errorCode: %s", Arrays.toString(filenames), Arrays.toString(fileSizes), initErrorCode);
            // fetchOnly is true only after fetch, so the loader is stopped once file info arrives.
            if (fetchOnly) { // fetch-only run: stop the loader once the info has arrived
                fetchOnly = false;
                loaderActive = false;
                proxy.stopLoad();
                stopPolling();
            }
            // Runs whether or not the run was fetch-only, and leaves the job in INFO_FETCH_END.
            jobInfo = initJob(filenames, fileSizes);
            notifyJobStatus(PreDownloadJobStatus.INFO_FETCH_END, jobInfo);
        }

        @Override
        public void onDownloadProgress(String fileName, long nowSize, long totalSize) {
            LogUtil.debug("MGPA-AbsDownloadCore[onDownloadProgress]: fileName: %s, nowSize: %d, totalSize: %d", fileName, nowSize, totalSize);
            // Runs before the status checks, so sizes are recorded on every progress callback.
            recordStartSize(fileName, nowSize);
            // When updatePkgStatus returns false, only the package is updated and nobody is
            // notified. When it returns true, a start is recorded if the job is in DOWNLOAD_START
            // (otherwise progress is updated), and listeners are then notified.
            if (!jobInfo.updatePkgStatus(PreDownloadPkg.DownloadStatus.PROGRESS)) {
                updateProgress(fileName, nowSize, totalSize);
            } else {
                if (jobInfo.getJobStatus() == PreDownloadJobStatus.DOWNLOAD_START) {
                    markStart(fileName, nowSize, totalSize);
                } else {
                    updateProgress(fileName, nowSize, totalSize);
                }
                notifyJobStatus(jobInfo.getJobStatus(), jobInfo);
            }
        }

        @Override
        public void onDownloadReturn(String fileName, int errorCode) {
            LogUtil.debug("MGPA-AbsDownloadCore[onDownloadReturn]: fileName: %s, errorCode: %d", fileName, errorCode);
            // Zero means the file finished; any other code marks it failed and is included in the
            // failure report.
            if (errorCode == 0) {
                markComplete(fileName);
            } else {
                markFailed(fileName, errorCode);
            }
        }

        @Override
        public void onDownloadSuccess() {
            LogUtil.debug("MGPA-AbsDownloadCore[onDownloadSuccess]");
            loaderActive = false;
            proxy.stopLoad();
            //上报下载完成
            DownloadReport.report("0", null, "totalTAG", 0, "1", "", "",   getTotalSize());
            jobInfo.setJobStatus(PreDownloadJobStatus.FOLLOW_END);
            jobInfo.setEndReason(EndReason.DOWNLOAD_COMPLETE);
            notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, jobInfo);
            stopPolling();
        }
    }
}
