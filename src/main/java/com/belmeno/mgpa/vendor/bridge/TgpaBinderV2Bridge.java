package com.belmeno.mgpa.vendor.bridge;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.utils.AppUtil;
import com.belmeno.mgpa.vendor.utils.LogUtil;
import com.belmeno.mgpa.vendorsdk.v2_0.ICallBack;
import com.belmeno.mgpa.vendorsdk.v2_0.ServerBindCallback;
import com.belmeno.mgpa.vendorsdk.v2_0.TGPAManager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This bridging class uses a binder callback channel.
 */
public class TgpaBinderV2Bridge extends VendorBridgeBase {
    private final TGPAManager manager = new TGPAManager();
    /**
     * Stays false until isAvailable sees state 0 and is never reset. Until then updates are
     * dropped and queries return null.
     */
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
     * A null type throws NullPointerException in the String switch. It is caught below together
     * with listener failures and only logged.
     */
    public void onSystemCallback(String type, String value) {
        try {
            LogUtil.debug("binder protocol v2: callback type: %s, value: %s ", type, String.valueOf(value));
            switch (type) {
                case "thermal":
                    listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, value);
                    break;
                case "low_battery":
                    // The callback value is ignored; low_battery always reports the fixed signal
                    // "1".
                    listener.onUpdatePhoneInfo(VendorKey.FREQUENCY_SIGNAL, "1");
                    break;
                // input and display are logged only and not passed to the listener.
                case "input":
                    LogUtil.debug("input=" + value);
                    break;
                case "display":
                    LogUtil.debug("display=" + value);
                    break;
                default:
                    // Any other type reaches the listener under its raw name.
                    listener.onUpdatePhoneInfo(type, value);
                    break;
            }
        } catch (Exception e) {
            LogUtil.debug("binder protocol v2 callback exception.");
        }
    }

    /**
     * Check exists vendor server.
     */
    @Override
    public void checkVendorServer() {
        // checkSuccessor is called from the bind callback and again from the one-second timer;
        // only the first call hands on. An answer after the timer has handed on is not taken.
        manager.bind(AppUtil.getAppContext(), new ServerBindCallback() {
            @Override
            public void bindCallBack() {
                if (handedOn.get() && !supported) {
                    return;
                }
                LogUtil.debug("binder protocol v2, register callback success.");
                // isAvailable sets supported as a side effect. Registration and the strategy push
                // only follow when it returns SUCCESS.
                if (isAvailable() == VendorErrCode.SUCCESS) {
                    listener.onConnectSuccess(TgpaBinderV2Bridge.this);
                    registerCallback();
                    listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, manager.getSupportStrategy());
                }
                checkSuccessor();
            }
        });
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                LogUtil.debug("binder protocol v2 bind timeout, is not available.");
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
        return VendorBridgeType.TGPABINDER_INTERNATIONAL;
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
        // Stays null when the bridge is not supported.
        String result = null;
        if (supported) {
            switch (key) {
                // Strategy support uses a dedicated SDK call, not the generic key lookup.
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
        // Only state 0 enables the bridge. 1 and -1 have dedicated codes, and every other value
        // becomes FAILED.
        if (state == 0) {
            LogUtil.debug("binder protocol v2 is support.");
            supported = true;
            vendorErrCode = VendorErrCode.SUCCESS;
        } else if (state == 1) {
            LogUtil.debug("binder protocol v2 auth failed.");
            vendorErrCode = VendorErrCode.TGPA_BINDER_AUTH_FAILED;
        } else if (state == -1) {
            LogUtil.debug("binder protocol v2 is not support.");
            vendorErrCode = VendorErrCode.TGPA_BINDER_NOT_SUPPORT;
        } else {
            LogUtil.debug("binder protocol v2 sdk check failed.");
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
        // Null, "{}" and "[]" are skipped; an empty JSON value is exactly two characters.
        if (supported && json != null && json.length() > 2) {
            LogUtil.debug("binder v2 update game json: %s", json);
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
        // The game state is used as the integer key and the scene as its value.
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
