/*
 * Base of the vendor bridge chain, plus static helpers that turn integer game keys and string
 * values into vendor-specific JSON. Bridges are linked with setSuccessor; a subclass's
 * checkVendorServer probes its vendor and then calls checkSuccessor. checkSuccessor runs once per
 * bridge and either ends the chain, sending this bridge's init message, when the manager already
 * has an available adapter, or starts the next bridge's check. The default methods report the
 * bridge unavailable and ignore updates, so a subclass overrides what its vendor supports.
 */
package com.belmeno.mgpa.vendor.bridge;

import com.belmeno.mgpa.vendor.GameKey;
import com.belmeno.mgpa.vendor.IVendorBridge;
import com.belmeno.mgpa.vendor.VendorBridgeManager;
import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.keymap.DefaultKeyMapper;
import com.belmeno.mgpa.vendor.keymap.HuaweiKeyMapper;
import com.belmeno.mgpa.vendor.keymap.VivoSocketKeyMapper;
import com.belmeno.mgpa.vendor.utils.LogUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class VendorBridgeBase implements IVendorBridge {

  /**
   * Must be set before checkVendorServer, since checkSuccessor and the subclasses call it without
   * a null check.
   */
  protected BridgeCheckListener listener = null;
  private IVendorBridge successor;
  /**
   * Set atomically by checkSuccessor so concurrent or repeated calls hand on at most once per
   * bridge.
   */
  protected final AtomicBoolean handedOn = new AtomicBoolean(false);

  /**
   * Vendor types without a mapper, such as SOCKET and NONE, use the decimal key; 12 becomes "12".
   */
  public static String toBridgeKey(int key, VendorBridgeType type) {
    switch (type) {
      case HUAWEI:
        return HuaweiKeyMapper.mapKey(key);
      case VIVO_SOCKET:
        return VivoSocketKeyMapper.mapKey(key);
      case SAMSUNG_COMMON:
      case SAMSUNG_INTERNATIONAL:
      case XIAOMI:
      case OPPO:
      case OPPO_COSA:
        return DefaultKeyMapper.mapKey(key);
      default:
        return String.valueOf(key);
    }
  }

  public static String toBridgeJson(int key, String value, VendorBridgeType type) {
    String bridgeKey = toBridgeKey(key, type);

    String formattedValue = formatValue(key, value, type);

    String jsonData;
    if (type == VendorBridgeType.OPPO_COSA) {
      // JSONObject quotes the raw value itself
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put(bridgeKey, value);
      } catch (JSONException ex) {
        // On failure the object stays empty and "{}" is returned.
        LogUtil.error("transform game data to json exception! ");
      }

      jsonData = jsonObject.toString();
    } else {
      // The preformatted value is spliced in without escaping; for SOCKET, key 12 and "60" give
      // {"12":"60"}.
      jsonData = "{\"" + bridgeKey + "\":" + formattedValue + "}";
    }
    return jsonData;
  }

  /**
   * Huawei types send {"MessageType":10001}; every other type sends the STRATEGY_CHECK key with
   * the string "0".
   */
  public static String buildInitMessage(VendorBridgeType type) {
    String initMessage;
    switch (type) {
      case HUAWEI:
      case KOGHUAWEI:
        initMessage =
            String.format(Locale.ENGLISH,
                "{\"%s\":%d}",
                HuaweiBridge.HuaweiDataCategory.MSG_TYPE_KEY,
                HuaweiBridge.HuaweiDataCategory.STRATEGY_SUPPORT.getValue());
        break;
      default:
        initMessage =
            String.format(Locale.ENGLISH, "{\"%d\":\"0\"}", GameKey.STRATEGY_CHECK.getKey());
        break;
    }

    return initMessage;
  }

  public static String buildGameInfoJson(HashMap<Integer, String> gameInfo,
      VendorBridgeType type) {
    StringBuilder jsonBuilder = new StringBuilder();
    jsonBuilder.append("{");
    for (Map.Entry<Integer, String> entry : gameInfo.entrySet()) {
      int key = entry.getKey();
      String value = entry.getValue();
      String bridgeKey = toBridgeKey(key, type);
      value = formatValue(key, value, type);
      jsonBuilder.append("\"").append(bridgeKey).append("\":").append(value).append(",");
    }
    // The last character is the trailing comma after the final field, and it is replaced by the
    // closing brace.
    int length = jsonBuilder.length();
    jsonBuilder.replace(length - 1, length, "}");
    LogUtil.debug("updateGameInfo jsonBuilder: " + jsonBuilder.toString());
    return jsonBuilder.toString();
  }

  /**
   * For the five listed vendors FPS, SCENE and THREAD_TID stay bare so they are sent as JSON
   * numbers, and all other keys are quoted; every other type quotes all values. SAMSUNG_COMMON
   * turns FPS "60" into 60, SOCKET into "60".
   */
  public static String formatValue(int key, String value, VendorBridgeType type) {
    switch (type) {
      case OPPO:
      case OPPO_COSA:
      case SAMSUNG_COMMON:
      case SAMSUNG_INTERNATIONAL:
      case XIAOMI:
        if (key != GameKey.FPS.getKey() &&
            key != GameKey.SCENE.getKey() &&
            key != GameKey.THREAD_TID.getKey()) {
          value = "\"" + value + "\"";
        }
        break;
      default:
        value = "\"" + value + "\"";
        break;
    }
    return value;
  }

  public void setListener(BridgeCheckListener listener) {
    this.listener = listener;
  }

  /**
   * <p>description: check the successor chain</p>
   */
  @Override
  public void checkSuccessor() {
    // A bridge hands on only once; a later call, e.g. from a bind timeout, returns here.
    if (!handedOn.compareAndSet(false, true)) {
      return;
    }
    // The init message is built for this bridge's own type and sent through this bridge's
    // updateGameInfo.
    if (VendorBridgeManager.getAvailableVendorBridgeAdapter() != null) {
      LogUtil.print("vendor bridge %s check success, no need to check others!",
          getBridgeType().getName());
      listener.onConnectFinished();
      updateGameInfo(buildInitMessage(getBridgeType()));
    } else {
      if (successor == null) {
        LogUtil.print("check vendor bridge finished. no vendor bridge is available!");
        listener.onConnectFinished();
      } else {
        LogUtil.debug("start to check next successor, vendor bridge type: %s",
            successor.getBridgeType().getName());
        // The successor's check may finish asynchronously, as in SocketBridge, and then calls its
        // own checkSuccessor.
        successor.checkVendorServer();
      }
    }
  }

  /**
   * <p>description: 检查厂商SDK</p>
   */
  @Override
  public void checkVendorServer() {
    // The base bridge has nothing to probe, so it hands straight on.
    LogUtil.debug("The base vendor bridge ignore, start to check!.");
    checkSuccessor();
  }

  @Override
  public VendorBridgeType getBridgeType() {
    return VendorBridgeType.NONE;
  }

  @Override
  public VendorErrCode isAvailable() {
    return VendorErrCode.FAILED;
  }

  @Override
  public boolean isSSPAvailable() {
    return false;
  }

  /**
   * <p>description: 获取下一个后继者</p>
   */
  @Override
  public IVendorBridge getSuccessor() {
    return successor;
  }

  /**
   * <p>description: 设置下一个后继者</p>
   */
  @Override
  public void setSuccessor(IVendorBridge successor) {
    this.successor = successor;
  }

  /**
   * <p>description:获取当前协议获取不到的系统数据</p>
   *
   * @param key 想要获取的数据
   */
  @Override
  public String getSystemData(VendorKey key, String value) {
    // The base bridge supplies no system data and returns null.
    return null;
  }

  @Override
  public String getSSPHardwareData() {
    return "ERROR";
  }

  /**
   * <p>description: update game info according to key</p>
   */
  @Override
  public void updateGameInfo(int key, String value) {
    // implement by producer
  }

  /**
   * <p>description: update game info according to json</p>
   */
  @Override
  public void updateGameInfo(String value) {
    // implement by producer
  }

  /**
   * Map updates are ignored unless a subclass overrides this.
   */
  @Override
  public void updateGameInfo(HashMap<Integer, String> gameInfo) {
    // implement by producer
  }

  /**
   * SPA 更新单个Key值
   * @param key key值
   * @param value value值
   */
  @Override
  public void updateGameInfoToSSP(int key, String value) {}

  /**
   *  SPA 更新多个Key值
   * @param gameInfo map数据
   */
  @Override
  public void updateGameInfoToSSP(HashMap<Integer, String> gameInfo) {}

}
