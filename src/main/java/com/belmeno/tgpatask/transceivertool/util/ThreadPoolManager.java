/*
 * Lazily creates one cached thread pool shared by the SDK, and creates a new one after a shutdown.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SDK's shared pool for local tasks. */
public class ThreadPoolManager {
    private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    private ExecutorService cachedExecutor;

    public static ThreadPoolManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        if (cachedExecutor == null || cachedExecutor.isShutdown()) {
            cachedExecutor = Executors.newCachedThreadPool();
        }
    }

    public void executeTaskByCachedExecutor(Runnable task) {
        // Calling init first means callers need no setup, and a shut-down pool is replaced before
        // the task is submitted.
        init();
        cachedExecutor.execute(task);
    }
}
