package com.lanretro.starmobile.beryllium;

/**
 * Receives the result of each file of a stream.
 */
public interface StreamingFileReputationCallback {
    void onSuccess(StreamingFileReputationTask task, FileInfo fileInfo, FileReputation fileReputation);

    void onFailure(StreamingFileReputationTask task, FileInfo fileInfo, BerylliumException e);
}
