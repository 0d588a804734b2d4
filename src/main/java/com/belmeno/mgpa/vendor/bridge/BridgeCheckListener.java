package com.belmeno.mgpa.vendor.bridge;

import com.belmeno.mgpa.vendor.IVendorBridge;
import com.belmeno.mgpa.vendor.VendorKey;

/**
 * What a bridge of the chain reports while it is checked and once it is connected.
 */
public interface BridgeCheckListener {
    void onConnectFinished();

    void onConnectFail(IVendorBridge bridge);

    void onConnectSuccess(IVendorBridge bridge);

    void onConnectionBroken(IVendorBridge bridge);

    void onUpdatePhoneInfo(VendorKey phoneKey, String data);

    void onUpdatePhoneInfo(String key, String data);
}
