/*
 * parseJson turns a JSON string into a fresh VendorStrategyInfo and stores it in the shared
 * strategy field. It reads the function list and the scene list, each from a primary key or a
 * VendorKey alternative, and then the IsSupport flag. supportsScene and supportsFunc answer from
 * that field and return false until a parse has filled the matching list.
 */
package com.belmeno.mgpa.vendor.strategy;

import android.text.TextUtils;

import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.VendorStrategy;
import com.belmeno.mgpa.vendor.utils.LogUtil;

import org.json.JSONObject;

/**
 * Process-wide holder of the vendor id and of the vendor strategy parsed from JSON, reached
 * through getInstance.
 */
public class VendorStrategyManager {
    public String vendorId = null;
    public VendorStrategyInfo strategy = null;
    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile VendorStrategyManager instance = null;

    private VendorStrategyManager() {

    }

    public static VendorStrategyManager getInstance() {
        if (instance == null) {
            synchronized (VendorStrategyManager.class) {
                if (instance == null) {
                    instance = new VendorStrategyManager();
                }
            }
        }
        return instance;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String id) {
        this.vendorId = id;
    }

    /**
     * A null input logs and returns, keeping any strategy from an earlier parse; malformed JSON
     * throws in the JSONObject constructor before the old strategy is replaced.
     */
    public void parseJson(String perfStrategy) {
        if (perfStrategy == null) {
            LogUtil.debug("the vendor strategy get null, maybe device is not support!");
            return;
        }
        try {
            LogUtil.debug("the vendor strategy json: %s", perfStrategy);
            JSONObject json = new JSONObject(perfStrategy);
            // Replaced before any key is read, so an exception from here on leaves a partly filled
            // info in place.
            this.strategy = new VendorStrategyInfo();
            // version setting
            String version = json.optString("Version", "");
            if (!TextUtils.isEmpty(version)) {
                this.strategy.version = version;
            }
            // strategy contain setting
            String funcStr = "";
            // SupportFunc wins when both it and the alternative key are present; finding either
            // key sets supportFound even if its value is empty.
            if (json.has("SupportFunc")) {
                this.strategy.supportFound = true;
                funcStr = json.optString("SupportFunc");
            } else if (json.has(VendorKey.STRATEGY_SUPPORT.getKeyStr())) {
                this.strategy.supportFound = true;
                funcStr = json.optString(VendorKey.STRATEGY_SUPPORT.getKeyStr());
            }
            if (!TextUtils.isEmpty(funcStr)) {
                // Text such as "[1,2]" loses its brackets to give "1,2"; a string with only one
                // bracket is passed on unchanged.
                if (funcStr.contains("[") && funcStr.contains("]")) {
                    funcStr = funcStr.replace("[", "").replace("]", "");
                }

                parseFuncs(funcStr, strategy);
            }

            // scene contain setting
            String sceneStr = "";
            if (json.has("SupportScene")) {
                sceneStr = json.optString("SupportScene");
            } else if (json.has(VendorKey.SCENE_SUPPORT.getKeyStr())) {
                sceneStr = json.optString(VendorKey.SCENE_SUPPORT.getKeyStr());
            }

            if (!TextUtils.isEmpty(sceneStr)) {
                VendorStrategyManager.parseScenes(sceneStr, strategy);
            }

            // IsSupport == 1 sets supportFound even without function keys; any other value leaves
            // it as set above and clears isSupport.
            int support = json.optInt("IsSupport", 0);
            // An absent IsSupport reads as 0 and so also clears isSupport.
            if (support == 1) {
                this.strategy.supportFound = true;
            } else {
                this.strategy.isSupport = false;
                LogUtil.debug("this vendor device don't support any strategy!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("the vendor strategy json parse exception!");
        }
    }


    private static void parseFuncs(String funcStr, VendorStrategyInfo info) {
        // Each comma-separated token is looked up with VendorStrategy.getStrategy; NOT_FOUND
        // results are dropped and duplicates are kept.
        String[] funcs = funcStr.split(",");
        for (String s : funcs) {
            VendorStrategy strategy = VendorStrategy.getStrategy(s);
            if (strategy != VendorStrategy.NOT_FOUND) {
                info.addFunc(strategy);
            }
        }
    }

    public static void parseScenes(String sceneStr, VendorStrategyInfo info) {
        if (!TextUtils.isEmpty(sceneStr)) {
            String[] scenes = sceneStr.split(",");
            for (String s : scenes) {
                try {
                    // Tokens that do not parse as int are skipped, so "3,x,5" adds 3 and 5.
                    int sceneId = Integer.parseInt(s);
                    info.addScene(sceneId);
                } catch (Exception ignored) { }
            }
        }
    }

    public boolean supportsScene(int sceneId) {
        if (strategy != null && strategy.sceneIds != null) {
            // The int is boxed to Integer, so contains compares by value.
            return strategy.sceneIds.contains(sceneId);
        } else {
            return false;
        }
    }

    /**
     * False before any parse, when no function key was found, when no token matched a strategy, or
     * when func is not in the list.
     */
    public boolean supportsFunc(VendorStrategy func) {
        if (strategy != null && this.strategy.funcs != null) {
            return this.strategy.funcs.contains(func);
        } else {
            return false;
        }
    }
}
