/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services;

import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the one thread pool of the process. Every user shares it: init on a live pool does nothing,
 * and stop ends it for all; a later init or getStpe makes a new one.
 */
public class ThreadServices {

    private static ScheduledThreadPoolExecutor stpe;

    public static void init() {
        init(Runtime.getRuntime().availableProcessors());
    }

    public static synchronized void init(int poolSize) {
        if (stpe == null || stpe.isShutdown()) {
            stpe = new ScheduledThreadPoolExecutor(Math.max(1, poolSize));
            stpe.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        }
    }

    public static synchronized ScheduledThreadPoolExecutor getStpe() {
        if (stpe == null || stpe.isShutdown()) {
            init();
        }
        return stpe;
    }

    /**
     * Shuts the pool down without waiting, so that a task of the pool may call it.
     */
    public static synchronized void stop() {
        if (stpe != null) {
            stpe.shutdown();
            stpe = null;
        }
    }

    /**
     * Runs task once after delayMillis.
     */
    public static void scheduleSingleTask(TimerTask task, long delayMillis) {
        getStpe().schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
