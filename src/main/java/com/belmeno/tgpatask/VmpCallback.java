package com.belmeno.tgpatask;

/**
 * Implemented by the game: receives signals, local-task answers and QoS states as JSON and returns
 * its own result code.
 */
public interface VmpCallback {
    int notifySystemInfo(String json);
}
