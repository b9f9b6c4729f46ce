package com.lanretro.starmobile.beryllium.net.proto.runtime.errors;

import java.io.IOException;

/**
 * A response that could not be read.
 */
public class ResponseException extends IOException {
    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
