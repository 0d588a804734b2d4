/*
 * Two constants, each holding the fixed string that getSceneID returns, such as "mainUI".
 */
package com.belmeno.tgpatask.transceivertool.constant;

public enum SceneID {
    START("start"),
    MAIN_UI("mainUI");

    private final String sceneID;

    SceneID(String sceneID) {
        this.sceneID = sceneID;
    }

    public String getSceneID() {
        return sceneID;
    }
}
