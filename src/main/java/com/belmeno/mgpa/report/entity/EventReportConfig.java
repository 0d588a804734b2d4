package com.belmeno.mgpa.report.entity;

import java.util.Collection;
import java.util.Map;

/**
 * What Reporter may send and where: with sampling on only the allowed event names are sent;
 * key2Engine maps an event name to Reporter.TYPE_MGPA ("1") or TYPE_TDM ("2").
 */
public class EventReportConfig {

    private final boolean samplingEventReport;

    private final Collection<String> allowedReportKeys;

    private final Map<String, String> key2Engine;

    public EventReportConfig(boolean samplingEventReport, Collection<String> allowedReportKeys,
                             Map<String, String> key2Engine) {
        this.samplingEventReport = samplingEventReport;
        this.allowedReportKeys = allowedReportKeys;
        this.key2Engine = key2Engine;
    }

    public boolean isSamplingEventReport() {
        return samplingEventReport;
    }

    public Collection<String> getAllowedReportKeys() {
        return allowedReportKeys;
    }

    public Map<String, String> getKey2Engine() {
        return key2Engine;
    }
}
