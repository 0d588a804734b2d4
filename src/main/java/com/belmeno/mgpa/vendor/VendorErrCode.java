/*
 * Pairs each error with an integer code: 0 for success, -1 for failure, and vendor codes grouped
 * by hundreds (-1xx to -4xx).
 */
package com.belmeno.mgpa.vendor;

public enum VendorErrCode {
    SUCCESS(0),
    FAILED(-1),
    TGPA_BINDER_NOT_SUPPORT(-101),
    TGPA_BINDER_AUTH_FAILED(-102),
    XIAOMI_MOBILE_NOT_SUPPORT_SDK(-201),
    XIAOMI_MOBILE_GET_DEVICE_ID_NO_SUPPORT(-202),
    XIAOMI_MOBILE_GET_DEVICE_ID_PERMISSION_ERROR(-203),
    XIAOMI_MOBILE_GET_DEVICE_ID_EXCEPTION(-204),
    OPPO_MOBILE_NOT_SUPPORT_SDK(-301),
    HUAWEI_GAMEKIT_NOT_SUPPORT(-401);

    private final int code;

    VendorErrCode(int code) {
        this.code = code;
    }

    public String getStringCode() {
        // Gives the decimal text, e.g. "-203".
        return String.valueOf(code);
    }
}
