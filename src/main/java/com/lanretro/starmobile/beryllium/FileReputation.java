package com.lanretro.starmobile.beryllium;

/**
 * The reputation of one file, held in typed fields keyed by field id.
 */
public interface FileReputation {
    Object get(int field);

    void set(int field, Object value);
}
