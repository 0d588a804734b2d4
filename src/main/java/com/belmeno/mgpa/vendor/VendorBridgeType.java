/*
 * Names the bridge kinds; getName gives a lower-case form that does not depend on the device
 * locale.
 */
package com.belmeno.mgpa.vendor;

import java.util.Locale;

public enum VendorBridgeType {
    NONE,
    SOCKET,
    VIVO_SOCKET,
    KOGSOCKET,
    HUAWEI,
    KOGHUAWEI,
    XIAOMI,
    OPPO,
    OPPO_COSA,
    TGPABINDER_COMMON,
    TGPABINDER_INTERNATIONAL,
    STANDARD_BINDER_V1,
    STANDARD_BINDER_V2,
    SAMSUNG_INTERNATIONAL,
    SAMSUNG_COMMON;

    /**
     * The constant's name in lower case, e.g. "oppo_cosa".
     */
    public String getName() {
        return name().toLowerCase(Locale.ENGLISH);
    }
}
