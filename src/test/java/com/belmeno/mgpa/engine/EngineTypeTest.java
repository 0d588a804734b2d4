/*
 * Checks that EngineType.fromLabel maps only the exact, case-sensitive label to UNREAL and falls
 * back to UNKNOWN for other case or for null.
 */
package com.belmeno.mgpa.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EngineTypeTest {

    @Test
    public void fromLabelMatchesExactlyElseUnknown() {
        assertEquals(EngineType.UNREAL, EngineType.fromLabel("UE"));
        assertEquals(EngineType.UNKNOWN, EngineType.fromLabel("ue"));
        assertEquals(EngineType.UNKNOWN, EngineType.fromLabel(null));
    }
}
