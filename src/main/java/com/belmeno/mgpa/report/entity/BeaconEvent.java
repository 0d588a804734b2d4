package com.belmeno.mgpa.report.entity;

/**
 * Events that the SDK itself reports through Reporter; getValue() is the event name.
 */
public enum BeaconEvent {
    GAME_FPS("mgpa_game_fps"),
    SCENE_CHANGE("mgpa_scene_change");

    private final String value;

    BeaconEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
