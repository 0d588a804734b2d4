package com.tencent.tkd.downloader.core;

import com.tencent.tkd.downloader.DetectResult;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.PauseReason;
import com.tencent.tkd.downloader.db.TaskDatabase;
import com.tencent.tkd.downloader.service.ServiceHub;
import com.tencent.tkd.downloader.utils.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One scheduler thread, and one runner thread per running task. Pause and delete wait for the
 * runner to stop, so the next posted call finds the task at rest.
 */
final class DefaultTaskScheduler implements TaskScheduler {
    private final ServiceHub serviceHub;
    private final TaskDatabase taskDb;
    private final TaskInfoConverter infoConverter = new DefaultTaskInfoConverter();
    /** Used on the scheduler thread only. */
    private final Map<Integer, DownloadRunner> runners = new HashMap<>();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
        Thread t = new Thread(runnable, "TKD_DOWN::Scheduler");
        t.setDaemon(true);
        return t;
    });

    DefaultTaskScheduler(ServiceHub serviceHub, TaskDatabase taskDb) {
        this.serviceHub = serviceHub;
        this.taskDb = taskDb;
    }

    @Override
    public void post(Runnable runnable) {
        thread.execute(runnable);
    }

    @Override
    public void start(DownloadTask task) {
        notifyChanged(task);
        run(task);
    }

    @Override
    public void restart(DownloadTask task) {
        task.downloadedBytes = 0;
        task.totalBytes = -1;
        task.detectResult = DetectResult.NONE;
        report(task, DownloadStatus.RESTART);
        run(task);
    }

    /**
     * Does nothing for a task that is running.
     */
    @Override
    public void resume(DownloadTask task) {
        run(task);
    }

    @Override
    public void delete(DownloadTask task) {
        stop(task, PauseReason.REMOVE);
        new File(task.filePath).delete();
        task.tempFile().delete();
        taskDb.deleteTask(task);
        task.status = DownloadStatus.DELETE;
        notifyChanged(task);
    }

    /**
     * The runner itself reports PAUSE with the reason as it stops. A task that is not running is
     * left as it is.
     */
    @Override
    public void pause(DownloadTask task, PauseReason reason) {
        stop(task, reason);
    }

    /** Sets the status, keeps it in the store and tells the listeners. Called by runners too. */
    void report(DownloadTask task, DownloadStatus status) {
        task.status = status;
        taskDb.updateTask(task);
        notifyChanged(task);
    }

    private void notifyChanged(DownloadTask task) {
        serviceHub.getListenerManager().notifyChanged(infoConverter.toTaskInfo(task));
    }

    private void run(DownloadTask task) {
        DownloadRunner runner = runners.get(task.id);
        if (runner != null && !runner.ended) {
            Logger.debug("TKD_DOWN::Scheduler", "RUN ALREADY_RUNNING task = [" + task + "]");
            return;
        }
        runner = new DownloadRunner(task, this);
        runners.put(task.id, runner);
        runner.start();
    }

    private void stop(DownloadTask task, PauseReason reason) {
        DownloadRunner runner = runners.remove(task.id);
        if (runner != null) {
            runner.cancel(reason);
        }
    }
}
