package com.belmeno.mgpa.gamedata.state;

import com.belmeno.mgpa.engine.Constants;
import com.belmeno.mgpa.gamedata.keys.CommandType;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game's current state as its data commands left it: the scene, the start time of that scene,
 * and the latest value of each command under its column name (fieldValues), which every FPS record
 * copies.
 */
public class GameState {

    /** "-1" until the game names its first scene. */
    public static volatile String currentScene = "-1";

    /** Column name to latest value; concurrent, as FPS records iterate it while commands arrive. */
    public static final Map<String, String> fieldValues = new ConcurrentHashMap<>();

    private static volatile long sBaseTime = System.currentTimeMillis();

    public static void setBaseTime(long baseTime) {
        sBaseTime = baseTime;
    }

    public static long getBaseTime() {
        return sBaseTime;
    }

    public static void setScene(String scene) {
        if (scene != null) {
            currentScene = scene;
        }
    }

    /** Keeps value as the latest of command cmd; an unknown id or a null value changes nothing. */
    public static void updateCommand(int cmd, String value) {
        CommandType type = CommandType.fromValue(cmd);
        if (type == CommandType.UNKNOWN || value == null) {
            LogUtil.d(Constants.TAG, "GameState: ignore command " + cmd + " = " + value);
            return;
        }
        fieldValues.put(type.getKey(), value);
    }

    /** Marks the records of one scene: the time that scene began. */
    public static long getMatchMark() {
        return sBaseTime;
    }

    /** The current scene as a number, -1 when the game named it otherwise. */
    public static int getSceneId() {
        try {
            return Integer.parseInt(currentScene);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean isSceneIdSupported(int sceneId) {
        return sceneId >= 0;
    }

    /** No command of the game sets a match state, temperature level or dynamic setting yet. */
    public static String getMatchState() {
        return null;
    }

    public static String getTempLevel() {
        return null;
    }

    public static String getDynamicSetting() {
        return null;
    }

    /** Called once per column each time an FPS record copies fieldValues. */
    public static void onFieldUpdated(String key) {
        LogUtil.d(Constants.TAG, "GameState: recorded " + key);
    }
}
