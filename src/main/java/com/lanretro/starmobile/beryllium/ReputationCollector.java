/*
 * Gathers streamed per-file results so one thread can block until a batch is complete. onSuccess
 * and onFailure append to their lists and signal a condition under one lock. awaitResults waits on
 * that condition and returns copies of both lists plus the last failure. cancel sets a flag and
 * signals to release the waiter.
 */
package com.lanretro.starmobile.beryllium;

import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;
import com.lanretro.starmobile.beryllium.streaming.StreamResultCallback;
import com.lanretro.starmobile.beryllium.streaming.StreamingReputationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ReputationCollector implements StreamResultCallback {
    private boolean cancelled;
    private final Condition condition;
    private List failedInfos;
    private BerylliumException failure;
    private final Lock lock;
    private List reputations;

    public ReputationCollector() {
        this.cancelled = false;
        this.lock = new ReentrantLock();
        this.condition = this.lock.newCondition();
        this.reputations = new ArrayList();
        this.failedInfos = new ArrayList();
    }

    /**
     * Returns as soon as the collector is cancelled, any failure is recorded, or successes plus
     * failures reach count. Example: with count 3 and two successes so far it keeps waiting; one
     * failure then ends the wait with 2 reputations and 1 failed info. A count of 0 or less
     * returns at once.
     */
    public final ReconciledResult awaitResults(int count) {
        try {
            this.lock.lock();
            BerylliumLogger.getLogger().debug("Calling awaitResults() with expected count = " + count);
            while (!this.cancelled && this.failure == null && this.reputations.size() + this.failedInfos.size() < count) {
                try {
                    BerylliumLogger.getLogger().debug("wait stream callback, got " + this.reputations.size() + " repus, expects " + count);
                    this.condition.await();
                } catch (InterruptedException e) {
                    BerylliumLogger.getLogger().error("wait stream callback interrupted", e);
                }
            }
            // Copies the lists, so callbacks that arrive later do not change the returned result.
            return new ReconciledResult(new ArrayList(this.reputations), new ArrayList(this.failedInfos), this.failure);
        } finally {
            this.lock.unlock();
        }
    }

    public final void cancel() {
        try {
            this.lock.lock();
            this.cancelled = true;
            // signal wakes a single waiting thread, and the two callbacks do the same.
            this.condition.signal();
        } finally {
            this.lock.unlock();
        }
    }

    public final void onFailure(StreamingReputationListener task, FileInfo request, BerylliumException e) {
        try {
            this.lock.lock();
            BerylliumLogger.getLogger().error("Call host app onFailure for file with host COOKIE " + String.valueOf(request.get(6)));
            this.failedInfos.add(request);
            // Only the most recent exception is kept; earlier ones are overwritten, though every
            // failed request stays in failedInfos.
            this.failure = e;
            this.condition.signal();
        } finally {
            this.lock.unlock();
        }
    }

    public final void onSuccess(StreamingReputationListener task, FileInfo request, FileReputation repu) {
        try {
            this.lock.lock();
            BerylliumLogger.getLogger().verbose("Call host app onSuccess for file with host COOKIE " + String.valueOf(repu.get(6)));
            this.reputations.add(repu);
            this.condition.signal();
        } finally {
            this.lock.unlock();
        }
    }
}
