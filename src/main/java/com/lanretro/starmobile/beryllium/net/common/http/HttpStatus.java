package com.lanretro.starmobile.beryllium.net.common.http;

public final class HttpStatus {
    private HttpStatus() {
    }

    /**
     * True for the 2xx status codes.
     */
    public static boolean isSuccess(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }
}
