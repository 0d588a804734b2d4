package com.belmeno.mgpa.gamedata.keys;

/**
 * Column names of the values that each FPS record carries beside the commands.
 */
public enum FieldKey {
    TIME_RELATIVE("time_relative"),
    FPS_AVG("fps_avg"),
    MATCH_MARK("match_mark"),
    SDK_SCENEID_SUPPORT("sdk_sceneid_support"),
    MATCH_STATE("match_state"),
    TEMP_LEVEL("temp_level"),
    DYNAMIC_SETTING("dynamic_setting");

    private final String key;

    FieldKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
