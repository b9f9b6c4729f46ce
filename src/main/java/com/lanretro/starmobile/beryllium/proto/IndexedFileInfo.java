package com.lanretro.starmobile.beryllium.proto;

import com.google.protobuf.CodedOutputStream;
import com.lanretro.starmobile.beryllium.support.proto.runtime.core.ByteData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One queried file and its index in the query.
 */
public final class IndexedFileInfo {
    int index;
    ByteData fileSha2;
    String packageName;
    String installerPackageName;
    final List<ByteData> signerKeys = new ArrayList<ByteData>();
    final List<ByteData> signerKeySha2s = new ArrayList<ByteData>();

    IndexedFileInfo() {
    }

    public static IndexedFileInfoBuilder newBuilder() {
        return new IndexedFileInfoBuilder();
    }

    byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeInt32(FieldNumbers.FILE_INDEX, index);
        if (fileSha2 != null) {
            out.writeByteArray(FieldNumbers.FILE_SHA2, fileSha2.toByteArray());
        }
        if (packageName != null) {
            out.writeString(FieldNumbers.FILE_PACKAGE_NAME, packageName);
        }
        if (installerPackageName != null) {
            out.writeString(FieldNumbers.FILE_INSTALLER_PACKAGE_NAME, installerPackageName);
        }
        for (ByteData signerKey : signerKeys) {
            out.writeByteArray(FieldNumbers.FILE_SIGNER_KEY, signerKey.toByteArray());
        }
        for (ByteData signerKeySha2 : signerKeySha2s) {
            out.writeByteArray(FieldNumbers.FILE_SIGNER_KEY_SHA2, signerKeySha2.toByteArray());
        }
        out.flush();
        return bytes.toByteArray();
    }
}
