package com.belmeno.mgpa.vendor;

/**
 * Keys of the device data a vendor gives: a numeric id for queries, a name for JSON payloads, and
 * whether the data is kept from the app listener.
 */
public enum VendorKey {
    UNKNOWN(-1, "unknown", false),
    TEMPERATURE_LEVEL(1, "temperature_level", false),
    DEVICE_TEMP(2, "device_temp", false),
    FREQUENCY_LEVEL(3, "frequency_level", false),
    FREQUENCY_SIGNAL(4, "frequency_signal", false),
    UNIQUE_ID(5, "unique_id", false),
    STRATEGY_SUPPORT(6, "strategy_support", true),
    SCENE_SUPPORT(7, "scene_support", true),
    CTRL_PRE_DOWNLOAD_SERVICE_SWITCH(8, "ctrl_pre_download_service_switch", false),
    // the dual wifi keys come last: OppoBridge skips every key from SUPPORT_DUAL_WIFI on
    SUPPORT_DUAL_WIFI(20, "support_dual_wifi", false),
    AVAILABLE_BSS_LIST(21, "bss_list", false),
    STA_STATUS(22, "sta_status", false);

    private final int key;
    private final String keyStr;
    private final boolean block;

    VendorKey(int key, String keyStr, boolean block) {
        this.key = key;
        this.keyStr = keyStr;
        this.block = block;
    }

    /**
     * The key whose name is keyStr; UNKNOWN when none matches.
     */
    public static VendorKey getVendorKey(String keyStr) {
        for (VendorKey item : values()) {
            if (item.keyStr.equals(keyStr)) {
                return item;
            }
        }
        return UNKNOWN;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return keyStr;
    }

    /**
     * True for data this module keeps for itself, such as the strategy support.
     */
    public boolean block() {
        return block;
    }
}
