package com.lanretro.starmobile.beryllium.support.proto.runtime.core;

/**
 * An immutable byte string of a protocol message.
 */
public final class ByteData {
    private final byte[] bytes;

    private ByteData(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteData copyOf(byte[] bytes) {
        return new ByteData(bytes.clone());
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }
}
