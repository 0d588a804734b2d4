package com.belmeno.mgpa.vendor;

/**
 * Scenes of the game, as the value sent under GameKey.SCENE.
 */
public enum GameSceneID {
    DEFAULT("0"),
    MAIN_UI("1"),
    SCENE_LOAD("2"),
    PLAYING("3"),
    UNKNOWN("-1");

    private final String id;

    GameSceneID(String id) {
        this.id = id;
    }

    /**
     * Never null: an id that matches no scene gives UNKNOWN, which sends nothing.
     */
    public static GameSceneID getSceneById(String id) {
        for (GameSceneID scene : values()) {
            if (scene.id.equals(id)) {
                return scene;
            }
        }
        return UNKNOWN;
    }
}
