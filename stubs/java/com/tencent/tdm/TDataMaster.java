// Stand-in for the TDM report SDK (com.tencent.tdm.TDataMaster), which these machines lack: the
// members that MGPA's TDMReport and the network-diagnostics ReportBase reach by reflection. It keeps
// what it is handed in memory (events(), binaries()) instead of sending it anywhere.
package com.tencent.tdm;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TDataMaster {

    /** One event as it was handed in. */
    public static final class Event {
        public final int srcId;
        public final String name;
        public final Map<String, String> data;
        public final boolean realTime;

        Event(int srcId, String name, Map<String, String> data, boolean realTime) {
            this.srcId = srcId;
            this.name = name;
            this.data = data == null ? null : new HashMap<>(data);
            this.realTime = realTime;
        }
    }

    /** The SDK's answer to a device-info query; the value sits in the field value. */
    public static final class StringRet {
        public final String value;

        StringRet(String value) {
            this.value = value;
        }
    }

    private static final TDataMaster INSTANCE = new TDataMaster();

    private final String uid = UUID.randomUUID().toString();
    private final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    private final Map<String, byte[]> binaries = Collections.synchronizedMap(new HashMap<String, byte[]>());

    public static TDataMaster getInstance() {
        return INSTANCE;
    }

    public void reportEvent(int srcId, String eventName, Map<String, String> data) {
        events.add(new Event(srcId, eventName, data, false));
    }

    public void realTimeReportEvent(int srcId, String eventName, Map<String, String> data, boolean realTime) {
        events.add(new Event(srcId, eventName, data, realTime));
    }

    public void reportBinary(int srcId, String name, byte[] data, int len) {
        byte[] copy = new byte[len];
        System.arraycopy(data, 0, copy, 0, len);
        binaries.put(name, copy);
    }

    public String getTDMUID() {
        return uid;
    }

    public StringRet getStringDeviceInfo(String key) {
        return new StringRet("Model".equals(key) ? Build.MODEL : null);
    }

    /** What was reported so far, oldest first. */
    public List<Event> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The binaries reported so far, by name. */
    public Map<String, byte[]> binaries() {
        synchronized (binaries) {
            return new HashMap<>(binaries);
        }
    }
}
