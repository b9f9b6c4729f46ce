package com.lanretro.starmobile.beryllium.streaming;

/**
 * A stream of queried files that can be cancelled.
 */
public interface StreamingReputationListener {
    void cancelStreaming();
}
