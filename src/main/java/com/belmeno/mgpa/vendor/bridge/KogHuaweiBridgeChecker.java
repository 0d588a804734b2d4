package com.belmeno.mgpa.vendor.bridge;

import com.belmeno.mgpa.vendor.VendorBridgeType;

/**
 * Checks the KOG channel of the Huawei game kit; it works as the Huawei bridge.
 */
public class KogHuaweiBridgeChecker extends HuaweiBridge {

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.KOGHUAWEI;
    }
}
