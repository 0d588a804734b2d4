/*
 * Maps integer codes received from the vendor to named strategies, returning NOT_FOUND (-1)
 * whenever a lookup matches nothing.
 */
package com.belmeno.mgpa.vendor;

public enum VendorStrategy {
    NOT_FOUND(-1),
    THERMAL_STATUS(0x1),
    SCENE_GUARANTEE(0x2),
    BIG_CORE_AFFINITY(0x3),
    LITTLE_CORE_AFFINITY(0x4),
    GAME_LOAD_NOTIFY(0x5),
    NET_OPTIMIZE(0x6),
    SSP_AI(0x7),
    TOUCH_EVENT_MARK(0x8),
    NETWORK_API_INVOKE(0x9),
    LOCAL_WIFI_OPTIMIZE(0xa),
    NET_UPLINK_OPTIMIZE(0xb),
    NET_SMART_SELECTION(0xc),
    DUAL_WIFI(0xd),
    QOE_INFO(0xe);

    private final int strategy;

    VendorStrategy(int strategy) {
        this.strategy = strategy;
    }

    public static VendorStrategy getStrategy(int strategy) {
        // Linear scan over all constants; an unknown code such as 15 gives NOT_FOUND.
        for (VendorStrategy item : values()) {
            if (item.getStrategy() == strategy) {
                return item;
            }
        }
        return NOT_FOUND;
    }

    public static VendorStrategy getStrategy(String strategy) {
        try {
            // Any parse failure, including null or "0x5", returns NOT_FOUND, while "5" gives
            // GAME_LOAD_NOTIFY.
            int strategyInt = Integer.parseInt(strategy);
            return getStrategy(strategyInt);
        } catch (Exception e) {
            return NOT_FOUND;
        }
    }

    public int getStrategy() {
        return strategy;
    }
}
