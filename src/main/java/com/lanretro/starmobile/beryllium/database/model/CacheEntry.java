/*
 * Plain holder for one cached reputation row; FileEnricher answers from it only while expiration
 * is still ahead of System.currentTimeMillis and formatVersion is supported.
 */
package com.lanretro.starmobile.beryllium.database.model;

/**
 * One row of the FileReputation table: a cached reputation keyed by the file's hex sha2.
 */
public final class CacheEntry {
    private String fullFileSha2;
    /**
     * Epoch milliseconds; a row at or past this time is treated as a miss.
     */
    private long expiration;
    private int formatVersion;
    /**
     * Raw reputation bytes, put as-is into field 5 of the FileReputation on a cache hit.
     */
    private byte[] reputation;

    public String getFullFileSha2() {
        return fullFileSha2;
    }

    public void setFullFileSha2(String fullFileSha2) {
        this.fullFileSha2 = fullFileSha2;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    public void setFormatVersion(int formatVersion) {
        this.formatVersion = formatVersion;
    }

    public byte[] getReputation() {
        return reputation;
    }

    public void setReputation(byte[] reputation) {
        this.reputation = reputation;
    }
}
