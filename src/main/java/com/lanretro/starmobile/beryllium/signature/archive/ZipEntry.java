package com.lanretro.starmobile.beryllium.signature.archive;

/**
 * One entry of an archive read through a FileNameFilter. An archive may hold one name more than
 * once: each further entry under the name hangs off the one before it.
 */
public final class ZipEntry {
    private final String name;
    final byte[] data;
    ZipEntry next;

    ZipEntry(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return name.endsWith("/");
    }

    /**
     * The next entry under the same name, or null.
     */
    public ZipEntry getNext() {
        return next;
    }
}
