/*
 * Holds a debug flag, volatile so a write on one thread is seen on others.
 */
package com.belmeno.mgpa.toolkit.util;

public class AppDataUtil {

    private static volatile boolean sDebugMode = false;

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }
}
