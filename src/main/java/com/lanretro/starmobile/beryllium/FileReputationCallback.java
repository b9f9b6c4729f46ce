/*
 * Host-facing callbacks that report, per file, a failed lookup, a successful one with its
 * reputation, or a cancellation.
 */
package com.lanretro.starmobile.beryllium;

public interface FileReputationCallback {
    void onFailure(FileInfo fileInfo);

    void onSuccess(FileInfo fileInfo, FileReputation fileReputation);

    void onCancelled(FileInfo fileInfo);
}
