/*
 * Keeps one shared executor, created when the class loads and reached through getInstance. The
 * tests wait on it by queuing an empty task behind the rest.
 */
package com.obnevel.dzfs.log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs LogSender's tasks one at a time, in the order submitted, on a single worker thread. The
 * worker is not a daemon and ends after a short idle time, so a plain JVM exits once its posts
 * are done.
 */
public class LogExecutor extends ThreadPoolExecutor {
    private static LogExecutor instance = new LogExecutor();

    private LogExecutor(){
        // With one core thread, one maximum thread and an unbounded queue, submit never rejects.
        // The 1-second keep-alive applies to the core thread only because of the next line.
        super(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        allowCoreThreadTimeOut(true);
    }

    public static LogExecutor getInstance(){
        return instance;
    }
}
