package com.lanretro.starmobile.beryllium;

/**
 * The caller's handle on a stream of files to query.
 */
public final class StreamingFileReputationTask {
    StreamingFileReputationManager manager;

    StreamingFileReputationTask() {
    }

    public boolean enqueueFile(FileInfo file) {
        return manager.enqueueFile(file);
    }

    public void flush() {
        manager.flush();
    }

    /**
     * Drops the files still pending; no callback follows.
     */
    public void cancel() {
        manager.cancelStreaming();
    }
}
