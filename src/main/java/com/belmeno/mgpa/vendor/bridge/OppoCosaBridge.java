/*
 * Connects to the vendor game service through GameManager's cosa binding and relays game info in
 * both directions. checkVendorServer only starts the bind; bindListener then calls isAvailable,
 * which sets available when getGameInfo returns non-null. After that it registers a notifier
 * feeding handleCallback, reports the connection and SDK version to the listener, and always ends
 * in checkSuccessor. handleCallback maps JSON notifications to listener updates. The query and
 * update methods only reach the SDK once available is true.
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
 * Bridge that binds the cosa service through GameManager and relays game info both ways. Queries
 * and updates do nothing until isAvailable has succeeded once.
 */
public class OppoCosaBridge extends VendorBridgeBase {

    /**
     * Set to true only inside isAvailable and never set back to false here, so once the check
     * passes, queries and updates stay enabled.
     */
    private boolean available = false;

    private final GameManager sdk = new GameManager();
    /**
     * Both the bound and unavailable outcomes finish with checkSuccessor; a bound service that
     * fails isAvailable is only logged and registers no notifier.
     */
    private final ServiceCallback bindListener = new ServiceCallback() {
        @Override
        public void onServiceUnavailable() {
            LogUtil.debug("bind cosa service failed, service is not available.");
            checkSuccessor();
        }

        @Override
        public void onServiceBound(ServiceType serviceType) {
            if (VendorErrCode.SUCCESS == isAvailable()) {
                LogUtil.debug("bind cosa service success, service is available.");
                registerCallback();
                listener.onConnectSuccess(OppoCosaBridge.this);
                // Reports the SDK version as the strategy-support value, although the availability
                // check used getGameInfo.
                listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, sdk.getVersion());
            } else {
                LogUtil.debug("cosa service is not available.");
            }
            checkSuccessor();
        }
    };

    /**
     * Runs only after isAvailable succeeds in onServiceBound, so notifications are not received
     * before available is true.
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
     * Branches are checked in order and only the first match fires. IsSupport wins over cpuLevel,
     * which wins over the STA_STATUS and AVAILABLE_BSS_LIST key strings. For example,
     * {"IsSupport":1,"cpuLevel":"2"} sends only STRATEGY_SUPPORT, with the whole JSON text as the
     * value.
     */
    public void handleCallback(String json) {
        try {
            LogUtil.debug("oppo callback content: %s", json);
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("IsSupport")) {
                // The entire JSON string is passed on, not just the IsSupport value.
                listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, json);
            } else if (jsonObject.has("cpuLevel")) {
                String cpuLevel = jsonObject.getString("cpuLevel");
                listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, cpuLevel);
            } else if (jsonObject.has(VendorKey.STA_STATUS.getKeyStr())) {
                String status = jsonObject.getString(VendorKey.STA_STATUS.getKeyStr());
                listener.onUpdatePhoneInfo(VendorKey.STA_STATUS, status);
            } else if (jsonObject.has(VendorKey.AVAILABLE_BSS_LIST.getKeyStr())) {
                String bssList = jsonObject.getString(VendorKey.AVAILABLE_BSS_LIST.getKeyStr());
                listener.onUpdatePhoneInfo(VendorKey.AVAILABLE_BSS_LIST, bssList);
            } else {
                // 非规定数据格式，也进行回调
                Iterator<String> keys = jsonObject.keys();
                // Forwards every key of an unrecognised payload. Names that getVendorKey maps to
                // UNKNOWN go through the string-key overload. An exception stops the loop and
                // leaves earlier keys already sent.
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
            // Covers malformed JSON and failed getString calls alike; nothing is rethrown to the
            // notifier.
            LogUtil.debug("oppo callback content parse json exception.");
        }
    }

    @Override
    public void checkVendorServer() {
        // Binding is asynchronous; availability is only known once bindListener runs.
        sdk.bindCosaService(AppUtil.getAppContext(), bindListener);
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.OPPO_COSA;
    }

    @Override
    public String getSSPHardwareData() {
        // Constant marker returned because this bridge has no hardware data to give.
        return "ERROR";
    }

    @Override
    public String getSystemData(VendorKey key, String value) {
        // Unlike the oiface bridge, no key is filtered out here; every key is queried once
        // available is true.
        if (available) {
            try {
                JSONObject jsonObject = new JSONObject();
                // A null value becomes an empty string so the request still names the key.
                jsonObject.put(key.getKeyStr(), value == null ? "" : value);
                LogUtil.debug("oppo get system data: " + jsonObject.toString());
                return sdk.queryGameInfo(jsonObject.toString());
            } catch (Throwable t) {
                // Any Throwable from the JSON build or the query ends here and the method returns
                // null.
                LogUtil.error("oppo get system data exception!");
            }
        }
        return null;
    }

    @Override
    public VendorErrCode isAvailable() {
        // Availability depends on getGameInfo returning non-null. When it does, available is
        // latched and SUCCESS returned; otherwise the check fails without changing the flag.
        if (sdk.getGameInfo() == null) {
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
            // toBridgeJson is inherited. The result is sent through the String overload, so the
            // length filter below still applies.
            String json = toBridgeJson(key, value, getBridgeType());
            updateGameInfo(json);
        }
    }

    @Override
    public void updateGameInfo(String json) {
        // null and "{}" (length 2) are skipped; any longer string goes to the SDK unchanged.
        if (available && json != null && json.length() > 2) {
            LogUtil.debug("oppo update game json: %s", json);
            sdk.updateGameInfo(json);
        }
    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> extraInfo) {
        if (available) {
            // An empty map that builds to "{}" is filtered out by the String overload.
            String json = buildGameInfoJson(extraInfo, getBridgeType());
            updateGameInfo(json);
        }
    }

    @Override
    public void updateGameInfoToSSP(int key, String value) {
        // SSP updates share the updateGameInfo path and the same available check.
        updateGameInfo(key, value);
    }

    @Override
    public void updateGameInfoToSSP(HashMap<Integer, String> extraInfo) {
        updateGameInfo(extraInfo);
    }

}
