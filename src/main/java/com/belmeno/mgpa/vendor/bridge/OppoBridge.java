/*
 * Connects to the vendor game service through GameManager's oiface binding and relays game info in
 * both directions. checkVendorServer only starts the bind, and bindListener handles the outcome.
 * On success it runs isAvailable, which latches available, then registers a notifier whose JSON
 * payloads handleCallback turns into listener updates, and finally reports the connection and SDK
 * version. Every query and update method checks available first, so nothing reaches the SDK before
 * a successful check. Both bind outcomes end in checkSuccessor.
 */
package com.belmeno.mgpa.vendor.bridge;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.gamemanager.GameNotifier;
import com.belmeno.mgpa.vendor.gamemanager.GameManager;
import com.belmeno.mgpa.vendor.gamemanager.ServiceCallback;
import com.belmeno.mgpa.vendor.gamemanager.ServiceType;
import com.belmeno.mgpa.vendor.utils.AppUtil;
import com.belmeno.mgpa.vendor.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Bridge that binds the oiface service through GameManager. It works the same as the cosa bridge
 * except for the query key filter and the callback keys it recognises.
 */
public class OppoBridge extends VendorBridgeBase {

    /**
     * Only isAvailable sets this to true, and nothing in this class sets it back to false, so one
     * successful check keeps queries and updates open for the life of the object.
     */
    private boolean available = false;

    private final GameManager sdk = new GameManager();
    /**
     * onServiceBound calls isAvailable before anything else, so available is already true by the
     * time the notifier is registered and the listener hears of the connection.
     */
    private final ServiceCallback bindListener = new ServiceCallback() {
        @Override
        public void onServiceUnavailable() {
            LogUtil.debug("oppo bind service failed, sdk is not available.");
            checkSuccessor();
        }

        @Override
        public void onServiceBound(ServiceType serviceType) {
            if (VendorErrCode.SUCCESS == isAvailable()) {
                LogUtil.debug("oppo bind oiface service success, sdk is available.");
                registerCallback();
                listener.onConnectSuccess(OppoBridge.this);
                // The version string sent here is the same value that isAvailable has just checked
                // is not null.
                listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, sdk.getVersion());
            } else {
                LogUtil.debug("oppo sdk is not available.");
            }
            checkSuccessor();
        }
    };

    /**
     * Called only from onServiceBound after isAvailable succeeds; each notified string is passed
     * unchanged to handleCallback.
     */
    private void registerCallback() {
        LogUtil.debug("oppo sdk should register callback timely after bind success, the app's certify will be done.");
        sdk.registerNotifier(new GameNotifier() {
            @Override
            public void onNotify(String data) {
                handleCallback(data);
            }
        });
    }

    /**
     * Checks keys in a fixed order and reports only the first match. A payload holding both
     * IsSupport and cpuLevel sends only STRATEGY_SUPPORT, with the whole JSON text as the value. A
     * payload with neither has every key forwarded, as a VendorKey when getVendorKey knows the
     * name and as the raw string otherwise.
     */
    public void handleCallback(String json) {
        try {
            LogUtil.debug("oppo callback content: %s", json);
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("IsSupport")) {
                listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, json);
            } else if (jsonObject.has("cpuLevel")) {
                String cpuLevel = jsonObject.getString("cpuLevel");
                listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, cpuLevel);
            } else {
                // 非规定数据格式，也进行回调
                Iterator<String> keys = jsonObject.keys();
                // An exception partway through this loop ends it. Keys already forwarded stay
                // sent, later ones are dropped, and the exception is only logged.
                while (keys.hasNext()) {
                    String key = keys.next();
                    VendorKey vendorKey = VendorKey.getVendorKey(key);
                    if (vendorKey != VendorKey.UNKNOWN) {
                        listener.onUpdatePhoneInfo(vendorKey, jsonObject.getString(key));
                    } else {
                        listener.onUpdatePhoneInfo(key, jsonObject.getString(key));
                    }
                }
            }
        } catch (Exception e) {
            // Malformed JSON fails in the constructor above, so no listener call is made for it.
            LogUtil.debug("oppo callback content parse json exception.");
        }
    }

    @Override
    public void checkVendorServer() {
        // The result arrives later through bindListener, not from this call.
        sdk.bindOifaceService(AppUtil.getAppContext(), bindListener);
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.OPPO;
    }

    @Override
    public String getSSPHardwareData() {
        // Fixed marker string, because this bridge provides no hardware data.
        return "ERROR";
    }

    @Override
    public String getSystemData(VendorKey key, String value) {
        String result = null;
        if (available) {
            // Compares numeric key codes. Any key whose code is equal to or above that of
            // SUPPORT_DUAL_WIFI returns null without a query; lower codes go on to queryGameInfo.
            if (key.getKey() >= VendorKey.SUPPORT_DUAL_WIFI.getKey()) {
                //以下key为双wifi独占功能，oppo设备大部分不支持，直接返回
                LogUtil.debug("oppo oiface maybe don't support this func, key: " + key.getKey());
                return result;
            }
            try {
                JSONObject jsonObject = new JSONObject();
                // A null value is sent as an empty string so the key still reaches the SDK; for
                // example, key string K with a null value becomes {"K":""}.
                jsonObject.put(key.getKeyStr(), value == null ? "" : value);
                result = sdk.queryGameInfo(jsonObject.toString());
            } catch (Throwable t) {
                LogUtil.debug("oppo get system data exception!");
            }
        }
        return result;
    }

    @Override
    public VendorErrCode isAvailable() {
        // The oiface service gives no game info, so a null version means no SDK support. On
        // success, available is latched to true here.
        if (sdk.getVersion() == null) {
            return VendorErrCode.OPPO_MOBILE_NOT_SUPPORT_SDK;
        }
        available = true;
        return VendorErrCode.SUCCESS;
    }

    @Override
    public boolean isSSPAvailable() {
        return available;
    }

    @Override
    public void updateGameInfo(int key, String value) {
        if (available) {
            // The inherited toBridgeJson output is passed to the String overload, so the same
            // length filter applies there.
            String json = toBridgeJson(key, value, getBridgeType());
            updateGameInfo(json);
        }
    }

    @Override
    public void updateGameInfo(String json) {
        // A length above 2 skips null and the empty object: "{}" has length 2 and is dropped,
        // while {"a":1} is sent.
        if (available && json != null && json.length() > 2) {
            LogUtil.debug("oppo update game json: %s", json);
            sdk.updateGameInfo(json);
        }
    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> extraInfo) {
        if (available) {
            // The built JSON goes through the String overload, so an empty map that produces "{}"
            // is never sent.
            String json = buildGameInfoJson(extraInfo, getBridgeType());
            updateGameInfo(json);
        }
    }

    @Override
    public void updateGameInfoToSSP(int key, String value) {
        // SSP updates take the same GameManager path, with the same available check, as
        // updateGameInfo.
        updateGameInfo(key, value);
    }

    @Override
    public void updateGameInfoToSSP(HashMap<Integer, String> extraInfo) {
        updateGameInfo(extraInfo);
    }

}
