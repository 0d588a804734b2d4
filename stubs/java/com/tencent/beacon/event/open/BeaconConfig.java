// Stand-in for the report SDK (Beacon): its configuration builder; nothing is reported.
package com.tencent.beacon.event.open;

public class BeaconConfig {
    private final boolean auditEnable;

    private BeaconConfig(boolean auditEnable) {
        this.auditEnable = auditEnable;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean auditEnable = true;

        public Builder auditEnable(boolean enable) {
            auditEnable = enable;
            return this;
        }

        public BeaconConfig build() {
            return new BeaconConfig(auditEnable);
        }
    }
}
