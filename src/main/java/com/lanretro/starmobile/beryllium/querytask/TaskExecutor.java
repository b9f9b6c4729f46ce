package com.lanretro.starmobile.beryllium.querytask;

import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs the preprocess tasks of the streaming managers on a small pool of its own.
 */
public final class TaskExecutor {
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);

    public final void execute(FutureTask task) {
        executor.execute(task);
    }

    /**
     * Drops the task from the queue and cancels it without interrupting it; null is ignored.
     */
    public final void cancel(FutureTask task) {
        if (task == null) {
            return;
        }
        executor.remove(task);
        task.cancel(false);
    }
}
