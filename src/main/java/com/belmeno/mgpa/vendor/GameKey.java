package com.belmeno.mgpa.vendor;

/**
 * Keys of the game data sent to the vendor; each bridge maps the number to its vendor's field.
 */
public enum GameKey {
    STRATEGY_CHECK(0),
    MAIN_VERCODE(1),
    SUB_VERCODE(2),
    SCENE(3),
    FPS(4),
    FPS_TARGET(5),
    MODEL_LEVEL(6),
    HD_MODEL(7),
    ANTIALIASING(8),
    SHADOW(9),
    USERS_COUNT(10),
    THREAD_TID(11),
    SCENE_IMPORTANCE(12),
    BROADCAST_TYPE(13),
    NET_LATENCY(14),
    SERVER_IP(15),
    SPA_CPU_LEVEL(16),
    SPA_GPU_LEVEL(17),
    SPA_TARGET_FPS(18);

    private final int key;

    GameKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
