package com.belmeno.mgpa.vendor.bridge;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.utils.AppUtil;
import com.belmeno.mgpa.vendor.utils.LogUtil;
import com.belmeno.mgpa.vendorsdk.v1_0.ServerBindCallback;
import com.belmeno.mgpa.vendorsdk.v1_0.TGPAManager;
import com.tencent.tgpa.v1_0.ICallBack;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Bridge over the v1 binder SDK. Every update and query is gated on supported. Only isAvailable
 * sets it, and only when the SDK reports state 0; nothing here sets it back to false.
 */
public class TgpaBinderV1Bridge extends VendorBridgeBase {
    private final TGPAManager manager = new TGPAManager();
    private boolean supported = false;

    private void registerCallback() {
        manager.registerGameCallback(new ICallBack.Stub() {
            @Override
            public void systemCallBack(final String type, final String value) {
                onSystemCallback(type, value);
            }
        });
    }

    /**
     * A null type makes the String switch throw NullPointerException. The catch below absorbs that
     * and any listener failure, so a bad callback is only logged.
     */
    public void onSystemCallback(String type, String value) {
        try {
            LogUtil.debug("binder protocol v1: callback type: %s, value: %s ", type, String.valueOf(value));
            switch (type) {
                case "thermal":
                    listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, value);
                    break;
                case "low_battery":
                    // The value is not forwarded; every low_battery event is reported as the fixed
                    // signal "1".
                    listener.onUpdatePhoneInfo(VendorKey.FREQUENCY_SIGNAL, "1");
                    break;
                // input and display events are only logged and never reach the listener.
                case "input":
                    LogUtil.debug("input: %s", value);
                    break;
                case "display":
                    LogUtil.debug("display: %s", value);
                    break;
                default:
                    // Unrecognised types are passed on under their raw name.
                    listener.onUpdatePhoneInfo(type, value);
                    break;
            }
        } catch (Exception e) {
            LogUtil.debug("binder protocol v1 callback exception.");
        }
    }

    /**
     * Check exists vendor server.
     */
    @Override
    public void checkVendorServer() {
        // Both outcomes of the bind end in checkSuccessor. So does the one-second timer below,
        // which is not cancelled when binding completes; checkSuccessor hands on only once. An
        // answer after the timer has handed on is not taken.
        manager.bind(AppUtil.getAppContext(), new ServerBindCallback() {
            @Override
            public void bindCallBack() {
                if (handedOn.get() && !supported) {
                    return;
                }
                // isAvailable also sets supported. The callback registration and strategy push
                // below only happen once updates are allowed.
                if (isAvailable() == VendorErrCode.SUCCESS) {
                    LogUtil.debug("binder protocol v1, bind service success.");
                    listener.onConnectSuccess(TgpaBinderV1Bridge.this);
                    registerCallback();
                    listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, manager.getSupportStrategy());
                } else {
                    LogUtil.debug("binder protocol v1, bind service failed.");
                }
                checkSuccessor();
            }
        });
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                LogUtil.debug("binder protocol v1 bind timeout, is not available.");
                checkSuccessor();
            }
        }, 1000);
    }

    /**
     * Get vendor bridge type.
     *
     * @return VendorBridgeType
     */
    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.TGPABINDER_COMMON;
    }

    @Override
    public String getSSPHardwareData() {
        return "ERROR";
    }

    /**
     * The default interface for obtaining data.
     *
     * @param key  The key.
     * @param flag The flag(Optional parameter).
     * @return The system data.
     */
    @Override
    public String getSystemData(VendorKey key, String flag) {
        // Null is returned while the bridge is unsupported.
        String result = null;
        if (supported) {
            switch (key) {
                // Strategy support has its own SDK call instead of the generic key lookup.
                case STRATEGY_SUPPORT:
                    result = manager.getSupportStrategy();
                    break;
                default:
                    result = manager.getSystemData(key.getKey(), flag);
                    break;
            }
        }
        return result;
    }

    /**
     * Check is supported by vendor server.
     *
     * @return SUCCESS if supported by vendor server, otherwise an error code.
     */
    @Override
    public VendorErrCode isAvailable() {
        VendorErrCode vendorErrCode;
        final int state = manager.getSupportState();
        // State 0 maps to SUCCESS and is the only state that enables the bridge. 1 and -1 get
        // their own codes, and any other value gives FAILED.
        if (state == 0) {
            LogUtil.debug("binder protocol v1 is support.");
            supported = true;
            vendorErrCode = VendorErrCode.SUCCESS;
        } else if (state == 1) {
            LogUtil.debug("binder protocol v1 auth failed.");
            vendorErrCode = VendorErrCode.TGPA_BINDER_AUTH_FAILED;
        } else if (state == -1) {
            LogUtil.debug("binder protocol v1 is not support.");
            vendorErrCode = VendorErrCode.TGPA_BINDER_NOT_SUPPORT;
        } else {
            LogUtil.debug("binder protocol v1 sdk check failed.");
            vendorErrCode = VendorErrCode.FAILED;
        }
        return vendorErrCode;
    }

    /**
     * Check is supported by vendor server.
     *
     * @return Return true if supported by vendor server, otherwise return false.
     */
    @Override
    public boolean isSSPAvailable() {
        return supported;
    }

    /**
     * Update game info.
     *
     * @param key   The type.
     * @param value The value.
     */
    @Override
    public void updateGameInfo(int key, String value) {
        if (supported) {
            updateGameInfo(toBridgeJson(key, value, getBridgeType()));
        }
    }

    @Override
    public void updateGameInfo(String json) {
        // The length check rejects "{}" and "[]" (two characters each) as well as null, so empty
        // payloads never reach the SDK.
        if (supported && json != null && json.length() > 2) {
            LogUtil.debug("binder v1 update game json: %s", json);
            manager.updateGameInfo(json);
        }
    }

    /**
     * Update game info.
     *
     * @param map The data map.
     */
    @Override
    public void updateGameInfo(HashMap<Integer, String> map) {
        if (supported) {
            updateGameInfo(buildGameInfoJson(map, getBridgeType()));
        }
    }

    /**
     * Notify vendor data.
     *
     * @param gameState The game state.
     * @param scene     The current scene.
     */
    @Override
    public void updateGameInfoToSSP(int gameState, String scene) {
        // The game state is passed as the integer key and the scene as its value.
        updateGameInfo(gameState, scene);
    }

    /**
     * Notify vendor data.
     *
     * @param map The data map.
     */
    @Override
    public void updateGameInfoToSSP(HashMap<Integer, String> map) {
        updateGameInfo(map);
    }
}
