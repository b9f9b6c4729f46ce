package com.lanretro.starmobile.beryllium;

/**
 * A file to query, described by typed fields keyed by field id.
 */
public interface FileInfo {
    Object get(int field);

    void set(int field, Object value);
}
