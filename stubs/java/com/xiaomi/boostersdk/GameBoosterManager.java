// Stand-in for the Xiaomi GameBooster SDK: its booster service is on Xiaomi phones, which these
// machines lack. The device does not support the booster unless a test's own call to
// setSupportingDevice makes it a supporting device; then it keeps the game info it is given and
// answers data queries from it and from the device data the test gave.
package com.xiaomi.boostersdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GameBoosterManager {
    private static Map<Integer, String> data = null;

    /** For tests only: a supporting device answering these data ids, or null for none. */
    public static void setSupportingDevice(Map<Integer, String> deviceData) {
        data = deviceData == null ? null : new HashMap<>(deviceData);
    }

    public static boolean checkIfSupportGameBooster() {
        return data != null;
    }

    public static String getPlatformShareGameData(int id, String arg) {
        Map<Integer, String> device = data;
        return device == null ? null : device.get(id);
    }

    // no thermal or system events happen on these machines
    public static void registerThermalControlListener(Context context, GameBoosterEngineCallback callback) {
    }

    public static void registerSystemCallback(Context context, SystemCallback callback) {
    }

    /** Keeps each numeric field of the game's JSON under its id. */
    public static void updateGameInfo(String json) {
        Map<Integer, String> device = data;
        if (device == null) {
            return;
        }
        try {
            JSONObject info = new JSONObject(json);
            for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
                String key = keys.next();
                device.put(Integer.parseInt(key), info.getString(key));
            }
        } catch (Exception e) {
            System.err.println("GameBoosterManager: game info dropped: " + e);
        }
    }
}
