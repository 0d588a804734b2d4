package com.belmeno.mgpa.vendor;

/**
 * The caller's listener for the bridge check and for the device data the connected vendor pushes.
 */
public interface ServerConnectionListener {
    void onConnectSuccess(VendorBridgeType type);

    void onConnectFail();

    void onConnectFinished();

    void onConnectionBroken();

    void onUpdatePhoneInfo(VendorKey key, String data);

    void onUpdatePhoneInfo(String key, String data);
}
