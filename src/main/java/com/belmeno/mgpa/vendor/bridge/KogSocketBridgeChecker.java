package com.belmeno.mgpa.vendor.bridge;

import com.belmeno.mgpa.vendor.VendorBridgeType;

/**
 * Checks the KOG local socket; it works as the socket bridge on its own socket name.
 */
public class KogSocketBridgeChecker extends SocketBridge {

    @Override
    public String getSocketName() {
        return "kogmon";
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.KOGSOCKET;
    }
}
