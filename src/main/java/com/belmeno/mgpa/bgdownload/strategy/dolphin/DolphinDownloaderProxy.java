/*
 * Wraps a loader class that is found by reflection at runtime in a lazily created singleton shared
 * across the process. It forwards lifecycle, observer, log level, start/stop and callback polling
 * calls to that loader. The constructor runs init once, which gets the loader from its static
 * getInstance and loads the observer interface class. mInitSuccess records whether both lookups
 * succeeded, and every forwarding method checks it first. When the classes are absent, each call
 * does nothing and pollCallback returns false. A Throwable raised by a reflective call is logged
 * and swallowed, so callers never see it.
 */
package com.belmeno.mgpa.bgdownload.strategy.dolphin;

import android.app.Service;

import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.Reflect;

/**
 * Dolphin pre-download 的代理类，通过反射调用游戏提供的 Dolphin 包；
 * 反射初始化失败时所有调用均不生效。
 */
class DolphinDownloaderProxy {

    private static final String DOLPHIN_4_TGPA_CLASS_NAME = "com.tsf4g.apollo.dolphin4tgpa.Dolphin4TGPA";

    private static final String DOLPHIN_OBSERVER_4_TGPA_CLASS_NAME = "com.tsf4g.apollo.dolphin4tgpa.DolphinObserver4TGPA";
    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed proxy.
     */
    private volatile static DolphinDownloaderProxy instance = null;
    private Object mDolphinObject;
    private Class<?> mDolphinCallback;
    private boolean mInitSuccess;


    /**
     * The outer null check skips the lock once the proxy exists. The second check inside the lock
     * stops two threads that both saw null from building two proxies and running init twice.
     */
    public static DolphinDownloaderProxy getInstance() {
        if (instance == null) {
            synchronized (DolphinDownloaderProxy.class) {
                if (instance == null) {
                    instance = new DolphinDownloaderProxy();
                }
            }
        }
        return instance;
    }

    private DolphinDownloaderProxy() {
        init();
    }

    /**
     * Catches Throwable rather than Exception, so any failure while loading the classes leaves
     * mInitSuccess false instead of escaping the private constructor and getInstance.
     */
    private void init() {
        // mInitSuccess is written once from this local, after the try. If the observer lookup
        // fails, the flag stays false even though mDolphinObject may already be set.
        boolean initSuccess = false;
        try {
            mDolphinObject = Reflect.onClass(DOLPHIN_4_TGPA_CLASS_NAME)
                                                .call("getInstance")
                                                .get();

            mDolphinCallback = Reflect.onClass(DOLPHIN_OBSERVER_4_TGPA_CLASS_NAME).get();
            initSuccess = mDolphinObject != null && mDolphinCallback != null;
        } catch (Throwable throwable) {
            LogUtil.error("[DolphinDownloaderProxy] init exception!: ", throwable);
        }
        mInitSuccess = initSuccess;
        LogUtil.d("TGPA-DolphinPDProxy", "[checkDolphinDownloader]: mDolphinObject: " + mDolphinObject + " mDolphinCallback: " + mDolphinCallback + " mInitSuccess: " + mInitSuccess);
    }

    /**
     * Forwards the level unchanged to the loader's setLogLevel. This does nothing when init
     * failed.
     */
    public void setLogLevel(int logLevel) {
        if (mInitSuccess) {
            try {
                Reflect.on(mDolphinObject).call("setLogLevel", logLevel);
            } catch (Throwable throwable) {
                LogUtil.error("[setLogLevel] observer invoke exception!", throwable);
            }
        }
    }

    public void onCreate(Service service) {
        if (mInitSuccess) {
            try {
                Reflect.on(mDolphinObject).call("onCreate", service);
            } catch (Throwable throwable) {
                LogUtil.error("[DolphinDownloaderProxy] onCreate invoke exception!", throwable);
            }
        }
    }

    /**
     * A null observer is ignored, as is any call made before a successful init. The loader only
     * ever receives the cast form, never the raw observer.
     */
    public void setObserver(DolphinObserver4TGPA observer) {
        if (mInitSuccess &&  observer != null) {
            try {
                //通过 Reflect.on(obj).as(clazz) 让 observer 以反射得到的 mDolphinCallback 接口类型传给 Dolphin。
                final Object remoteObserver = Reflect.on(observer).as(mDolphinCallback);
                Reflect.on(mDolphinObject).call("setDolphinObserver", remoteObserver);
            } catch (Throwable throwable) {
                LogUtil.error("[DolphinDownloaderProxy] observer invoke exception!", throwable);
            }
        }
    }

    /**
     * Reflects the result of the single init run at construction, which is never retried, so a
     * false value stays false for the life of the process.
     */
    public boolean isAvailable() {
        return mInitSuccess;
    }

    public void onDestroy() {
        if (mInitSuccess) {
            try {
                Reflect.on(mDolphinObject).call("onDestroy");
            } catch (Throwable throwable) {
                LogUtil.error("[DolphinDownloaderProxy] onDestroy invoke exception!", throwable);
            }
        }
    }

    /**
     * pollRet starts false, so the method returns false whenever the reflective call throws. That
     * includes a null result failing to unbox to boolean.
     */
    public boolean pollCallback() {
        boolean pollRet = false;
        if (!mInitSuccess) {
            return false;
        }
        try {
            pollRet = Reflect.on(mDolphinObject).call("pollCallback").get();
        } catch (Throwable e) {
            LogUtil.error("[DolphinDownloaderProxy] pollCallback invoke exception!", e);
        }
        return pollRet;
    }

    /**
     * Starts the loader's work only after a successful init. Reflective failures are logged, not
     * thrown.
     */
    public void startDolphin() {
        if (mInitSuccess) {
            try {
                Reflect.on(mDolphinObject).call("startDolphin");
            } catch (Throwable e) {
                LogUtil.error("[DolphinDownloaderProxy] startDolphin invoke exception!", e);
            }
        }
    }

    /**
     * Mirrors startDolphin, but calls the loader's stopDolphin.
     */
    public void stopDolphin() {
        if (mInitSuccess) {
            try {
                Reflect.on(mDolphinObject).call("stopDolphin");
            } catch (Throwable e) {
                LogUtil.error("[DolphinDownloaderProxy] startDolphin invoke exception!", e);
            }
        }
    }
}
