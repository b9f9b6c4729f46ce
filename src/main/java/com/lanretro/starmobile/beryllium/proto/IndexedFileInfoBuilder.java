/*
 * Fluent setters that each write straight into one IndexedFileInfo and return the builder, so
 * calls chain; unset fields stay null or empty and are then left out of the encoding.
 */
package com.lanretro.starmobile.beryllium.proto;

import com.google.protobuf.ByteString;

public final class IndexedFileInfoBuilder {
    /**
     * build returns this same instance every time, so setting fields after build changes an object
     * already handed out.
     */
    private final IndexedFileInfo fileInfo = new IndexedFileInfo();

    IndexedFileInfoBuilder() {
    }

    public IndexedFileInfoBuilder setIndex(int index) {
        fileInfo.index = index;
        return this;
    }

    public IndexedFileInfoBuilder setFileSha2(ByteString fileSha2) {
        fileInfo.fileSha2 = fileSha2;
        return this;
    }

    public IndexedFileInfoBuilder setPackageName(String packageName) {
        fileInfo.packageName = packageName;
        return this;
    }

    public IndexedFileInfoBuilder setInstallerPackageName(String installerPackageName) {
        fileInfo.installerPackageName = installerPackageName;
        return this;
    }

    public IndexedFileInfoBuilder addSignerKey(ByteString signerKey) {
        fileInfo.signerKeys.add(signerKey);
        return this;
    }

    public IndexedFileInfoBuilder addSignerKeySha2(ByteString signerKeySha2) {
        fileInfo.signerKeySha2s.add(signerKeySha2);
        return this;
    }

    public IndexedFileInfo build() {
        return fileInfo;
    }
}
