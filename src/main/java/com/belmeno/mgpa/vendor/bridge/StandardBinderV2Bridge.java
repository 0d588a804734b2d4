/*
 * Talks to the system game service through a StandardBinder built with version argument 2, in the
 * same way as the v1 bridge. checkVendorServer starts an asynchronous bind alongside a one-shot
 * 1000 ms fallback timer, and either path calls checkSuccessor. A successful bind answer runs
 * isAvailable, which latches available only when checkSupport returns 0, then reports the
 * connection and registers a SystemCallback whose pairs handleCallback dispatches to the listener.
 * Everything else returns null or does nothing until available is true.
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

public class StandardBinderV2Bridge extends VendorBridgeBase {

    private final StandardBinder binder = new StandardBinder(2);

    /**
     * Changed only by isAvailable on a 0 result and never reset afterwards; every query and update
     * checks it.
     */
    private boolean available = false;

    private void registerCallback() {
        binder.registerCallback(new SystemCallback.Stub() {
            @Override
            public void systemCallBack(String callBackType, String callBackValue) {
                handleCallback(callBackType, callBackValue);
            }
        });
    }

    /**
     * low_battery always sends "1" as FREQUENCY_SIGNAL whatever its value. input and display are
     * only logged, and unknown types are forwarded by name through the string-key overload. A null
     * callBackType throws inside the switch and is caught and logged.
     */
    public void handleCallback(String callBackType, String callBackValue) {
        try {
            LogUtil.debug("standard binder v2: callback type: %s, value: %s ", callBackType, String.valueOf(callBackValue));
            switch (callBackType) {
                case "thermal":
                    //游戏温控等级变化回调
                    listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, callBackValue);
                    break;
                case "low_battery":
                    //低电量的变化回调
                    listener.onUpdatePhoneInfo(VendorKey.FREQUENCY_SIGNAL, "1");
                    break;
                case "input":
                    LogUtil.debug("input=" + callBackValue);
                    break;
                case "display":
                    LogUtil.debug("display=" + callBackValue);
                    break;
                case "bss_list":
                    listener.onUpdatePhoneInfo(VendorKey.AVAILABLE_BSS_LIST, callBackValue);
                    break;
                case "sta_status":
                    listener.onUpdatePhoneInfo(VendorKey.STA_STATUS, callBackValue);
                    break;
                default:
                    listener.onUpdatePhoneInfo(callBackType, callBackValue);
                    break;
            }
        } catch (Exception e) {
            LogUtil.debug("standard binder v2 callback exception.");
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
                // Logged before the support check runs, so it appears even when isAvailable then
                // fails.
                LogUtil.debug("standard binder v2, register callback success.");
                // A failed check is not logged here; isAvailable has already logged the reason.
                if (isAvailable() == VendorErrCode.SUCCESS) {
                    listener.onConnectSuccess(StandardBinderV2Bridge.this);
                    registerCallback();
                    listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, binder.getStrategySupport());
                }
                // Runs on both outcomes of the support check.
                checkSuccessor();
            }
        });

        //绑定超时兜底
        Timer timer = new Timer();
        // The 1000 ms fallback always fires, as bindCallBack does not cancel it, and then ends its
        // timer; checkSuccessor hands on only once, from here or from bindCallBack.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside run lets the timer's thread end once this task returns.
                timer.cancel();
                LogUtil.debug("standard binder v2 bind timeout, is not available.");
                checkSuccessor();
            }
        }, 1000);
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.STANDARD_BINDER_V2;
    }

    @Override
    public String getSSPHardwareData() {
        // Constant marker; this bridge gives no hardware data.
        return "ERROR";
    }

    @Override
    public String getSystemData(VendorKey key, String value) {
        if (available) {
            // STRATEGY_SUPPORT comes from getStrategySupport; other keys are sent to the binder by
            // numeric code with the raw value.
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
        // Mapping: 0 gives SUCCESS and sets available, 1 gives an auth failure, -1 gives not
        // supported, and any other code, such as 3, gives FAILED.
        int result = binder.checkSupport();
        if (result == 0) {
            LogUtil.debug("standard binder v2 is support.");
            available = true;
            return VendorErrCode.SUCCESS;
        } else if (result == 1) {
            LogUtil.debug("standard binder v2 auth failed.");
            return VendorErrCode.TGPA_BINDER_AUTH_FAILED;
        } else if (result == -1) {
            LogUtil.debug("standard binder v2 is not support.");
            return VendorErrCode.TGPA_BINDER_NOT_SUPPORT;
        }
        LogUtil.debug("standard binder v2 sdk check failed.");
        return VendorErrCode.FAILED;
    }

    @Override
    public boolean isSSPAvailable() {
        return available;
    }

    @Override
    public void updateGameInfo(int key, String value) {
        if (available) {
            // The inherited static helper builds the JSON, and the String overload applies the
            // length filter.
            String json = VendorBridgeBase.toBridgeJson(key, value, getBridgeType());
            updateGameInfo(json);
        }
    }

    @Override
    public void updateGameInfo(String json) {
        // null and the empty object "{}" (length 2) are not sent; anything longer is.
        if (available && json != null && json.length() > 2) {
            LogUtil.debug("binder v2 update game json: %s", json);
            binder.updateGameInfo(json);
        }
    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> extraInfo) {
        if (available) {
            // An empty map yielding "{}" is dropped by the String overload.
            String json = VendorBridgeBase.buildGameInfoJson(extraInfo, getBridgeType());
            updateGameInfo(json);
        }
    }

    @Override
    public void updateGameInfoToSSP(int key, String value) {
        // SSP updates share the updateGameInfo path and its available check.
        updateGameInfo(key, value);
    }

    @Override
    public void updateGameInfoToSSP(HashMap<Integer, String> extraInfo) {
        updateGameInfo(extraInfo);
    }
}
