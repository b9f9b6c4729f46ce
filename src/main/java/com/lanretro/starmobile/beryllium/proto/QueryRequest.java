/*
 * Assembles the request body as protobuf bytes: the scalar header fields first, then each
 * IndexedFileInfo encoded on its own and embedded as a length-delimited entry. QueryRequestBuilder
 * fills it through package-private fields.
 */
package com.lanretro.starmobile.beryllium.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The query sent to the reputation service.
 */
public final class QueryRequest {
    int version;
    String hostPackageName;
    int hostPackageVersion;
    String berylliumVersion;
    ByteString clientId;
    /**
     * Boxed so that null means no revoke entries are asked for; a present value is written even
     * when it is zero.
     */
    Integer revocationRuleSequence;
    final List<IndexedFileInfo> fileInfos = new ArrayList<IndexedFileInfo>();

    QueryRequest() {
    }

    public static QueryRequestBuilder newBuilder() {
        return new QueryRequestBuilder();
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        // Version and host package version are always written; the string and byte fields only
        // when non-null.
        out.writeInt32(FieldNumbers.REQUEST_VERSION, version);
        if (hostPackageName != null) {
            out.writeString(FieldNumbers.REQUEST_HOST_PACKAGE_NAME, hostPackageName);
        }
        out.writeInt32(FieldNumbers.REQUEST_HOST_PACKAGE_VERSION, hostPackageVersion);
        if (berylliumVersion != null) {
            out.writeString(FieldNumbers.REQUEST_BERYLLIUM_VERSION, berylliumVersion);
        }
        if (clientId != null) {
            out.writeBytes(FieldNumbers.REQUEST_CLIENT_ID, clientId);
        }
        if (revocationRuleSequence != null) {
            out.writeInt32(FieldNumbers.REQUEST_REVOCATION_RULE_SEQUENCE, revocationRuleSequence);
        }
        for (IndexedFileInfo fileInfo : fileInfos) {
            // writeByteArray adds the length prefix that makes each file a nested message; the
            // list order gives the order of the repeated field.
            out.writeByteArray(FieldNumbers.REQUEST_FILE_INFO, fileInfo.toByteArray());
        }
        out.flush();
        return bytes.toByteArray();
    }
}
