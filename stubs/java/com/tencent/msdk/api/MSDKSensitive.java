// Stand-in for the sign-in SDK (MSDK): the switch for collecting sensitive device data.
package com.tencent.msdk.api;

public class MSDKSensitive {
    public static void setCouldCollectSensitiveInfo(boolean could) {
    }
}
