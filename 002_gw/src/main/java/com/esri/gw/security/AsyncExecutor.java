/*
 * A scheduled thread pool whose threads are all named gw-async and are daemons, so pending tasks
 * never keep the JVM running.
 */
package com.esri.gw.security;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Runs the gateway's background and scheduled tasks on daemon threads.
 */
public class AsyncExecutor extends ScheduledThreadPoolExecutor {

    public AsyncExecutor(int corePoolSize) {
        super(corePoolSize, runnable -> {
            Thread thread = new Thread(runnable, "gw-async");
            thread.setDaemon(true);
            return thread;
        });
    }
}
