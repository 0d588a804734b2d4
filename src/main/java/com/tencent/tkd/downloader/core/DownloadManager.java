/*
 * Public entry point of the downloader. It validates start requests, then turns start, pause and
 * delete calls into Runnables handed to the scheduler. Each Runnable looks up the task for its url
 * in the task database and picks an action from the task's stored state. Listener calls go
 * straight to the service hub's listener manager. The two query methods read the database on the
 * caller's thread and convert tasks to DownloadTaskInfo. The start methods return an error code,
 * with 0 meaning accepted, and it reflects only the checks run before posting.
 */
package com.tencent.tkd.downloader.core;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.tkd.downloader.DownloadInfo;
import com.tencent.tkd.downloader.DownloadListener;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.DownloadTaskInfo;
import com.tencent.tkd.downloader.ITkdDownloader;
import com.tencent.tkd.downloader.PauseReason;
import com.tencent.tkd.downloader.TkdDownloaderConfig;
import com.tencent.tkd.downloader.service.ServiceHub;
import com.tencent.tkd.downloader.db.TaskDatabase;
import com.tencent.tkd.downloader.db.TaskDatabaseFactory;
import com.tencent.tkd.downloader.network.NetworkType;
import com.tencent.tkd.downloader.utils.Logger;
import com.tencent.tkd.downloader.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理类
 */
public final class DownloadManager implements ITkdDownloader {

    private final TaskInfoConverter infoConverter;
    private final ServiceHub        serviceHub;
    private final TaskDatabase taskDb;
    private final TaskScheduler     scheduler;

    /**
     * Built in dependency order: the database factory takes the converter, and the scheduler takes
     * both the hub and the database, so these assignments cannot be reordered.
     */
    public DownloadManager(Context context, TkdDownloaderConfig config) {
        serviceHub = new DefaultServiceHub(context, config);
        infoConverter = new DefaultTaskInfoConverter();
        taskDb = TaskDatabaseFactory.create(context, infoConverter, new TaskDbCallback());
        scheduler = new DefaultTaskScheduler(serviceHub, taskDb);
    }

    /**
     * Checks run in order and the first failure wins, so an empty url reports its own code even
     * while offline; 0 means every check passed.
     */
    private int validateStart(String url) {
        int errCode = 0;

        if (TextUtils.isEmpty(url)) {
            errCode = -10024;
            Logger.error("TKD_DOWN::Manager", "START_DOWNLOAD ERR code=[" + errCode + "]");
        } else if (!UrlUtils.isHttpUrl(url) && !UrlUtils.isHttpsUrl(url)) {
            errCode = -10025;
            Logger.error("TKD_DOWN::Manager", "START_DOWNLOAD ERR code=[" + errCode + "]");
        } else if (serviceHub.getNetworkMonitor().getNetworkType() == NetworkType.NO_NETWORK) {
            // The network is sampled once here; losing it after this check does not change the
            // returned code.
            errCode = -10027;
            Logger.error("TKD_DOWN::Manager", "START_DOWNLOAD ERR code=[" + errCode + "]");
        }

        return errCode;
    }

