/*
 * Exposes the pre-download over Binder. The stub below turns each remote call into a call on the
 * BgPreDownloadManager singleton; it parses a JSON config for a start and wraps the remote
 * callback so that a RemoteException is logged. onCreate loads the config and sets up crash
 * reporting before handing the service to the manager. onDestroy hands it over before the base
 * class tears down. isOpen lets other code check whether this service's component is enabled.
 */
package com.belmeno.mgpa.bgdownload.core;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.mgpa.bgdownload.CtrlRole;
import com.belmeno.mgpa.bgdownload.PreDownloadConfig;
import com.belmeno.mgpa.bgdownload.report.CrashCallbackRegistry;
import com.belmeno.mgpa.bgdownload.report.CrashSightProxy;
import com.belmeno.mgpa.bgdownload.util.PreDownloadUtil;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.tgpa.bgdownload.IBgPreDownloadServer;
import com.belmeno.tgpa.bgdownload.IPreDownloadCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pre-download service. Its lifecycle reaches the loader through BgPreDownloadManager, and
 * other apps (the game, the ROM) bind to it to drive the pre-download. Each job status goes back
 * to the registered callback as an event named after the status, with the job info as message.
 */
public class PreDownloadService extends Service {
    private static final String TAG = "MGPA-PreDownloadService";
    /**
     * getVersion returns this value to a bound client.
     */
    public static final int VERSION = 1;
    /**
     * Event name under which getPreDownloadFilesInfo sends the queried job info to the callback
     * registry.
     */
    public static final String EVENT_FILES_INFO = "FILES_INFO";

    /**
     * A single stub instance that every onBind returns, so all bound clients share it.
     */
    private final IBgPreDownloadServer.BgPreDownloadServerStub binder = new IBgPreDownloadServer.BgPreDownloadServerStub() {
        @Override
        public int getVersion() {
            return VERSION;
        }

        /**
         * jsonStr: {"ctrlRole": "game"|"rom"|"tgpa", "downloadPath": folder}; the folder defaults
         * to the pre-download folder.
         */
        @Override
        public void startPreDownload(String jsonStr) {
            PreDownloadConfig config;
            try {
                JSONObject json = new JSONObject(jsonStr);
                // optString gives "" for a missing ctrlRole, which toCtrlRole then maps. A missing
                // downloadPath takes the pre-download folder, so {"ctrlRole":"rom"} yields
                // toCtrlRole("rom") with PreDownloadUtil.getPreDownloadDir().
                config = new PreDownloadConfig(CtrlRole.toCtrlRole(json.optString("ctrlRole")),
                        json.optString("downloadPath", PreDownloadUtil.getPreDownloadDir()));
            } catch (JSONException e) {
                // Malformed JSON drops the request after logging, and nothing is started.
                LogUtil.error("[startPreDownload] bad config: " + jsonStr, e);
                return;
            }
            // start is called only when init returns true for this config.
            if (BgPreDownloadManager.getInstance().init(config)) {
                BgPreDownloadManager.getInstance().start();
            }
        }

        @Override
        public void pausePreDownload() {
            BgPreDownloadManager.getInstance().stop();
        }

        @Override
        public void deletePreDownloadFiles(String[] fileIds) {
            BgPreDownloadManager.getInstance().cleanPreDownloadFile(fileIds);
        }

        @Override
        public void getPreDownloadFilesInfo() {
            // The answer goes out as an event, not as a return value. The query result, taken with
            // isIgnoreInit true, goes to whatever callback CrashCallbackRegistry holds and is
            // dropped if none is set.
            CrashCallbackRegistry.onEvent(EVENT_FILES_INFO, BgPreDownloadManager.getInstance().queryTask(true));
        }

        @Override
        public void registerPreDownloadEventCallback(final IPreDownloadCallback callback) {
            if (callback == null) {
                // A null callback clears the manager's callback, the same as
                // unregisterPreDownloadEventCallback.
                BgPreDownloadManager.getInstance().setBgPreDownloadCallback(null);
                return;
            }
            // The remote callback is wrapped in a local lambda that catches RemoteException, such
            // as when the client's process has died. The event is logged and lost rather than
            // thrown back into the caller.
            BgPreDownloadManager.getInstance().setBgPreDownloadCallback((name, message) -> {
                try {
                    callback.onEvent(name, message);
                } catch (RemoteException e) {
                    LogUtil.error("[onEvent] " + name + " not delivered", e);
                }
            });
        }

        @Override
        public void unregisterPreDownloadEventCallback() {
            BgPreDownloadManager.getInstance().setBgPreDownloadCallback(null);
        }
    };

    /**
     * The feature is on unless the host has disabled this service's component.
     */
    public static boolean isOpen() {
        Context context = AppUtil.getAppContext();
        // Without an app context the feature counts as off.
        if (context == null) {
            return false;
        }
        int state = context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context, PreDownloadService.class));
        // Only the default and explicitly enabled states count as on; every disabled state gives
        // false.
        return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "[onCreate]");
        // Config loading and crash reporting come first, so both are in place before the manager's
        // onCreate runs.
        PreDownloadUtil.loadConfig();
        CrashSightProxy.init(getApplication(), false);
        BgPreDownloadManager.getInstance().onCreate(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "[onDestroy]");
        // The manager is told before super.onDestroy, while the service is still live.
        BgPreDownloadManager.getInstance().onDestroy(this);
        super.onDestroy();
    }
}
