/*
 * Binds lazily to a TDM class by reflection and forwards events to it under the fixed source id.
 * bind resolves the class name on every call, reuses the cached instance and method while that
 * name is unchanged, and otherwise loads the named class, falls back to the built-in name, and
 * prefers the four-argument realtime method over the three-argument one. bind is called only from
 * the synchronized reportNow, so the cached fields are touched by one thread at a time.
 */
package com.belmeno.mgpa.report.impl.tdm;

import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends events through the TDM report SDK, which the game may bundle and which is reached by
 * reflection: the class named by Reporter.init's proxyFullClassName, else the built-in one.
 */
public class TDMReport {

    public static final String TAG = "[MGPA_Report]|[TDMReport]";

    public static final String TDM_CLASS_NAME = "com.tencent.tdm.TDataMaster";

    /** The TDM source id, the one the network-diagnostics ReportBase sends under too. */
    public static final int SRC_ID = 20014;

    private static final TDMReport sInstance = new TDMReport();

    private String mClassName;

    private Object mTdm;

    private Method mReportEvent;

    private boolean mIsRealTime;

    public static TDMReport getInstance() {
        return sInstance;
    }

    /** Hands the event to TDM now; false when TDM is missing or refuses the call. */
    public synchronized boolean reportNow(String eventName, HashMap<String, String> params) {
        if (!bind()) {
            LogUtil.w(TAG, "TDM is not available, drop event " + eventName);
            return false;
        }
        // A null params map is sent as an empty map.
        Map<String, String> data = params == null ? new HashMap<String, String>() : params;
        try {
            if (mIsRealTime) {
                // mIsRealTime, set in bind, tells which method mReportEvent holds, so the argument
                // count matches it.
                mReportEvent.invoke(mTdm, SRC_ID, eventName, data, true);
            } else {
                mReportEvent.invoke(mTdm, SRC_ID, eventName, data);
            }
            return true;
        } catch (Throwable e) {
            LogUtil.error("[TDMReport] reportNow invoke exception!", e);
            return false;
        }
    }

    private boolean bind() {
        String name = Reporter.getProxyFullClassName();
        if (StringUtil.isEmpty(name)) {
            name = TDM_CLASS_NAME;
        }
        // A bound instance is reused only while the configured name stays the same; a new proxy
        // name forces a rebind.
        if (mTdm != null && name.equals(mClassName)) {
            return true;
        }
        Class<?> tdmClass = load(name);
        // A proxy class that cannot be loaded falls back to the built-in class name.
        if (tdmClass == null && !TDM_CLASS_NAME.equals(name)) {
            tdmClass = load(TDM_CLASS_NAME);
        }
        if (tdmClass == null) {
            return false;
        }
        try {
            Object tdm = tdmClass.getMethod("getInstance").invoke(null);
            try {
                // getMethod throws NoSuchMethodException when the realtime method is absent, which
                // selects the three-argument reportEvent.
                mReportEvent = tdmClass.getMethod("realTimeReportEvent", int.class, String.class, Map.class, boolean.class);
                mIsRealTime = true;
            } catch (NoSuchMethodException e) {
                mReportEvent = tdmClass.getMethod("reportEvent", int.class, String.class, Map.class);
                mIsRealTime = false;
            }
            mTdm = tdm;
            mClassName = name;
        } catch (Throwable e) {
            LogUtil.error("[TDMReport] bind TDM exception!", e);
            // Clearing mTdm makes this call return false and the next reportNow try to bind again.
            mTdm = null;
        }
        return mTdm != null;
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable e) {
            LogUtil.w(TAG, "can not find TDM class " + name);
            return null;
        }
    }
}
