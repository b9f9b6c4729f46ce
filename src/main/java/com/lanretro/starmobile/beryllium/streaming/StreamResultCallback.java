/*
 * Reports the outcome of one streamed file, either its reputation or the BerylliumException that
 * stopped it, together with the task and the file that was queried.
 */
package com.lanretro.starmobile.beryllium.streaming;

import com.lanretro.starmobile.beryllium.BerylliumException;
import com.lanretro.starmobile.beryllium.FileInfo;
import com.lanretro.starmobile.beryllium.FileReputation;

/**
 * Receives the result of each streamed file.
 */
public interface StreamResultCallback {
    void onSuccess(StreamingReputationListener task, FileInfo request, FileReputation reputation);

    void onFailure(StreamingReputationListener task, FileInfo request, BerylliumException e);
}
