/*
 * Gives callers one entry point for background pre-download, built as a lazily created singleton.
 * The constructor gets a download core from DownloadCoreFactory and registers the manager's own
 * status listener on it. Task, listener and file calls are handed straight to the current core.
 * init stores a validated configuration in the static mConfig, and the new config's CtrlRole must
 * rank at least as high as the stored one. Service lifecycle calls reach the core only when it
 * implements ServiceLifecycle. setDownloadCore swaps the core and moves the manager's listener to
 * it.
 */
package com.belmeno.mgpa.bgdownload;

import android.app.Service;

import com.belmeno.mgpa.bgdownload.core.DownloadCoreFactory;
import com.belmeno.mgpa.bgdownload.core.HotfixManager;
import com.belmeno.mgpa.bgdownload.core.PreDownloadJobInfo;
import com.belmeno.mgpa.bgdownload.report.CrashCallbackRegistry;
import com.belmeno.mgpa.bgdownload.strategy.DownloadStrategy;
import com.belmeno.mgpa.bgdownload.strategy.DownloaderLibType;
import com.belmeno.mgpa.bgdownload.strategy.ServiceLifecycle;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.io.File;

/**
 * 预下载对外时，简单接口
 */
@Keep
public class BgPreDownloadManager implements IBgPreDownloader, ServiceLifecycle {
    public static final String TAG = "MGPA-BgPreDownloadManager";
    /**
     * Shared by all callers and starts as the default config. Only a successful init replaces it,
     * and its control role is the bar the next init must meet.
     */
    public static PreDownloadConfig mConfig = PreDownloadConfig.createDefault();
    private DownloadStrategy mDownloadCoreImpl;
    /**
     * Sends each job status of the core to the caller's callback, whether or not the service
     * exists.
     */
    private final IPreDownloadJobListener jobListener = new IPreDownloadJobListener() {
        @Override
        public void onJobStatus(PreDownloadJobStatus status, PreDownloadJobInfo jobInfo) {
            // Uses the enum constant's name as the event name, with the job's task info as the
            // payload.
            CrashCallbackRegistry.onEvent(status.name(), jobInfo.getTaskInfo());
        }
    };

    private BgPreDownloadManager() {
        mDownloadCoreImpl = DownloadCoreFactory.create();
        mDownloadCoreImpl.registerDownloadStatusListener(jobListener);
    }

    /**
     * Fails on a null config, an empty download path, or a directory that cannot be created. As a
     * side effect it may create the download directory on disk.
     */
    private static boolean checkInit(PreDownloadConfig config) {
        if (config == null) {
            LogUtil.e(TAG, "[checkInit]: init fail, config is null!");
            return false;
        }
        if (StringUtil.isEmpty(config.getDownloadPath())) {
            LogUtil.e(TAG, "[checkInit]: init fail, downloadPath is empty!");
            return false;
        }

        File downloadDir = new File(config.getDownloadPath());
        if (!FileUtil.createOrExistsDir(downloadDir)) {
            LogUtil.e(TAG, "[checkInit]: init fail, downloadPath: " + config.getDownloadPath() + " create fail.");
            return false;
        }

        return true;
    }

    /**
     * The holder class is initialized on the first call, so the manager and its core are built
     * only then. Class initialization in the JVM runs only once.
     */
    public static BgPreDownloadManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public DownloaderLibType getChooseDownloader() {
        return mDownloadCoreImpl.getChooseDownloader();
    }

    public long getDownloadedSize() {
        return mDownloadCoreImpl.getDownloadedSize();
    }

    @Override
    public PreDownloadJobInfo getTasks() {
        return mDownloadCoreImpl.getTasks();
    }