    private void dispatchStart(final DownloadInfo info) { // 验证成功后将下载任务插入到缓冲区
        scheduler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug("TKD_DOWN::Manager", "DO_START_DOWNLOAD downloadInfo = [" + info + "]");

                // Tasks are keyed by url, so a repeat start for a known url reuses the stored task
                // and ignores every other field of the new DownloadInfo.
                final DownloadTask task = taskDb.findTask(info.url);
                Logger.debug("TKD_DOWN::Manager", "DO_START_DOWNLOAD find_task = [" + (task == null ? "IS_NULL" : task) + "]");

                if (task == null) { // 如果是插入
                    DownloadTask newTask = taskDb.createTask(info);
                    Logger.debug("TKD_DOWN::Manager", "DO_START_DOWNLOAD START new_task = [" + newTask + "]");

                    scheduler.start(newTask);
                } else {
                    DownloadStatus status = task.getDownloadStatus();
                    if (status == DownloadStatus.COMPLETE) {
                        /*
                         * 如果任务完成了判断文件在不在
                         * 文件不存在重新下载
                         * 文件存在不用管
                         */
                        if (!task.isDownloadFileExisted()) {
                            scheduler.restart(task);
                            Logger.debug("TKD_DOWN::Manager", "DO_START_DOWNLOAD RESTART task = [" + task + "]");
                        } else {
                            // 文件存在不用管
                            Logger.debug("TKD_DOWN::Manager", "DO_START_DOWNLOAD ALREADY_FIN task = [" + task + "]");
                        }
                    } else if (status == DownloadStatus.CREATE
                            || status == DownloadStatus.PROGRESS
                            || status == DownloadStatus.START) { // 已经在执行 start 的不用重复操作
                        Logger.debug("TKD_DOWN::Manager", "DO_START_DOWNLOAD DO_NOTHING task = [" + task + "]");
                    } else { // 不是则将该下载重启
                        Logger.debug("TKD_DOWN::Manager", "DO_START_DOWNLOAD RESUME task = [" + task + "]");
                        // WAITING is not in the no-op list above, so a waiting task lands here
                        // together with PAUSE, FAILED, DELETE, NONE and RESTART.
                        scheduler.resume(task);
                    }
                }
            }
        });
    }

    @Override
    public void addDownloadListener(DownloadListener listener) {
        Logger.debug("TKD_DOWN::Manager", "ADD_LISTENER called with: listener = [" + listener + "]");
        serviceHub.getListenerManager().addListener(listener);
    }

    @Override
    public void deleteDownload(final String url) {
        Logger.debug("TKD_DOWN::Manager", "DELETE_DOWNLOAD called with: url = [" + url + "]");
        // An empty or null url is dropped without reaching the scheduler, and unlike startDownload
        // no error code reports it.
        if (!TextUtils.isEmpty(url)) {
            scheduler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadTask task = taskDb.findTask(url);
                    if (task != null) {
                        Logger.debug("TKD_DOWN::Manager", "DELETE_DOWNLOAD find_task = [" + task + "]");
                        scheduler.delete(task);
                    } else {
                        Logger.warn("TKD_DOWN::Manager", "DELETE_DOWNLOAD NO_TASK url= [" + url + "]");
                    }
                }
            });
        }
    }

    @Override
    public List<DownloadTaskInfo> getAllDownloadList() {
        List<DownloadTask> tasks = taskDb.getAllTasks();
        List<DownloadTaskInfo> taskInfos = new ArrayList<>();

        // A null list from the database is treated as no tasks, so callers always get a non-null,
        // possibly empty list.
        if (tasks != null) {
            for (DownloadTask task : tasks) {
                taskInfos.add(infoConverter.toTaskInfo(task));
            }
        }

        return taskInfos;
    }

    @Override
    public DownloadTaskInfo getDownload(final String url) {
        DownloadTask task = taskDb.findTask(url);
        if (task != null) {
            return infoConverter.toTaskInfo(task);
        } else {
            // Unknown urls yield null, not an empty DownloadTaskInfo.
            return null;
        }
    }

    @Override
    public String getSdkVersion() {
        return "0.0.14";
    }

    @Override
    public void pauseDownload(final String url) {
        Logger.debug("TKD_DOWN::Manager", "PAUSE_DOWNLOAD called with: url = [" + url + "]");
        if (!TextUtils.isEmpty(url)) {
            scheduler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadTask task = taskDb.findTask(url);
                    if (task != null) {
                        Logger.debug("TKD_DOWN::Manager", "PAUSE_DOWNLOAD find_task = [" + task + "]");
                        // Pauses requested through this method are always recorded with reason
                        // MANUAL.
                        scheduler.pause(task, PauseReason.MANUAL);
                    } else {
                        Logger.warn("TKD_DOWN::Manager", "PAUSE_DOWNLOAD NO_TASK url= [" + url + "]");
                    }
                }
            });
        }
    }

    @Override
    public void removeDownloadListener(DownloadListener listener) {
        Logger.debug("TKD_DOWN::Manager", "REMOVE_LISTENER called with: listener = [" + listener + "]");
        serviceHub.getListenerManager().removeListener(listener);
    }

    @Override
    public int startDownload(DownloadInfo downloadInfo) {
        Logger.debug("TKD_DOWN::Manager", "START_DOWNLOAD called with: downloadInfo = [" + downloadInfo + "]");

        int errCode = 0;
        // A null DownloadInfo fails before any url check and returns its own code instead of the
        // empty-url one.
        if (downloadInfo == null) {
            errCode = -10026;
            Logger.error("TKD_DOWN::Manager", "START_DOWNLOAD ERR code=[" + errCode + "]");
        } else {
            errCode = validateStart(downloadInfo.url);
            if (errCode == 0) {
                dispatchStart(downloadInfo);
            }
        }

        return errCode;
    }

    @Override
    public int startDownload(final String url) {
        Logger.debug("TKD_DOWN::Manager", "START_DOWNLOAD called with: url = [" + url + "]");

        int errCode = validateStart(url);
        if (errCode == 0) {
            // A bare url is wrapped in a DownloadInfo with the builder's defaults, then follows
            // the same path as the object overload.
            DownloadInfo info = new DownloadInfo.Builder(url).build();
            dispatchStart(info);
        }

        return errCode;
    }
}
