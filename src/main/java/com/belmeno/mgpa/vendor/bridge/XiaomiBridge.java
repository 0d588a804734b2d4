/*
 * Connects to the Xiaomi game booster SDK through static GameBoosterManager calls.
 * checkVendorServer must run first: through isAvailable it sets the supported flag, then reports
 * the connection, registers the thermal and system callbacks and pushes strategy support to the
 * listener before handing on through checkSuccessor. Callbacks from the SDK are translated into
 * listener updates. All updateGameInfo variants end in the JSON-string variant, and every path
 * that sends data to the SDK is gated on supported. getSystemData queries the SDK's shared-data
 * call without that gate.
 */
package com.belmeno.mgpa.vendor.bridge;

import android.content.Context;
import android.text.TextUtils;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.utils.AppUtil;
import com.belmeno.mgpa.vendor.utils.LogUtil;
import com.xiaomi.boostersdk.GameBoosterEngineCallback;
import com.xiaomi.boostersdk.GameBoosterManager;
import com.xiaomi.boostersdk.SystemCallback;

import java.util.HashMap;

import org.json.JSONObject;

public class XiaomiBridge extends VendorBridgeBase {
    /**
     * Set only by isAvailable and only to true, so one successful check enables updates for the
     * rest of this object's life.
     */
    private boolean supported = false;

    /**
     * Wraps the shared-data query with a fixed query number, passing the caller's flag as the
     * argument.
     */
    private String getSharedGameData(String gameState) {
        return GameBoosterManager.getPlatformShareGameData(1006, gameState);
    }

    /**
     * Returns true only if both registrations return without throwing; if the thermal registration
     * throws, the system callback is never registered.
     */
    private boolean registerCallbacks(Context context) {
        boolean isSuccess = false;
        final GameBoosterEngineCallback thermalCallback = new GameBoosterEngineCallback() {
            @Override
            public void onThermalControlChanged(int thermalLevel) {
                listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, String.valueOf(thermalLevel));
            }
        };

        final SystemCallback systemCallback = new SystemCallback() {
            @Override
            public void systemCallback(String type, String value) {
                try {
                    LogUtil.debug("xiaomi system callback key %s  value: %s ", String.valueOf(type), value);
                    // Keys the SDK names that VendorKey knows go out as typed keys; any other key
                    // is forwarded as its raw string so no update is lost.
                    VendorKey key = VendorKey.getVendorKey(type);
                    if (key != VendorKey.UNKNOWN) {
                        listener.onUpdatePhoneInfo(key, value);
                    } else {
                        listener.onUpdatePhoneInfo(type, value);
                    }
                } catch (Exception e) {
                    LogUtil.debug("xiaomi system callback exception.");
                }
            }
        };

        try {
            GameBoosterManager.registerThermalControlListener(context, thermalCallback);
            GameBoosterManager.registerSystemCallback(context, systemCallback);
            isSuccess = true;
        } catch (Exception e) {
            // ignore
        }

        return isSuccess;
    }

    /**
     * Returns either the uuid or an error code as a string in the same slot. A null reply or JSON
     * without "uuid" gives NO_SUPPORT. An empty uuid gives PERMISSION_ERROR. A parse failure gives
     * EXCEPTION.
     */
    private String getUniqueId() {
        String data = GameBoosterManager.getPlatformShareGameData(1002, null);
        String result;
        if (data != null) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.has("uuid")) {
                    result = jsonObject.getString("uuid");
                    if (TextUtils.isEmpty(result)) {
                        result = VendorErrCode.XIAOMI_MOBILE_GET_DEVICE_ID_PERMISSION_ERROR.getStringCode();
                    }
                } else {
                    result = VendorErrCode.XIAOMI_MOBILE_GET_DEVICE_ID_NO_SUPPORT.getStringCode();
                }
            } catch (Exception e) {
                LogUtil.debug("xiaomi device get unique id exception!");
                result = VendorErrCode.XIAOMI_MOBILE_GET_DEVICE_ID_EXCEPTION.getStringCode();
            }
        } else {
            result = VendorErrCode.XIAOMI_MOBILE_GET_DEVICE_ID_NO_SUPPORT.getStringCode();
        }
        return result;
    }

    public String getStrategySupport() {
        return GameBoosterManager.getPlatformShareGameData(1003, null);
    }

    /**
     * Check exists vendor server.
     */
    @Override
    public void checkVendorServer() {
        // A failed callback registration is only logged; the connection has already been reported,
        // and strategy support is still pushed.
        if (isAvailable() == VendorErrCode.SUCCESS) {
            LogUtil.debug("xiaomi sdk is available.");
            listener.onConnectSuccess(this);
            Context context = AppUtil.getAppContext();
            if (!registerCallbacks(context)) {
                LogUtil.debug("xiaomi register game callback failed.");
            }
            listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, getStrategySupport());
        } else {
            LogUtil.debug("xiaomi sdk is not available.");
        }
        // Runs on both outcomes, so the chain moves on whether or not this SDK is present.
        checkSuccessor();
    }

    /**
     * Get vendor bridge type.
     *
     * @return VendorBridgeType
     */
    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.XIAOMI;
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
        // No supported check here, unlike the update methods; each call goes to the SDK directly,
        // even before checkVendorServer has run.
        String result;
        switch (key) {
            case UNIQUE_ID:
                result = getUniqueId();
                break;
            case STRATEGY_SUPPORT:
                result = getStrategySupport();
                break;
            // Here the flag is sent as the game-state argument of the shared-data query.
            case CTRL_PRE_DOWNLOAD_SERVICE_SWITCH:
                result = getSharedGameData(flag);
                break;
            default:
                result = GameBoosterManager.getPlatformShareGameData(key.getKey(), flag);
                break;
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
        if (GameBoosterManager.checkIfSupportGameBooster()) {
            supported = true;
            vendorErrCode = VendorErrCode.SUCCESS;
        } else {
            vendorErrCode = VendorErrCode.XIAOMI_MOBILE_NOT_SUPPORT_SDK;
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
        // The length test skips null and any string of two characters or fewer; "{}" has length 2
        // and is not sent.
        if (supported && json != null && json.length() > 2) {
            LogUtil.debug("xiaomi update game json: %s", json);
            GameBoosterManager.updateGameInfo(json);
        }
    }

    /**
     * Update game info.
     *
     * @param map The data map.
     */
    @Override
    public void updateGameInfo(HashMap<Integer, String> map) {
        // Built JSON passes through the String overload, so its null and length checks apply here
        // too.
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
        // Delegates through updateGameInfo(int, String), which builds JSON with toBridgeJson and
        // sends it on through the String overload.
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