    /**
     * 设置预下载任务的配置
     * 初始化失败，则返回False
     * @param config 预下载的配置
     */
    @Override
    public synchronized boolean init(PreDownloadConfig config) {
        // Null is rejected before getCtrlRole is called. For example, if the stored role is GAME
        // (ordinal 3) and the new config says ROM (ordinal 1), init returns false. The same role
        // passes, so a caller can configure again.
        if (config == null || !config.getCtrlRole().isHigherOrEqualPriority(mConfig.getCtrlRole())) {
            LogUtil.w(TAG, "[init]: control priority is lower than: " + mConfig.getCtrlRole());
            return false;
        }

        // Validation and storage both use the result of PreDownloadConfig.copy, not the caller's
        // object.
        PreDownloadConfig copyConfig = PreDownloadConfig.copy(config);
        if (!checkInit(copyConfig)) {
            return false;
        }

        // Assigned only after both checks pass, so a failed init keeps the previous config and its
        // role.
        mConfig = copyConfig;

        LogUtil.d(TAG, "[init]: " + mConfig);
        return true;
    }

    /**
     * 查询预下载任务
     */
    @Override
    public String queryTask(boolean isIgnoreInit) {
        return mDownloadCoreImpl.queryTask(isIgnoreInit);
    }

    /**
     * 开始预下载任务
     */
    @Override
    public void start() {
        mDownloadCoreImpl.start();
    }

    /**
     * 更新下载任务
     */
    @Override
    public void updateTask() {
        mDownloadCoreImpl.updateTask();
    }

    /**
     * 停止预下载任务
     */
    @Override
    public void stop() {
        mDownloadCoreImpl.stop();
    }

    /**
     * 释放当前预下载资源
     */
    @Override
    public void destroy() {
        mDownloadCoreImpl.destroy();
    }

    /**
     * 跟进预下载任务
     */
    public void startFollow() {
        mDownloadCoreImpl.startFollow();
    }

    /**
     * 开始热更新任务
     */
    public void startHotfix(String version) {
        // Does not go through the download core; it uses the HotfixManager singleton.
        HotfixManager.getInstance().start(version);
    }

    @Override
    public void onCreate(Service context) {
        // A core that does not implement ServiceLifecycle ignores the service's create and
        // destroy.
        if (mDownloadCoreImpl instanceof ServiceLifecycle) {
            ((ServiceLifecycle) mDownloadCoreImpl).onCreate(context);
        }
    }

    @Override
    public void onDestroy(Service context) {
        if (mDownloadCoreImpl instanceof ServiceLifecycle) {
            ((ServiceLifecycle) mDownloadCoreImpl).onDestroy(context);
        }
    }

    /**
     * 监听预下载任务的状态
     * @param listener 任务监听器
     */
    @Override
    public void registerDownloadStatusListener(IPreDownloadJobListener listener) {
        mDownloadCoreImpl.registerDownloadStatusListener(listener);
    }

    /**
     * 取消注册监听预下载任务的状态
     * @param listener 任务监听器
     */
    @Override
    public void unregisterDownloadStatusListener(IPreDownloadJobListener listener) {
        mDownloadCoreImpl.unregisterDownloadStatusListener(listener);
    }

    /**
     * 设置预下载的回调
     *
     * @param callback 预下载的回调
     */
    @Override
    public void setBgPreDownloadCallback(IBgPreDownloadCallback callback) {
        // Stored in CrashCallbackRegistry, the same registry that jobListener sends status events
        // to.
        CrashCallbackRegistry.setCallback(callback);
    }

    /**
     * 清理任务下载的文件
     *
     * @param removeJobs 需要清理的任务
     */
    @Override
    public void cleanPreDownloadFile(String[] removeJobs) {
        mDownloadCoreImpl.deletePreDownloadFiles(removeJobs);
    }

    /**
     * A null argument is ignored and the current core is kept. The manager's own listener moves
     * to the new core.
     */
    public void setDownloadCore(DownloadStrategy downloadCoreImpl) {
        if (downloadCoreImpl != null) {
            // The old core is unregistered before the swap so it stops delivering to jobListener.
            // Listeners that callers added through registerDownloadStatusListener are not moved;
            // they stay on the old core.
            mDownloadCoreImpl.unregisterDownloadStatusListener(jobListener);
            mDownloadCoreImpl = downloadCoreImpl;
            mDownloadCoreImpl.registerDownloadStatusListener(jobListener);
        }
    }

    private static class InstanceHolder {
        private static final BgPreDownloadManager INSTANCE = new BgPreDownloadManager();
    }
}
