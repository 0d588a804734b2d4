package com.belmeno.mgpa.vendor;

import java.util.HashMap;

/**
 * One link of the vendor bridge chain: it probes its vendor, hands the check on to its successor
 * and carries game data to the vendor once connected.
 */
public interface IVendorBridge {

    void checkSuccessor();

    void checkVendorServer();

    VendorBridgeType getBridgeType();

    VendorErrCode isAvailable();

    boolean isSSPAvailable();

    IVendorBridge getSuccessor();

    void setSuccessor(IVendorBridge successor);

    String getSystemData(VendorKey key, String value);

    String getSSPHardwareData();

    void updateGameInfo(int key, String value);

    void updateGameInfo(String value);

    void updateGameInfo(HashMap<Integer, String> gameInfo);

    void updateGameInfoToSSP(int key, String value);

    void updateGameInfoToSSP(HashMap<Integer, String> gameInfo);

    /**
     * Log sink of the caller; it takes the messages of this module once they are formatted.
     */
    interface LogTool {
        void debug(String msg);

        void print(String msg);

        void error(String msg);
    }

    /**
     * Source of the device's brand and manufacturer, in place of Build.BRAND and Build.MANUFACTURER.
     */
    interface OSTool {
        String getBrand();

        String getManufacturer();
    }
}
