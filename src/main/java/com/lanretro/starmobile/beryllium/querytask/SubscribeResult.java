package com.lanretro.starmobile.beryllium.querytask;

/**
 * The answer to RevocationManager.addListener.
 */
public enum SubscribeResult {
    SUCCESS,
    FAIL_BUT_DB_REVOKED,
    FAIL_BUT_NO_DB_REVOKED
}
