/*
 * Carries one file of a query and encodes it as the bytes of a nested protobuf message.
 * IndexedFileInfoBuilder fills its package-private fields, and QueryRequest embeds the encoded
 * bytes under its file field.
 */
package com.lanretro.starmobile.beryllium.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One queried file and its index in the query.
 */
public final class IndexedFileInfo {
    int index;
    ByteString fileSha2;
    String packageName;
    String installerPackageName;
    final List<ByteString> signerKeys = new ArrayList<ByteString>();
    final List<ByteString> signerKeySha2s = new ArrayList<ByteString>();

    IndexedFileInfo() {
    }

    public static IndexedFileInfoBuilder newBuilder() {
        return new IndexedFileInfoBuilder();
    }

    /**
     * The index is always written, even when zero. Null fields are omitted, and each list entry
     * becomes its own occurrence of a repeated field, in list order.
     */
    byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeInt32(FieldNumbers.FILE_INDEX, index);
        if (fileSha2 != null) {
            out.writeBytes(FieldNumbers.FILE_SHA2, fileSha2);
        }
        if (packageName != null) {
            out.writeString(FieldNumbers.FILE_PACKAGE_NAME, packageName);
        }
        if (installerPackageName != null) {
            out.writeString(FieldNumbers.FILE_INSTALLER_PACKAGE_NAME, installerPackageName);
        }
        for (ByteString signerKey : signerKeys) {
            out.writeBytes(FieldNumbers.FILE_SIGNER_KEY, signerKey);
        }
        for (ByteString signerKeySha2 : signerKeySha2s) {
            out.writeBytes(FieldNumbers.FILE_SIGNER_KEY_SHA2, signerKeySha2);
        }
        out.flush();
        return bytes.toByteArray();
    }
}
