package com.belmeno.mgpa.report;

import com.belmeno.mgpa.gamedata.keys.CommandType;
import com.belmeno.mgpa.gamedata.keys.FieldKey;
import com.belmeno.mgpa.gamedata.state.GameState;
import com.belmeno.mgpa.report.entity.BeaconEvent;

import java.util.HashMap;

/**
 * Hands the dealers' game data on to Reporter: full FPS batches and scene changes.
 */
public class DataRecorder {

    public static final String KEY_LAST_SCENE = "last_scene";

    /** Reports a scene change; time_relative is how long the old scene lasted, in ms. */
    static void recordSceneChange(String newScene, String oldScene) {
        HashMap<String, String> data = new HashMap<>();
        data.put(CommandType.SCENE.getKey(), newScene);
        data.put(KEY_LAST_SCENE, oldScene);
        data.put(FieldKey.TIME_RELATIVE.getKey(), getRelativeTime());
        Reporter.report(BeaconEvent.SCENE_CHANGE, data);
    }

    /** Reports one batch: each key's values of the batch's records, joined by "|". */
    static void recordFpsBatch(HashMap<String, String> batch) {
        Reporter.report(BeaconEvent.GAME_FPS, batch);
    }

    /** Milliseconds since the current scene began. */
    static String getRelativeTime() {
        return String.valueOf(System.currentTimeMillis() - GameState.getBaseTime());
    }
}
