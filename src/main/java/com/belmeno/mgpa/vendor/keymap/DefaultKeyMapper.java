package com.belmeno.mgpa.vendor.keymap;

/**
 * Field names for the vendors that take the game keys as they are: the decimal key.
 */
public class DefaultKeyMapper {
    public static String mapKey(int key) {
        return String.valueOf(key);
    }
}
