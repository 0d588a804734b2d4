package com.belmeno.mgpa.vendor.keymap;

import com.belmeno.mgpa.vendor.bridge.HuaweiBridge;

/**
 * Field names of the Huawei game kit, from the table HuaweiBridge holds; keys it lacks stay decimal.
 */
public class HuaweiKeyMapper {
    public static String mapKey(int key) {
        String name = HuaweiBridge.HuaweiDataKey.getNameByKey(key);
        return name == null ? String.valueOf(key) : name;
    }
}
