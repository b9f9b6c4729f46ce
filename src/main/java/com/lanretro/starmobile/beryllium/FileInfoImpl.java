/*
 * Describes one file to be looked up. Typed values live in the TypedFieldStore superclass under
 * the numeric ids registered in fieldTypes, while the cookie, archive, a separate sha2 copy and
 * two flags sit in plain fields. QueryPayloadBuilder reads field 2 as the file sha2, 4 as the
 * package name and 5 as a list of signer key byte arrays. Field 6 is copied unchanged onto the
 * matching reputation by ReputationResponseParser.
 */
package com.lanretro.starmobile.beryllium;

import android.content.pm.PackageInfo;
import android.util.SparseArray;

import com.lanretro.starmobile.beryllium.signature.archive.FileNameFilter;

import java.util.List;

public final class FileInfoImpl extends TypedFieldStore implements FileInfo {
    // Value type of each field, keyed by field id.
    private static SparseArray fieldTypes = new SparseArray();
    /**
     * -1 means no cookie is assigned. CancelGuardedCallback and ReputationResponseParser read it
     * to tie results back to this file.
     */
    private long cookie;
    private boolean signerKeyHashed;
    private FileNameFilter archive;
    private byte[] sha2;
    /**
     * When true, QueryPayloadBuilder leaves the field-2 hash out of the request even if it is set.
     */
    private boolean sha2Queried;

    static {
        fieldTypes.put(1, String.class);
        fieldTypes.put(2, byte[].class);
        fieldTypes.put(3, PackageInfo.class);
        fieldTypes.put(4, String.class);
        fieldTypes.put(5, List.class);
        fieldTypes.put(6, Object.class);
        fieldTypes.put(7, Object.class);
    }

    public FileInfoImpl() {
        super(fieldTypes);
        this.cookie = -1;
        this.signerKeyHashed = false;
        this.sha2Queried = false;
    }

    public final long getCookie() {
        return this.cookie;
    }

    public final void setCookie(long cookie) {
        this.cookie = cookie;
    }

    public final void setArchive(FileNameFilter archive) {
        this.archive = archive;
    }

    public final void setSha2(byte[] sha2) {
        this.sha2 = sha2;
    }

    public final void markSha2Queried() {
        this.sha2Queried = true;
    }

    public final boolean isSha2Queried() {
        return this.sha2Queried;
    }

    public final FileNameFilter getArchive() {
        return this.archive;
    }

    public final void markSignerKeyHashed() {
        this.signerKeyHashed = true;
    }

    public final boolean isSignerKeyHashed() {
        return this.signerKeyHashed;
    }

    public final byte[] getSha2() {
        return this.sha2;
    }

    /**
     * Returns the plain fields to their constructor values so the object can be reused; values
     * held in the superclass field store are not cleared here.
     */
    public final void reset() {
        this.signerKeyHashed = false;
        this.sha2 = null;
        this.archive = null;
        this.sha2Queried = false;
        this.cookie = -1;
    }
}
