package com.lanretro.starmobile.beryllium.database.model;

/**
 * One row of the FileHash table: the hex sha2 of an APK's signature files, the hex sha2 of the
 * whole file, its package name and the hex sha2 of its signer keys.
 */
public final class FileHashEntry {
    private String sfSha2;
    private String fullFileSha2;
    private String packageName;
    private String signerKeySha2;

    public String getSfSha2() {
        return sfSha2;
    }

    public void setSfSha2(String sfSha2) {
        this.sfSha2 = sfSha2;
    }

    public String getFullFileSha2() {
        return fullFileSha2;
    }

    public void setFullFileSha2(String fullFileSha2) {
        this.fullFileSha2 = fullFileSha2;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getSignerKeySha2() {
        return signerKeySha2;
    }

    public void setSignerKeySha2(String signerKeySha2) {
        this.signerKeySha2 = signerKeySha2;
    }
}
