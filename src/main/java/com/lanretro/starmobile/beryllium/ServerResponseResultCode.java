/*
 * Maps the server's numeric result code to named outcomes that ReputationResponseParser turns into
 * per-file codes.
 */
package com.lanretro.starmobile.beryllium;

import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;

public enum ServerResponseResultCode {
    UNKNOWN(0),
    SUCCESS(1),
    AUTHENTICATION_FAILURE(2),
    INVALID_REQUEST(3),
    SERVER_ERROR(4),
    PRODUCT_NOT_REGISTERED(5);

    private int value;

    ServerResponseResultCode(int value) {
        this.value = value;
    }

    /**
     * Scans values() in turn. A number with no match is logged and mapped to SERVER_ERROR, not
     * UNKNOWN; UNKNOWN is returned only for 0.
     */
    public static ServerResponseResultCode fromValue(int value) {
        for (ServerResponseResultCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        BerylliumLogger.getLogger().error("Invalid ServerResponseResultCode value: " + value + ", return SERVER_ERROR by default.");
        return SERVER_ERROR;
    }
}
