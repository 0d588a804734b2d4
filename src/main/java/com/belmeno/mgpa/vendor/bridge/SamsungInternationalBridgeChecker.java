package com.belmeno.mgpa.vendor.bridge;

import com.belmeno.mgpa.vendor.VendorBridgeType;

/**
 * Checks the Samsung local socket; it works as the socket bridge on its own socket name, with
 * Samsung's key names and value format.
 */
public class SamsungInternationalBridgeChecker extends SocketBridge {

    @Override
    public String getSocketName() {
        return "samsungmon";
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.SAMSUNG_INTERNATIONAL;
    }
}
