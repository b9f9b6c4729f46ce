/*
 * Tracks one reputation request: its id, its input, the engine that runs it, and, once attached,
 * the streaming listener and collector working on it. One lock guards the cancelled flag and the
 * attached pair. cancel shuts both down under that lock and then notifies the engine outside it.
 * The finished flag is read and written without the lock.
 */
package com.lanretro.starmobile.beryllium;

import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;
import com.lanretro.starmobile.beryllium.streaming.StreamingReputationListener;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class FileReputationTaskImpl implements FileReputationTask {
    private boolean cancelled;
    private boolean finished;
    private ReputationCollector reputationCollector;
    private FileReputationInput input;
    private Lock lock;
    private Beryllium queryEngine;
    private StreamingReputationListener streamTask;
    private int taskId;

    public FileReputationTaskImpl() {
        this.queryEngine = null;
        this.input = null;
        // Stays -1 until setTaskId is called.
        this.taskId = -1;
        this.cancelled = false;
        this.finished = false;
        this.lock = new ReentrantLock();
        this.streamTask = null;
        this.reputationCollector = null;
    }

    public final void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public final void setBeryllium(Beryllium queryEngine) {
        this.queryEngine = queryEngine;
    }

    public final void attachStreams(StreamingReputationListener streamTask, ReputationCollector reputationCollector) {
        try {
            this.lock.lock();
            this.streamTask = streamTask;
            this.reputationCollector = reputationCollector;
        } finally {
            this.lock.unlock();
        }
    }

    public final boolean isCancelled() {
        try {
            this.lock.lock();
            return this.cancelled;
        } finally {
            this.lock.unlock();
        }
    }

    public final void markFinished() {
        this.finished = true;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Only the first call does any work. Later calls return from inside the try, so the finally
     * still runs but cancelRequest below is not reached again. Cancelling the collector wakes a
     * thread blocked in its awaitResults.
     */
    public final void cancel() {
        try {
            this.lock.lock();
            if (this.cancelled) {
                return;
            }
            BerylliumLogger.getLogger().debug("canceling task with id " + this.taskId);
            if (this.streamTask != null) {
                BerylliumLogger.getLogger().debug("cancel associated streaming task " + this.streamTask);
                this.streamTask.cancelStreaming();
                this.streamTask = null;
            }
            if (this.reputationCollector != null) {
                this.reputationCollector.cancel();
                this.reputationCollector = null;
            }
        } finally {
            // Set in finally so the task counts as cancelled even if shutting down the stream or
            // collector throws.
            this.cancelled = true;
            this.lock.unlock();
        }
        // Runs after the lock is released, so the engine is not called while this task's lock is
        // held.
        this.queryEngine.cancelRequest(this);
    }

    public final int getTaskId() {
        return this.taskId;
    }

    public final FileReputationInput getFileReputationInput() {
        return this.input;
    }

    public final void setFileReputationInput(FileReputationInput input) {
        this.input = input;
    }
}
