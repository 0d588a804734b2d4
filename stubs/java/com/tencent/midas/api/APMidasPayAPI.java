// Stand-in for the billing SDK (Midas): billing is a service these machines lack. Every request
// is answered unpaid (payState 1, nothing delivered), or "need login" when it carries no signed-in
// user. Only a test's own call to setAnswer gives another answer.
package com.tencent.midas.api;

import android.app.Activity;

import com.tencent.midas.api.request.APMidasBaseRequest;

public class APMidasPayAPI {
    public static final int PAY_FAILED = -1;
    private static String env = "test";
    private static APMidasResponse answer;

    /** For tests only: the answer the next requests get; null for the unpaid answer. */
    public static void setAnswer(APMidasResponse response) {
        answer = response;
    }

    public static void setEnv(String environment) {
        env = environment;
    }

    public static void init(Activity activity, APMidasBaseRequest request) {
    }

    public static void setLogEnable(boolean enable) {
    }

    public static void launchPay(Activity activity, APMidasBaseRequest request, IAPMidasPayCallBack callback) {
        if (request.openId == null || request.openId.isEmpty()) {
            callback.MidasPayNeedLogin();
            return;
        }
        APMidasResponse response = answer;
        if (response == null) {
            response = new APMidasResponse();
            response.resultCode = PAY_FAILED;
            response.resultMsg = "unpaid in env " + env;
            response.payState = 1;
        }
        callback.MidasPayCallBack(response);
    }
}
