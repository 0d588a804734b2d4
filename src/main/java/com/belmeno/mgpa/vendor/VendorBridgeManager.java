/*
 * Chooses and holds the one vendor bridge used to reach the device maker's service, then forwards
 * data requests and game data through it. checkAvailableVendorBridge builds an ordered chain of
 * bridge objects from a type list, either the one passed in or one derived from the manufacturer,
 * and starts the check at the chain's head. An inner listener logs each event, stores the bridge
 * that reports success in the shared static field and relays results to the caller's listener.
 * Every later getter and update method reads that field and does nothing, or returns a fallback
 * value, until a bridge has been stored.
 */
package com.belmeno.mgpa.vendor;

import android.content.Context;
import android.text.TextUtils;

import com.belmeno.mgpa.vendor.bridge.BridgeCheckListener;
import com.belmeno.mgpa.vendor.bridge.HuaweiBridge;
import com.belmeno.mgpa.vendor.bridge.KogHuaweiBridgeChecker;
import com.belmeno.mgpa.vendor.bridge.KogSocketBridgeChecker;
import com.belmeno.mgpa.vendor.bridge.OppoBridge;
import com.belmeno.mgpa.vendor.bridge.OppoCosaBridge;
import com.belmeno.mgpa.vendor.bridge.SamsungInternationalBridgeChecker;
import com.belmeno.mgpa.vendor.bridge.SocketBridge;
import com.belmeno.mgpa.vendor.bridge.StandardBinderV1Bridge;
import com.belmeno.mgpa.vendor.bridge.StandardBinderV2Bridge;
import com.belmeno.mgpa.vendor.bridge.TgpaBinderV1Bridge;
import com.belmeno.mgpa.vendor.bridge.TgpaBinderV2Bridge;
import com.belmeno.mgpa.vendor.bridge.VendorBridgeBase;
import com.belmeno.mgpa.vendor.bridge.VivoSocketBridge;
import com.belmeno.mgpa.vendor.bridge.XiaomiBridge;
import com.belmeno.mgpa.vendor.strategy.VendorStrategyManager;
import com.belmeno.mgpa.vendor.utils.AppUtil;
import com.belmeno.mgpa.vendor.utils.LogUtil;
import com.belmeno.mgpa.vendor.utils.OSUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class VendorBridgeManager {
    private static final String TAG = "VendorBridge";
    /**
     * Written only from the success callback and read by every other method; volatile so a bridge
     * stored from the callback is visible to readers on other threads without locking.
     */
    private static volatile IVendorBridge sAvailableVendorBridge = null;

    public static void checkAvailableVendorBridge(Context context, ServerConnectionListener listener) {
        checkAvailableVendorBridge(context, getDefaultBridgeTypeList(), listener);
    }

    /**
     * 检测当前设备可用的vendor服务端和Bridge，同时获取GPA SDK工作所需的部分手机信息
     *
     * @param context  安卓系统Context，在检测vendor服务存活以及获取部分手机数据时需要使用；
     * @param listener 检测和获取过程的监听器，用于回调检测结果；
     */
    public static void checkAvailableVendorBridge(Context context, ArrayList<VendorBridgeType> vendorBridgeTypeList, ServerConnectionListener listener) {
        // Once a bridge is stored, further checks return here without calling the listener at all,
        // so a caller must read getAvailableVendorBridgeType itself in that case.
        if (getAvailableVendorBridgeAdapter() != null) {
            LogUtil.debug("vendor bridge is connected, needn't check again! bridge type: %s", getAvailableVendorBridgeType().getName());
            return;
        }

        if (context == null) {
            LogUtil.error("the context for check vendor bridge should not be null!");
            return;
        }
        // AppUtil is initialised before the listener check, so it runs even when the call then
        // returns because the listener is null.
        AppUtil.init(context);

        if (listener == null) {
            LogUtil.error("the listener should not be null!");
            return;
        }

        // A null or empty list is replaced by the default list of the manufacturer.
        if (vendorBridgeTypeList == null || vendorBridgeTypeList.size() == 0) {
            LogUtil.print("vendor bridge list is null or empty, use local default to check!");
            vendorBridgeTypeList = getDefaultBridgeTypeList();
        }

        // Adapter between the bridges and the caller: it logs each event, stores the winning
        // bridge, feeds vendor id and strategy data into VendorStrategyManager and filters what
        // reaches the caller.
        BridgeCheckListener bridgeCheckListener = new BridgeCheckListener() {
            @Override
            public void onConnectFinished() {
                listener.onConnectFinished();
            }

            @Override
            public void onConnectFail(IVendorBridge bridge) {
                LogUtil.debug("vendor bridge check failed! type: %s", bridge.getBridgeType().getName());
                listener.onConnectFail();
            }

            @Override
            public void onConnectSuccess(IVendorBridge bridge) {
                LogUtil.print("vendor bridge check success! type: " + bridge.getBridgeType().getName());
                // Readers in this class take no lock and rely on the field being volatile.
                synchronized (VendorBridgeManager.class) {
                    sAvailableVendorBridge = bridge;
                }
                // Reads the type back from the field just written, so the caller receives the type
                // of this bridge.
                listener.onConnectSuccess(getAvailableVendorBridgeType());
            }

            @Override
            public void onConnectionBroken(IVendorBridge bridge) {
                LogUtil.debug("vendor bridge is broken! type: %s", bridge.getBridgeType().getName());
                listener.onConnectionBroken();
            }

            @Override
            public void onUpdatePhoneInfo(VendorKey phoneKey, String data) {
                // UNIQUE_ID is cached so getSystemData can answer it without a bridge call;
                // STRATEGY_SUPPORT feeds the answers of isStrategySupported and isSceneSupported.
                // Other keys only pass through to the check below.
                switch (phoneKey) {
                    case UNIQUE_ID:
                        if (!TextUtils.isEmpty(data)) {
                            VendorStrategyManager.getInstance().setVendorId(data);
                        } else LogUtil.error("the vendor unique id is empty, ple check!");
                        break;
                    case STRATEGY_SUPPORT:
                        VendorStrategyManager.getInstance().parseJson(data);
                        break;
                }

                // Keys whose block() is true are consumed here, after any caching above, and never
                // reach the caller's listener.
                if (phoneKey.block()) {
                    LogUtil.debug("this vendor data shouldn't send to app, key: %d", phoneKey.getKey());
                } else {
                    listener.onUpdatePhoneInfo(phoneKey, data);
                }
            }

            @Override
            public void onUpdatePhoneInfo(String key, String data) {
                // String keys are passed to the caller unchanged; the debug log marks them as keys
                // with no VendorKey entry.
                listener.onUpdatePhoneInfo(key, data);
                LogUtil.debug("the callback key is not definition, key: %s, value: %s", key, data);
            }
        };
        // Build a chain of bridges behind an empty head; unknown types are skipped
        VendorBridgeBase headInvoker = new VendorBridgeBase();
        // The head is a plain VendorBridgeBase with the same listener. The bridges follow it in
        // list order, so the list order is the order in which they are linked.
        headInvoker.setListener(bridgeCheckListener);
        VendorBridgeBase currentInvoker = headInvoker;

        for (VendorBridgeType type : vendorBridgeTypeList) {
            VendorBridgeBase bridgeInvoker = getVendorBridge(type);
            // Types that getVendorBridge cannot build come back null and are left out, so the
            // chain links only the bridges that were created.
            if (bridgeInvoker == null) {
                continue;
            }
            bridgeInvoker.setListener(bridgeCheckListener);
            currentInvoker.setSuccessor(bridgeInvoker);
            currentInvoker = bridgeInvoker;
        }
        // With no bridge behind the head the check fails at once; it then finishes from the head.
        if (headInvoker.getSuccessor() == null) {
            bridgeCheckListener.onConnectFail(headInvoker);
        }
        headInvoker.checkVendorServer();
    }

    /**
     * Get the vendor bridge which is connected successfully by {@link #checkAvailableVendorBridge(Context, ServerConnectionListener)}
     *
     * @return available vendor bridge, null if no available bridge obtains
     */
    public static IVendorBridge getAvailableVendorBridgeAdapter() {
        return sAvailableVendorBridge;
    }

    /**
     * Get the vendor bridge type which is connected successfully by {@link #checkAvailableVendorBridge(Context, ServerConnectionListener)}
     *
     * @return available vendor bridge type, NONE if no available bridge
     */
    public static VendorBridgeType getAvailableVendorBridgeType() {
        // NONE stands in for no bridge, so callers can log or compare the type without a null
        // check.
        return sAvailableVendorBridge == null ? VendorBridgeType.NONE : sAvailableVendorBridge.getBridgeType();
    }

    /**
     * The four binder types always come first, then the manufacturer's own types. For example
     * "Xiaomi" lowercases to "xiaomi" and yields TGPABINDER_INTERNATIONAL, TGPABINDER_COMMON,
     * STANDARD_BINDER_V2, STANDARD_BINDER_V1, XIAOMI, SOCKET. Any manufacturer not listed gets
     * SOCKET as its only extra type.
     */
    private static ArrayList<VendorBridgeType> getDefaultBridgeTypeList() {
        // Lowercased so the case labels below match however the manufacturer string is
        // capitalised.
        String manufacturer = OSUtil.getManufacturer().toLowerCase();
        ArrayList<VendorBridgeType> typeList = new ArrayList<>();
        typeList.add(VendorBridgeType.TGPABINDER_INTERNATIONAL);
        typeList.add(VendorBridgeType.TGPABINDER_COMMON);
        typeList.add(VendorBridgeType.STANDARD_BINDER_V2);
        typeList.add(VendorBridgeType.STANDARD_BINDER_V1);
        switch (manufacturer) {
            case "blackshark":
            case "xiaomi":
                typeList.add(VendorBridgeType.XIAOMI);
                typeList.add(VendorBridgeType.SOCKET);
                break;
            case "oppo":
            case "oneplus":
            case "realme":
                typeList.add(VendorBridgeType.OPPO_COSA);
                typeList.add(VendorBridgeType.OPPO);
                typeList.add(VendorBridgeType.KOGSOCKET);
                break;
            case "vivo":
                typeList.add(VendorBridgeType.VIVO_SOCKET);
                break;
            case "huawei":
            case "honor":
                typeList.add(VendorBridgeType.HUAWEI);
                typeList.add(VendorBridgeType.KOGSOCKET);
                break;
            case "samsung":
                typeList.add(VendorBridgeType.SAMSUNG_INTERNATIONAL);
                typeList.add(VendorBridgeType.SAMSUNG_COMMON);
                break;
            default:
                typeList.add(VendorBridgeType.SOCKET);
                break;
        }
        return typeList;
    }

    public static String getSSPHardwareData() {
        String result;
        if (getAvailableVendorBridgeAdapter() != null) {
            result = getAvailableVendorBridgeAdapter().getSSPHardwareData();
        } else {
            // Without a bridge the literal "ERROR" is returned rather than null, so callers must
            // compare against that string.
            result = "ERROR";
            LogUtil.debug("no vendor bridge is available!");
        }
        return result;
    }

    /**
     * 获取vendor bridge 相关数据。
     *
     * @param key  数据键值；
     * @param data 请求数据时的输入信息，不需要时置为null。
     * @return vendor bridge返回的结果
     */
    public static String getSystemData(VendorKey key, String data) {
        String result;
        switch (key) {
            case UNIQUE_ID:
                result = VendorStrategyManager.getInstance().getVendorId();
                // A non-null cached vendor id is returned without any bridge call; when it is
                // null, control falls through into default and asks the bridge instead.
                if (result != null) {
                    return result;
                }
            default:
                if (getAvailableVendorBridgeAdapter() == null) {
                    result = null;
                    LogUtil.debug("no vendor bridge is available!");
                } else {
                    result = getAvailableVendorBridgeAdapter().getSystemData(key, data);
                }
                break;
        }

        return result;
    }

    public static String getSystemData(String key, String data) {
        VendorKey vendorKey = VendorKey.getVendorKey(key);
        String result;
        // Unrecognised string keys map to UNKNOWN and return null without reaching a bridge; known
        // keys go through the VendorKey overload, including its UNIQUE_ID cache.
        if (vendorKey == VendorKey.UNKNOWN) {
            result = null;
            LogUtil.debug("don't support this vendor key to get system data! key: %s", key);
        } else {
            result = getSystemData(vendorKey, data);
        }

        return result;
    }

    /**
     * Get the vendor bridge instance from type
     *
     * @param type vendor bridge type
     * @return vendor bridge instance, null if no bridge found
     */
    private static VendorBridgeBase getVendorBridge(VendorBridgeType type) {
        VendorBridgeBase bridgeInvoker;
        // Each buildable type gets a fresh instance per check; TGPABINDER_COMMON maps to the V1
        // binder bridge and TGPABINDER_INTERNATIONAL to the V2 one.
        switch (type) {
            case HUAWEI:
                bridgeInvoker = new HuaweiBridge();
                break;
            case KOGSOCKET:
                bridgeInvoker = new KogSocketBridgeChecker();
                break;
            case KOGHUAWEI:
                bridgeInvoker = new KogHuaweiBridgeChecker();
                break;
            case TGPABINDER_COMMON:
                bridgeInvoker = new TgpaBinderV1Bridge();
                break;
            case STANDARD_BINDER_V1:
                bridgeInvoker = new StandardBinderV1Bridge();
                break;
            case SOCKET:
                bridgeInvoker = new SocketBridge();
                break;
            case XIAOMI:
                bridgeInvoker = new XiaomiBridge();
                break;
            case OPPO:
                bridgeInvoker = new OppoBridge();
                break;
            case OPPO_COSA:
                bridgeInvoker = new OppoCosaBridge();
                break;
            case VIVO_SOCKET:
                bridgeInvoker = new VivoSocketBridge();
                break;
            case TGPABINDER_INTERNATIONAL:
                bridgeInvoker = new TgpaBinderV2Bridge();
                break;
            case STANDARD_BINDER_V2:
                bridgeInvoker = new StandardBinderV2Bridge();
                break;
            case SAMSUNG_INTERNATIONAL:
                bridgeInvoker = new SamsungInternationalBridgeChecker();
                break;
            // NONE, and any type without a case here, logs an error and returns null, which the
            // chain loop then skips.
            case NONE:
            default:
                bridgeInvoker = null;
                LogUtil.error("vendor bridge get instance failed, no bridge type is found, ple check the config!");
                break;
        }

        return bridgeInvoker;
    }

    public static boolean isSSPAvailable() {
        // Defaults to false, so SSP is reported unavailable until a bridge is stored.
        boolean result = false;
        if (getAvailableVendorBridgeAdapter() != null) {
            result = getAvailableVendorBridgeAdapter().isSSPAvailable();
        } else {
            LogUtil.debug("no vendor bridge is available!");
        }
        return result;
    }

    public static boolean isSceneSupported(int scene) {
        // Answered from VendorStrategyManager alone, not from the bridge, so the result reflects
        // whatever strategy data has been parsed so far.
        return VendorStrategyManager.getInstance().supportsScene(scene);
    }

    /**
     * Check vendor strategy is supported or not
     *
     * @param strategy vendor strategy
     * @return true means vendor supports the strategy, otherwise false
     */
    public static boolean isStrategySupported(VendorStrategy strategy) {
        return VendorStrategyManager.getInstance().supportsFunc(strategy);
    }

    public static void setProxyUtils(IVendorBridge.LogTool logTool, IVendorBridge.OSTool osTool) {
        // Passes the log tool to LogUtil and the OS tool to OSUtil, the helpers this class uses
        // for logging and for the manufacturer lookup.
        LogUtil.setProxy(logTool);
        OSUtil.setProxy(osTool);
    }

    /**
     * 用于跟vendor SSP或者service 传递游戏相关数据；
     *
     * @param key  数据键值；
     * @param data 需要传递的数据。
     */
    public static void updateGameInfo(int key, String data) {
        if (getAvailableVendorBridgeAdapter() != null) {
            getAvailableVendorBridgeAdapter().updateGameInfo(key, data);
        } else {
            LogUtil.debug("no vendor bridge is available!");
        }
    }

    public static void updateGameInfo(GameKey key, String data) {
        // Forwards the enum's integer key, so both overloads reach the bridge through the same
        // method.
        updateGameInfo(key.getKey(), data);
    }

    public static void updateGameInfo(HashMap<Integer, String> gameInfoList) {
        // An empty map is dropped before the bridge is even checked, so nothing is logged for it.
        if (gameInfoList.size() > 0) {
            if (getAvailableVendorBridgeAdapter() != null) {
                getAvailableVendorBridgeAdapter().updateGameInfo(gameInfoList);
            } else {
                LogUtil.debug("no vendor bridge is available!");
            }
        }
    }

    public static void updateGameInfoToSSP(int gameInfoType, String gameInfoValue) {
        // Unlike updateGameInfo, this calls the bridge's updateGameInfoToSSP; without a bridge the
        // value is discarded and only logged.
        if (getAvailableVendorBridgeAdapter() != null) {
            getAvailableVendorBridgeAdapter().updateGameInfoToSSP(gameInfoType, gameInfoValue);
        } else {
            LogUtil.debug("no vendor bridge is available!");
        }
    }

    public static void updateGameInfoToSSP(HashMap<Integer, String> gameInfoMap) {
        // Same rule as updateGameInfo(HashMap): empty maps are dropped silently, and non-empty
        // ones go to the bridge's updateGameInfoToSSP.
        if (gameInfoMap.size() > 0) {
            if (getAvailableVendorBridgeAdapter() != null) {
                getAvailableVendorBridgeAdapter().updateGameInfoToSSP(gameInfoMap);
            } else {
                LogUtil.debug("no vendor bridge is available!");
            }
        }
    }
}
