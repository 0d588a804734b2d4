/*
 * Control roles ranked by declaration order, from NONE (lowest) through ROM and MYSELF to GAME
 * (highest). Strings parse into roles, and priority is compared by ordinal.
 */
package com.belmeno.mgpa.bgdownload;

import com.belmeno.mgpa.toolkit.util.StringUtil;

@Keep
public enum CtrlRole {
    NONE("none"), ROM("rom"), MYSELF("tgpa"), GAME("game");

    String value;

    CtrlRole(String value) {
        this.value = value;
    }

    /**
     * A null, empty or unknown string gives NONE. The string "tgpa" maps to MYSELF.
     */
    public static CtrlRole toCtrlRole(String value) {
        if (StringUtil.isEmpty(value)) {
            return CtrlRole.NONE;
        }

        CtrlRole role;
        switch (value) {
            case "game":
                role = CtrlRole.GAME;
                break;
            case "rom":
                role = CtrlRole.ROM;
                break;
            case "tgpa":
                role = CtrlRole.MYSELF;
                break;
            default:
                role = CtrlRole.NONE;
        }

        return role;
    }

    public boolean isHigherOrEqualPriority(CtrlRole role) {
        // Reordering the constants changes priorities. For example,
        // GAME.isHigherOrEqualPriority(ROM) is 3 >= 1, which is true.
        return this.ordinal() >= role.ordinal();
    }
}
