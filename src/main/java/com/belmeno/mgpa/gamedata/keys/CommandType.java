package com.belmeno.mgpa.gamedata.keys;

/**
 * The game's data and command ids (getValue) and the column names they are kept under (getKey).
 */
public enum CommandType {
    UNKNOWN(-1, "unknown"),
    FPS(1, "fps"),
    SCENE(2, "scene"),
    CPU_LEVEL(3, "cpu_level"),
    GPU_LEVEL(4, "gpu_level"),
    COMMOND_ID(5, "command_id");

    private final int value;

    private final String key;

    CommandType(int value, String key) {
        this.value = value;
        this.key = key;
    }

    public int getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    /** The type with that id, UNKNOWN (never null) for any other. */
    public static CommandType fromValue(int value) {
        for (CommandType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
