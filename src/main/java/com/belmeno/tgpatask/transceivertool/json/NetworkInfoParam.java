/*
 * Holds one set of probe settings made through the nested Builder. Each setter stores a value and
 * returns the builder, and build copies the current values into final fields. The getters only
 * return those values; nothing here checks ranges.
 */
package com.belmeno.tgpatask.transceivertool.json;

import java.util.ArrayList;

/** The game's probe settings; the Builder's defaults pass every range check. */
public class NetworkInfoParam {
    private final ArrayList<String> ips;
    private final int count;
    private final int size;
    private final int sotimeout;
    private final int waittime;
    private final int duration;
    private final String localSessionId;

    private NetworkInfoParam(Builder builder) {
        // The list is stored by reference, so every object built from the same builder shares it,
        // and later changes to it show through getIps.
        ips = builder.ips;
        count = builder.count;
        size = builder.size;
        sotimeout = builder.sotimeout;
        waittime = builder.waittime;
        duration = builder.duration;
        localSessionId = builder.localSessionId;
    }

    public ArrayList<String> getIps() {
        return ips;
    }

    public int getCount() {
        return count;
    }

    public int getSize() {
        return size;
    }

    public int getSotimeout() {
        return sotimeout;
    }

    public int getWaittime() {
        return waittime;
    }

    public int getDuration() {
        return duration;
    }

    public String getLocalSessionId() {
        return localSessionId;
    }

    public static class Builder {
        private ArrayList<String> ips = new ArrayList<>();
        private int count = 10;
        private int size = 32;
        private int sotimeout = 1000;
        private int waittime = 5000;
        private int duration = 1000;
        private String localSessionId = "";

        public Builder ips(ArrayList<String> ips) {
            // A null list becomes an empty one, so getIps never returns null.
            this.ips = ips == null ? new ArrayList<String>() : ips;
            return this;
        }

        /**
         * This and the other int setters store any value, including zero or negatives, without
         * checking.
         */
        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder sotimeout(int sotimeout) {
            this.sotimeout = sotimeout;
            return this;
        }

        public Builder waittime(int waittime) {
            this.waittime = waittime;
            return this;
        }

        public Builder duration(int duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Unlike ips, a null here is kept, so getLocalSessionId can return null.
         */
        public Builder localSessionId(String localSessionId) {
            this.localSessionId = localSessionId;
            return this;
        }

        /**
         * Can be called repeatedly; each call snapshots the builder's current values.
         */
        public NetworkInfoParam build() {
            return new NetworkInfoParam(this);
        }
    }
}
