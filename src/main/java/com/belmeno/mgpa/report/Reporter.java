/*
 * Routes named events to one of two back ends. init stores the sampling and routing config, the
 * international flag and a proxy class name in static fields, initializes MGPAReporter with the
 * report URL and then sets hadInit. report first asks disAllowedReport whether sampling filters
 * the event out. It then looks the event up in the config's key-to-engine map: "1" goes through
 * MGPAReporter, and anything else goes through the TDMReport singleton, including a missing entry
 * or config. Exceptions inside report are printed and not rethrown.
 */
package com.belmeno.mgpa.report;

import com.belmeno.mgpa.report.entity.BeaconEvent;
import com.belmeno.mgpa.report.entity.EventReportConfig;
import com.belmeno.mgpa.report.impl.mgpa.MGPAReporter;
import com.belmeno.mgpa.report.impl.tdm.TDMReport;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.util.HashMap;

/**
 * 事件上报类，按配置选择MGPA或TDM上报
 */
public class Reporter {

    public static final String TAG = "[MGPA_Reporter]";

    public static final String TYPE_MGPA = "1";
    public static final String TYPE_TDM = "2";

    /**
     * 默认上报的相对路径
     */
    public static final String URL_DEFAULT_REPORT = "/stat/log_report";

    /**
     * Volatile so that a thread polling hadInit() sees the write made at the end of init.
     */
    private static volatile boolean hadInit = false;

    private static EventReportConfig sEventReportConfig;

    private static String sProxyFullClassName = "";

    private static boolean sIsInternational;

    /**
     * Returns true only when a config with a non-null allowed list has sampling enabled and the
     * event is absent from that list; an exception leaves the result false, so the event is still
     * reported.
     */
    private static boolean disAllowedReport(String eventName) {
        boolean isDisallowed = false;
        try {
            //是否支持采样上报
            if (null == sEventReportConfig || sEventReportConfig.getAllowedReportKeys() == null) {
                LogUtil.e(TAG, "[disAllowedReport]: EventReport Config is null.");
                return false;
            }
            if (sEventReportConfig.isSamplingEventReport()) {
                isDisallowed = !sEventReportConfig.getAllowedReportKeys().contains(eventName);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return isDisallowed;
    }

    public static String getProxyFullClassName(){
        return sProxyFullClassName;
    }

    public static boolean hadInit () {
        return hadInit;
    }

    /**
     * A null config or empty URL is only logged and init still completes. With a null config every
     * event is allowed and sent through TDM.
     */
    public static void init (String reportUrl,
                             EventReportConfig eventReportConfig,
                             boolean isInternational,
                             String proxyFullClassName) {
        if(eventReportConfig == null) {
            LogUtil.e(TAG, "[init]: EventReportConfig is null.");
        }
        if(StringUtil.isEmpty(reportUrl)) {
            LogUtil.e(TAG, "[init]: url is null.");
        }
        sEventReportConfig = eventReportConfig;
        sIsInternational = isInternational;
        sProxyFullClassName = proxyFullClassName;
        MGPAReporter.init(reportUrl);
        // Set after the static fields and MGPAReporter.init, so a thread that sees true also sees
        // those earlier writes.
        hadInit = true;
        LogUtil.d(TAG, "[Reporter|init]: Reporter module init finish.");
    }

    public static boolean isInternational(){
        return sIsInternational;
    }

    /**
     * 立即上报
     * @param event 事件码
     * @param params 参数值
     */
    public static void report(BeaconEvent event, HashMap<String, String> params ){
        if (null == event){
            LogUtil.e(TAG, "[report]: event is null!");
            return;
        }
        // Delegates with the event's string value, so both overloads share the same sampling check
        // and engine routing.
        report(event.getValue(),params);
    }

    /**
     * 立即上报
     * @param eventName 事件码
     * @param params 参数值
     */
    public static void report(String eventName, HashMap<String, String> params){
        try {
            if(disAllowedReport(eventName)) {
                LogUtil.debug("[report]: eventName: [%s] is disallowed to be reported.", eventName);
            } else {
                String engineType = TYPE_TDM;
                if(sEventReportConfig != null && sEventReportConfig.getKey2Engine() != null) {
                    engineType = sEventReportConfig.getKey2Engine().get(eventName);
                }

                // A null here means the event has no entry in the routing map.
                if (null == engineType) {
                    engineType = TYPE_TDM; //默认使用tdm;
                }
                if (TYPE_MGPA.equals(engineType)) {
                    MGPAReporter.report(eventName,params);
                } else {
                    TDMReport.getInstance().reportNow(eventName, params);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
