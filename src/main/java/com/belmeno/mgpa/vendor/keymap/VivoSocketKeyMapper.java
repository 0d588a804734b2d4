package com.belmeno.mgpa.vendor.keymap;

/**
 * Field names for the vivo socket, which takes the decimal game key.
 */
public class VivoSocketKeyMapper {
    public static String mapKey(int key) {
        return String.valueOf(key);
    }
}
