/*
 * Adapts the stream layer's result callback to the public StreamingFileReputationCallback. Each
 * success or failure is forwarded with the caller's StreamingFileReputationTask in place of the
 * internal listener.
 */
package com.lanretro.starmobile.beryllium;

import com.lanretro.starmobile.beryllium.streaming.StreamResultCallback;
import com.lanretro.starmobile.beryllium.streaming.StreamingReputationListener;

/**
 * Hands each result of a stream on to the caller's callback, with the caller's task.
 */
final class TaskCallbackBinding implements StreamResultCallback {
    private final StreamingFileReputationTask task;
    private final StreamingFileReputationCallback callback;

    TaskCallbackBinding(StreamingFileReputationTask task, StreamingFileReputationCallback callback) {
        this.task = task;
        this.callback = callback;
    }

    /**
     * The listener argument is dropped; the caller tells streams apart by the task held here.
     */
    @Override
    public void onSuccess(StreamingReputationListener listener, FileInfo request, FileReputation reputation) {
        callback.onSuccess(task, request, reputation);
    }

    @Override
    public void onFailure(StreamingReputationListener listener, FileInfo request, BerylliumException e) {
        callback.onFailure(task, request, e);
    }
}
