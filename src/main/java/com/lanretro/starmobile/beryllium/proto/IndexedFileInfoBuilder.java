package com.lanretro.starmobile.beryllium.proto;

import com.lanretro.starmobile.beryllium.support.proto.runtime.core.ByteData;

public final class IndexedFileInfoBuilder {
    private final IndexedFileInfo fileInfo = new IndexedFileInfo();

    IndexedFileInfoBuilder() {
    }

    public IndexedFileInfoBuilder setIndex(int index) {
        fileInfo.index = index;
        return this;
    }

    public IndexedFileInfoBuilder setFileSha2(ByteData fileSha2) {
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

    public IndexedFileInfoBuilder addSignerKey(ByteData signerKey) {
        fileInfo.signerKeys.add(signerKey);
        return this;
    }

    public IndexedFileInfoBuilder addSignerKeySha2(ByteData signerKeySha2) {
        fileInfo.signerKeySha2s.add(signerKeySha2);
        return this;
    }

    public IndexedFileInfo build() {
        return fileInfo;
    }
}
