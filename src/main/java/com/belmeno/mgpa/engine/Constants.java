/*
 * Log tag shared by the game-data code, such as GameState.
 */
package com.belmeno.mgpa.engine;

public class Constants {

    public static final String TAG = "MGPA_GameData";
}
