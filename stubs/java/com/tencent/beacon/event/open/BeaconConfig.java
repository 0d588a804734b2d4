// Stand-in for the report SDK (Beacon): its configuration builder; nothing is reported.
package com.tencent.beacon.event.open;

public class BeaconConfig {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder auditEnable(boolean enable) {
            return this;
        }
    }
}
