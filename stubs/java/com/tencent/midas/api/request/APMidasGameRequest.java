// Stand-in for the billing SDK (Midas): a game-currency pay request, with its marketing info.
package com.tencent.midas.api.request;

public class APMidasGameRequest extends APMidasBaseRequest {
    public MpInfo mpInfo = new MpInfo();

    public static class MpInfo {
        public String payChannel = "";
        public String discountType = "";
        public String discountUrl = "";
        public String extras = "";
    }
}
