package com.lanretro.starmobile.beryllium;

/**
 * Unchecked failure carrying the result code reported for the file or request.
 */
public class BerylliumException extends RuntimeException {
    private final int code;

    public BerylliumException(String message, int code) {
        super(message);
        this.code = code;
    }

    public BerylliumException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }

    public BerylliumException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
