// Stand-in for the billing SDK (Midas): the game-currency callback the game implements.
package com.pay.api;

public interface IAPPayGameServiceCallBack {
    void PayGameServiceCallBack(APPayResponseInfo info);

    void PayGameNeedLogin();
}
