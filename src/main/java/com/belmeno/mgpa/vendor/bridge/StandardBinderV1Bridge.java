/*
 * Talks to the system game service through a StandardBinder built with version argument 1.
 * checkVendorServer starts an asynchronous bind and a one-shot 1000 ms timer. Whichever comes
 * first, the bind answer or the timer, leads to checkSuccessor. A successful answer runs
 * isAvailable, which maps checkSupport codes to error codes and latches available on 0, then
 * registers a SystemCallback whose type and content pairs handleCallback forwards to the listener.
 * Queries and updates are no-ops until available is true.
 */
package com.belmeno.mgpa.vendor.bridge;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.binder.BindCallback;
import com.belmeno.mgpa.vendor.binder.StandardBinder;
import com.belmeno.mgpa.vendor.binder.SystemCallback;
import com.belmeno.mgpa.vendor.utils.AppUtil;
import com.belmeno.mgpa.vendor.utils.LogUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class StandardBinderV1Bridge extends VendorBridgeBase {

    private final StandardBinder binder = new StandardBinder(1);

    /**
     * Set to true only when checkSupport returns 0, and never set back to false; it gates every
     * query and update.
     */
    private boolean available = false;

    private void registerCallback() {
        binder.registerCallback(new SystemCallback.Stub() {
            @Override
            public void systemCallBack(String type, String content) {
                handleCallback(type, content);
            }
        });
    }

    /**
     * Maps callback type strings to listener updates. low_battery ignores content and always sends
     * "1" as FREQUENCY_SIGNAL. input and display are only logged. bss_list and sta_status map to
     * their VendorKeys. Any other type is forwarded under its raw name. A null type makes the
     * switch throw, which the catch logs.
     */
    public void handleCallback(String type, String content) {
        try {
            LogUtil.debug("standard binder v1: callback type: %s, value: %s ", type, String.valueOf(content));
            switch (type) {
                case "thermal":
                    //游戏温控等级变化回调
                    listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, content);
                    break;
                case "low_battery":
                    //低电量的变化回调
                    listener.onUpdatePhoneInfo(VendorKey.FREQUENCY_SIGNAL, "1");
                    break;
                case "input":
                    LogUtil.debug("input: %s", content);
                    break;
                case "display":
                    LogUtil.debug("display: %s", content);
                    break;
                case "bss_list":
                    listener.onUpdatePhoneInfo(VendorKey.AVAILABLE_BSS_LIST, content);
                    break;
                case "sta_status":
                    listener.onUpdatePhoneInfo(VendorKey.STA_STATUS, content);
                    break;
                default:
                    listener.onUpdatePhoneInfo(type, content);
                    break;
            }
        } catch (Exception e) {
            LogUtil.debug("standard binder v1 callback exception.");
        }
    }

    @Override
    public void checkVendorServer() {
        binder.bind(AppUtil.getAppContext(), new BindCallback() {
            @Override
            public void bindCallBack() {
                // An answer after the timer below has handed on is not taken.
                if (handedOn.get() && !available) {
                    return;
                }
                if (isAvailable() == VendorErrCode.SUCCESS) {
                    LogUtil.debug("standard binder v1, bind service success.");
                    // The listener is told of the connection before the callback is registered, so
                    // notifications begin only after onConnectSuccess.
                    listener.onConnectSuccess(StandardBinderV1Bridge.this);
                    registerCallback();
                    listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, binder.getStrategySupport());
                } else {
                    LogUtil.debug("standard binder v1, bind service failed.");
                }
                // Called whether or not the check succeeded.
                checkSuccessor();
            }
        });

        //绑定超时兜底
        Timer timer = new Timer();
        // The timer is not cancelled by bindCallBack and ends after its one run; if bindCallBack
        // already called checkSuccessor, this call does nothing.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside run lets the timer's thread finish after this one task.
                timer.cancel();
                LogUtil.debug("standard binder v1 bind timeout, is not available.");
                checkSuccessor();
            }
        }, 1000);
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.STANDARD_BINDER_V1;
    }

    @Override
    public String getSSPHardwareData() {
        // Fixed marker string; no hardware data comes from this bridge.
        return "ERROR";
    }

    @Override
    public String getSystemData(VendorKey key, String value) {
        if (available) {
            // STRATEGY_SUPPORT is read through getStrategySupport; every other key is passed to
            // the binder by its numeric code, with the value unchanged, null included.
            switch (key) {
                case STRATEGY_SUPPORT:
                    return binder.getStrategySupport();
                default:
                    return binder.getSystemData(key.getKey(), value);
            }
        }
        return null;
    }

    @Override
    public VendorErrCode isAvailable() {
        // Maps codes as follows: 0 means supported and sets available, 1 means auth failed, and -1
        // means not supported. Any other code, for example 2, logs and returns FAILED.
        int result = binder.checkSupport();
        if (result == 0) {
            LogUtil.debug("standard binder v1 is support.");
            available = true;
            return VendorErrCode.SUCCESS;
        } else if (result == 1) {
            LogUtil.debug("standard binder v1 auth failed.");
            return VendorErrCode.TGPA_BINDER_AUTH_FAILED;
        } else if (result == -1) {
            LogUtil.debug("standard binder v1 is not support.");
            return VendorErrCode.TGPA_BINDER_NOT_SUPPORT;
        }
        LogUtil.debug("standard binder v1 sdk check failed.");
        return VendorErrCode.FAILED;
    }

    @Override
    public boolean isSSPAvailable() {
        return available;
    }

    @Override
    public void updateGameInfo(int key, String value) {
        if (available) {
            // The inherited static helper builds the JSON, which the String overload then filters
            // by length.
            String json = VendorBridgeBase.toBridgeJson(key, value, getBridgeType());
            updateGameInfo(json);
        }
    }

    @Override
    public void updateGameInfo(String json) {
        // Skips null and "{}", whose length is 2; longer JSON goes to the binder as is.
        if (available && json != null && json.length() > 2) {
            LogUtil.debug("binder v1 update game json: %s", json);
            binder.updateGameInfo(json);
        }
    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> extraInfo) {
        if (available) {
            // Built from the whole map and sent through the same length filter.
            String json = VendorBridgeBase.buildGameInfoJson(extraInfo, getBridgeType());
            updateGameInfo(json);
        }
    }

    @Override
    public void updateGameInfoToSSP(int key, String value) {
        // SSP updates reuse the binder update path with the same available check.
        updateGameInfo(key, value);
    }

    @Override
    public void updateGameInfoToSSP(HashMap<Integer, String> extraInfo) {
        updateGameInfo(extraInfo);
    }
}
