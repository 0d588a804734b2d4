// Stand-in for the billing SDK (Midas): the pay answer as the game's callbacks read it.
package com.pay.api;

public class APPayResponseInfo {
    public int resultCode;
    public String resultMsg = "";
    public int realSaveNum;
    public int payChannel;
    public int payState;
    public int provideState;

    @Override
    public String toString() {
        return "resultCode=" + resultCode + " resultMsg=" + resultMsg + " realSaveNum=" + realSaveNum
                + " payChannel=" + payChannel + " payState=" + payState + " provideState=" + provideState;
    }
}
