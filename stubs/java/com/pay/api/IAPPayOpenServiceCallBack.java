// Stand-in for the billing SDK (Midas): the open-service callback the game implements.
package com.pay.api;

public interface IAPPayOpenServiceCallBack {
    void PayOpenServiceCallBack(APPayResponseInfo info);

    void PayOpenServiceNeedLogin();
}
