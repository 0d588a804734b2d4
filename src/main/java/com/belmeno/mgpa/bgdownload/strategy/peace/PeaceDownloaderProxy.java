/*
 * Reaches a loader class by reflection and forwards lifecycle, callback registration, start/stop
 * and tick calls to it. init runs in the constructor: it gets the loader from its static
 * getInstance and loads the callback interface class. available becomes true only when both are
 * non-null and nothing was thrown. Each forwarding method returns early when the loader is
 * unavailable, and any Throwable from a reflective call is logged and dropped. startLoad reports
 * false in both of those cases.
 */
package com.belmeno.mgpa.bgdownload.strategy.peace;

import android.app.Service;

import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.Reflect;

class PeaceDownloaderProxy {

    private static final String PREDOWNLOAD_4TGPA_CLASS_NAME = "com.tencent.tmgp.pubgmhd.PreDownload4TGPA";

    private static final String DOWNLOAD_CALLBACK_CLASS_NAME = "com.tencent.tmgp.pubgmhd.PreDownloadCallback";
    private Object loader = null;
    private Class<?> callbackClass;
    private boolean available = false;

    public PeaceDownloaderProxy() {
        init();
    }

    /**
     * If getInstance succeeds but the callback class lookup throws, loader stays set while
     * available stays false, so no method ever uses it.
     */
    private void init() {
        try {
            loader = Reflect.onClass(PREDOWNLOAD_4TGPA_CLASS_NAME)
                    .call("getInstance").get();
            callbackClass = Reflect.onClass(DOWNLOAD_CALLBACK_CLASS_NAME).get();
            available = loader != null && callbackClass != null;
        } catch (Throwable e) {
            LogUtil.error("[checkPeaceDownloader] init exception!", e);
        }
        LogUtil.d("MGPA-PeaceDownloaderProxy", "[checkPeaceDownloader]: reflect result: " + available);

    }

    public void onCreate(Service service) {
        if (!available) {
            return;
        }
        try {
            Reflect.on(loader).call("onCreate", service);
        } catch (Throwable throwable) {
            LogUtil.error("[PeaceDownloaderProxy] onCreate invoke exception!", throwable);
        }
    }

    /**
     * A null callback is ignored. Reflect.as presents the callback as an instance of
     * callbackClass, so the loader's setCallback accepts it.
     */
    public void setCallback(PreDownloadCallback callback) {
        if (!available || callback == null) {
            return;
        }
        try {
            final Object proxyCallback = Reflect.on(callback).as(callbackClass);
            Reflect.on(loader).call("setCallback", proxyCallback);
        } catch (Throwable throwable) {
            LogUtil.error("[setCallback] observer invoke exception!", throwable);
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public void onDestroy() {
        if (!available) {
            return;
        }
        try {
            Reflect.on(loader).call("onDestroy");
        } catch (Throwable throwable) {
            LogUtil.error("[PeaceDownloaderProxy] onDestroy invoke exception!", throwable);
        }
    }

    /**
     * The loader's boolean result is unboxed. A null result, a thrown call or an unavailable
     * loader all give false.
     */
    public boolean startLoad() {
        if (!available) {
            return false;
        }
        try {
            return Reflect.on(loader).call("startLoad").get();
        } catch (Throwable throwable) {
            LogUtil.error("[PeaceDownloaderProxy] startLoad invoke exception!", throwable);
        }
        return false;
    }


    public void stopLoad() {
        if (!available) {
            return;
        }
        try {
            Reflect.on(loader).call("stopLoad");
        } catch (Throwable throwable) {
            LogUtil.error("[PeaceDownloaderProxy] stopLoad invoke exception!", throwable);
        }
    }

    /**
     * PeaceDownloadStrategy's tickRunner calls this every 500 ms while polling is on.
     */
    public void tick() {
        if (!available) {
            return;
        }
        try {
            Reflect.on(loader).call("tick");
        } catch (Throwable throwable) {
            LogUtil.error("[pollCallback] observer invoke exception!", throwable);
        }
    }
}
