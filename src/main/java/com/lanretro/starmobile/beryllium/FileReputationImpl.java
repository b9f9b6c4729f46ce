/*
 * Holds one file's lookup result in a typed field store. ReputationResponseParser sets field 1 to
 * a result code (1, 2 or 5), 3 to client prevalence, 4 to maturity level, 5 to the signer key sha2
 * and 6 to the value copied from the file info.
 */
package com.lanretro.starmobile.beryllium;

import android.util.SparseArray;

public final class FileReputationImpl extends TypedFieldStore implements FileReputation {
    // Value type of each field, keyed by field id.
    private static SparseArray fieldTypes = new SparseArray();
    /**
     * Starts at 0. The parser first stores the response index here and then overwrites it with the
     * file info's cookie.
     */
    long cookie;

    static {
        fieldTypes.put(1, Integer.class);
        fieldTypes.put(2, byte[].class);
        fieldTypes.put(3, Integer.class);
        fieldTypes.put(4, Integer.class);
        fieldTypes.put(5, byte[].class);
        fieldTypes.put(6, Object.class);
    }

    public FileReputationImpl() {
        super(fieldTypes);
        this.cookie = 0;
    }

    public final long getCookie() {
        return this.cookie;
    }

    public final void setCookie(long cookie) {
        this.cookie = cookie;
    }
}
