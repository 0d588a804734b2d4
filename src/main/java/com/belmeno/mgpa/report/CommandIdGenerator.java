package com.belmeno.mgpa.report;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids that mark the CPU and GPU level commands in the game data, increasing from 1.
 */
public class CommandIdGenerator {

    private static final AtomicLong sLastId = new AtomicLong(0);

    public static long next() {
        return sLastId.incrementAndGet();
    }
}
