package com.lanretro.starmobile.beryllium;

/**
 * The caller's handle on a batch query.
 */
public interface FileReputationTask {
    void cancel();

    int getTaskId();
}
