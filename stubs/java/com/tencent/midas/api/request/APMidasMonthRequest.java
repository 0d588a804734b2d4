// Stand-in for the billing SDK (Midas): a monthly-service pay request.
package com.tencent.midas.api.request;

public class APMidasMonthRequest extends APMidasBaseRequest {
    public String serviceCode = "";
    public String serviceName = "";
    public int serviceType;
    public String remark = "";
}
