/*
 * Connects the game to the Huawei game kit through GameManager, both sending game state to it and
 * receiving phone info from it. isAvailable registers the game package with a callback, and the
 * resulting gameKitRegistered flag gates every updateGameInfo overload. The single-value and map
 * paths turn integer game keys into HuaweiDataKey field names and add a MessageType field holding
 * the category number; all three paths hand the finished JSON to updateGameAppInfo. A scene update
 * also produces a Status message, and statusReported keeps it edge-triggered. Phone info from the
 * kit comes back through handleHuaweiCallback, which parses it and forwards values to the
 * listener.
 */
package com.belmeno.mgpa.vendor.bridge;

import com.huawei.game.gamekit.GameManager;
import com.belmeno.mgpa.vendor.GameKey;
import com.belmeno.mgpa.vendor.GameSceneID;
import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.utils.AppUtil;
import com.belmeno.mgpa.vendor.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class HuaweiBridge extends VendorBridgeBase {

  private boolean gameKitRegistered = false;
  private boolean statusReported = false;

  @Override
  public void checkVendorServer() {
    // isAvailable registers with the kit as a side effect, so each call of it calls registerGame
    // again with a fresh callback.
    VendorErrCode checkResult = isAvailable();
    if (checkResult == VendorErrCode.SUCCESS) {
      LogUtil.debug("huawei gamekit sdk is available.");
      // Only success is reported to the listener; a failed registration is logged and the chain
      // still moves on below.
      listener.onConnectSuccess(this);
    } else {
      LogUtil.debug("huawei gamekit sdk is not available.");
    }
    // Runs on both outcomes; checkSuccessor either ends the chain or starts the next bridge's
    // check.
    checkSuccessor();
  }

  @Override
  public VendorBridgeType getBridgeType() {
    return VendorBridgeType.HUAWEI;
  }

  @Override
  public String getSSPHardwareData() {
    return "ERROR";
  }

  @Override
  public VendorErrCode isAvailable() {
    VendorErrCode res;
    // The kit calls this with a JSON string of phone info; parsing and dispatch are left to
    // handleHuaweiCallback.
    GameManager.GameCallBack callback = new GameManager.GameCallBack() {
      @Override
      public void onPhoneInfoUpdated(String data) {
        handleHuaweiCallback(data);
      }
    };

    boolean success = GameManager.getGameManager()
        .registerGame(AppUtil.getGamePackageName(), callback, AppUtil.getAppContext());

    // The flag mirrors the last registration result; while it is false every updateGameInfo
    // overload returns without sending.
    if (!success) {
      gameKitRegistered = false;
      res = VendorErrCode.HUAWEI_GAMEKIT_NOT_SUPPORT;
    } else {
      gameKitRegistered = true;
      res = VendorErrCode.SUCCESS;
    }
    return res;
  }

  @Override
  public boolean isSSPAvailable() {
    return false;
  }

  @Override
  public void updateGameInfo(int key, String value) {
    if (!gameKitRegistered) {
      return;
    }
    // A null name means no HuaweiDataKey is tied to this game key.
    String keyName = HuaweiDataKey.getNameByKey(key);
    if (keyName == null) {
      // An unmapped key is sent under its decimal number with no MessageType field; key 7 with
      // value "x" gives {"7":"x"}.
      updateGameInfo(
          String.format(Locale.ENGLISH, "{\"%s\":\"%s\"}", key, value));
    } else {
      // Example: GameKey.FPS maps to "CurrentFps" in GAME_SCENE_DATA (3), so value "60" becomes
      // {"CurrentFps":"60","MessageType":3}; the value is always sent quoted.
      HuaweiDataCategory category = HuaweiDataKey.getCategoryByName(keyName);
      if (category != HuaweiDataCategory.NO_DEFINITION) {
        String jsonData =
            String.format(
                Locale.ENGLISH,
                "{\"%s\":\"%s\",\"%s\":%d}",
                keyName,
                value,
                HuaweiDataCategory.MSG_TYPE_KEY,
                category.getValue());
        updateGameInfo(jsonData);
      }
    }
    // This check is separate from the branches above, so a scene key sends its SceneID message and
    // then possibly a Status message; a null result is dropped by updateGameInfo(String).
    if (key == GameKey.SCENE.getKey()) {
      updateGameInfo(buildSceneStatusJson(value));
    }
  }

  @Override
  public void updateGameInfo(String value) {
    if (!gameKitRegistered) {
      return;
    }
    // The length test drops null, "{}" and anything shorter, so an empty builder result never
    // reaches the kit.
    if (value != null && value.length() > 2) {
      LogUtil.debug("huawei update game json:  %s", value);
      GameManager.getGameManager().updateGameAppInfo(value);
    }
  }

  @Override
  public void updateGameInfo(HashMap<Integer, String> gameInfo) {
    if (!gameKitRegistered) {
      return;
    }
    // Keys with no HuaweiDataKey are dropped here, and each remaining category is sent as its own
    // message.
    HashMap<HuaweiDataCategory, Map<Integer, String>> separateCategories =
        HuaweiDataKey.groupByCategory(gameInfo);

    for (Map.Entry<HuaweiDataCategory, Map<Integer, String>> categoryData : separateCategories
        .entrySet()) {
      String jsonData = buildCategoryJson(categoryData.getKey(), categoryData.getValue());
      updateGameInfo(jsonData);
    }
  }

  private String buildCategoryJson(HuaweiDataCategory category,
      Map<Integer, String> categoryData) {
    StringBuilder jsonBuilder = new StringBuilder();
    jsonBuilder.append("{");
    // Each field ends with a comma, so the MessageType field appended last closes the object
    // without trimming; e.g. {"AppVersion":"1","ResourceVersion":"2","MessageType":0}.
    for (Map.Entry<Integer, String> item : categoryData.entrySet()) {
      int key = item.getKey();
      String value = item.getValue();
      String keyName = HuaweiDataKey.getNameByKey(key);
      if (keyName != null) {
        jsonBuilder.append("\"").append(keyName).append("\":\"")
            .append(value).append("\",");
      }
    }
    jsonBuilder.append(String.format(Locale.ENGLISH, "\"%s\":%d}",
        HuaweiDataCategory.MSG_TYPE_KEY, category.getValue()));
    return jsonBuilder.toString();
  }

  private String buildSceneStatusJson(String changedSceneValue) {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    GameSceneID changedScene = GameSceneID.getSceneById(changedSceneValue);
    // Only these four scene IDs change the status; any other scene ID leaves statusReported as it
    // is and produces no message.
    switch (changedScene) {
      case PLAYING:
        // Sending 1 only on the first PLAYING and 0 only on the first non-playing scene afterwards
        // means repeated scene updates do not resend Status.
        if (!statusReported) {
          sb.append("\"").append(HuaweiDataKey.STATUS.getKeyName()).append("\":").append("1,");
          statusReported = true;
        }
        break;
      case SCENE_LOAD:
      case MAIN_UI:
      case DEFAULT:
        if (statusReported) {
          sb.append("\"").append(HuaweiDataKey.STATUS.getKeyName()).append("\":").append("0,");
          statusReported = false;
        }
        break;
    }
    String result = null;
    // The builder holds just "{" (length 1) unless a Status field was added, so null is returned
    // when nothing changed; otherwise e.g. {"Status":1,"MessageType":2}.
    if (sb.length() > 2) {
      sb.append("\"").append(HuaweiDataCategory.MSG_TYPE_KEY).append("\":")
          .append(HuaweiDataKey.STATUS.getCategory().getValue()).append("}");
      result = sb.toString();
    }
    return result;
  }

  /**
   * An IsSupport payload is forwarded whole, a TempCurLevel payload forwards only that field's
   * value, and any other object forwards each field, using the VendorKey when one matches and the
   * raw field name otherwise. A parse error is logged and swallowed, and fields already forwarded
   * before it stay forwarded.
   */
  private void handleHuaweiCallback(String data) {
    try {
      LogUtil.debug("huawei gamekit callback: %s", data);
      JSONObject object = new JSONObject(data);
      if (object.has("IsSupport")) { // IsSupport直接上报
        listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, data);
      } else if (object.has("TempCurLevel")) {
        data = object.getString("TempCurLevel");
        listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, data);
      } else {
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
          String key = it.next();
          VendorKey vendorKey = VendorKey.getVendorKey(key);
          if (vendorKey != VendorKey.UNKNOWN) {
            listener.onUpdatePhoneInfo(vendorKey, object.getString(key));
          } else {
            listener.onUpdatePhoneInfo(key, object.getString(key));
          }
        }
      }
    } catch (Exception e) {
      LogUtil.error("huawei gamekit callback data parse exception!");
    }
  }

  /**
   * The numbers are sent as the MessageType field; NO_DEFINITION (-1) is a lookup sentinel that
   * both sending paths filter out.
   */
  public enum HuaweiDataCategory {
    NO_DEFINITION(-1),
    GAME_GLOBAL_DATA(0),
    GAME_SETTING_DATA(1),
    GAME_PLAYING_STSTUS(2),
    GAME_SCENE_DATA(3),
    GAME_TOUCH_DATA(4),
    GAME_NET_DATA(5),
    STRATEGY_SUPPORT(10001),
    PHONE_RESOURCE__INFO(20002);

    public final static String MSG_TYPE_KEY = "MessageType";

    private final int value;

    HuaweiDataCategory(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * Each constant ties a Huawei JSON field name to a GameKey and a category. STATUS has no
   * GameKey, so the integer-key lookups skip it and it is only built by buildSceneStatusJson.
   */
  public enum HuaweiDataKey {
    APPVERSION("AppVersion", GameKey.MAIN_VERCODE, HuaweiDataCategory.GAME_GLOBAL_DATA),
    RESOURCEVERSION(
        "ResourceVersion",
        GameKey.SUB_VERCODE,
        HuaweiDataCategory.GAME_GLOBAL_DATA),
    HDMODE("HDMode", GameKey.HD_MODEL, HuaweiDataCategory.GAME_SETTING_DATA),
    PICTUREQUALITYCURLEVEL(
        "PictureQualityCurLevel",
        GameKey.MODEL_LEVEL,
        HuaweiDataCategory.GAME_SETTING_DATA),
    ANTIALIASING("AntiAliasing", GameKey.ANTIALIASING, HuaweiDataCategory.GAME_SETTING_DATA),
    SHADOW("Shadow", GameKey.SHADOW, HuaweiDataCategory.GAME_SETTING_DATA),
    STATUS("Status", null, HuaweiDataCategory.GAME_PLAYING_STSTUS),
    SCENEID("SceneID", GameKey.SCENE, HuaweiDataCategory.GAME_SCENE_DATA),
    CURRENTFPS("CurrentFps", GameKey.FPS, HuaweiDataCategory.GAME_SCENE_DATA),
    MAXFPS("MaxFps", GameKey.FPS_TARGET, HuaweiDataCategory.GAME_SCENE_DATA),
    PEOPLENUM("PeopleNum", GameKey.USERS_COUNT, HuaweiDataCategory.GAME_SCENE_DATA),
    KEYTHREAD("KeyThread", GameKey.THREAD_TID, HuaweiDataCategory.GAME_SCENE_DATA),
    RECOMMENDCPULEVEL(
        "RecommendCpuLevel",
        GameKey.SPA_CPU_LEVEL,
        HuaweiDataCategory.GAME_SCENE_DATA),
    RECOMMENDGPULEVEL(
        "RecommendGpuLevel",
        GameKey.SPA_GPU_LEVEL,
        HuaweiDataCategory.GAME_SCENE_DATA),
    RECOMMENDFPS("RecommendFps", GameKey.SPA_TARGET_FPS, HuaweiDataCategory.GAME_SCENE_DATA),
    IMPORTANTLEVEL(
        "ImportantLevel",
        GameKey.SCENE_IMPORTANCE,
        HuaweiDataCategory.GAME_SCENE_DATA),
    SPECIALEFFECT(
        "SpecialEffect",
        GameKey.BROADCAST_TYPE,
        HuaweiDataCategory.GAME_SCENE_DATA),
    NETLATENCY("NetLatency", GameKey.NET_LATENCY, HuaweiDataCategory.GAME_NET_DATA),
    NETSERVERIP("NetServerIP", GameKey.SERVER_IP, HuaweiDataCategory.GAME_NET_DATA);

    private final String keyName;
    private final GameKey gameKey;
    private final HuaweiDataCategory category;

    HuaweiDataKey(String keyName, GameKey gameKey, HuaweiDataCategory category) {
      this.keyName = keyName;
      this.gameKey = gameKey;
      this.category = category;
    }

    /**
     * Linear scan by exact field name; an unknown name yields NO_DEFINITION.
     */
    public static HuaweiDataCategory getCategoryByName(String keyName) {
      for (HuaweiDataKey key : HuaweiDataKey.values()) {
        if (key.getKeyName().equals(keyName)) {
          return key.getCategory();
        }
      }
      return HuaweiDataCategory.NO_DEFINITION;
    }

    /**
     * The first constant whose GameKey has this number wins; constants without a GameKey never
     * match.
     */
    public static String getNameByKey(int keyValue) {
      for (HuaweiDataKey key : HuaweiDataKey.values()) {
        if (key.getGameKey() != null && key.getGameKey().getKey() == keyValue) {
          return key.getKeyName();
        }
      }
      return null;
    }

    /**
     * Inner maps are created on first use per category, and keys with no category are left out, so
     * an empty or all-unknown input gives an empty map.
     */
    public static HashMap<HuaweiDataCategory, Map<Integer, String>> groupByCategory(
        Map<Integer, String> gameInfo) {
      HashMap<HuaweiDataCategory, Map<Integer, String>> groups = new HashMap<>();
      for (Map.Entry<Integer, String> item : gameInfo.entrySet()) {
        HuaweiDataCategory category = getCategoryByKey(item.getKey());
        if (category != HuaweiDataCategory.NO_DEFINITION) {
          if (!groups.containsKey(category)) {
            groups.put(category, new HashMap<>());
          }
          groups.get(category).put(item.getKey(), item.getValue());
        }
      }
      return groups;
    }

    /**
     * Same scan as getNameByKey, returning the category instead of the name.
     */
    public static HuaweiDataCategory getCategoryByKey(int keyValue) {
      for (HuaweiDataKey key : HuaweiDataKey.values()) {
        if (key.getGameKey() != null && key.getGameKey().getKey() == keyValue) {
          return key.getCategory();
        }
      }
      return HuaweiDataCategory.NO_DEFINITION;
    }

    public GameKey getGameKey() {
      return gameKey;
    }

    public String getKeyName() {
      return keyName;
    }

    public HuaweiDataCategory getCategory() {
      return category;
    }
  }
}
