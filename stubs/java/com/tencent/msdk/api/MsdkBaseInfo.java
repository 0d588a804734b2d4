// Stand-in for the sign-in SDK (MSDK): the game's keys handed to WGPlatform.Initialized.
package com.tencent.msdk.api;

public class MsdkBaseInfo {
    public String qqAppId;
    public String wxAppId;
    public String msdkKey;
    public String offerId;
    public String appVersionName;
    public int appVersionCode;
}
