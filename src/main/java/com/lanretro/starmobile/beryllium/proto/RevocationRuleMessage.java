/*
 * Parses one serialized revocation rule in its constructor and exposes its three optional keys.
 * Each key has a has method that tests for null and a getter that may return null. RevokeListEntry
 * builds it from the bytes of its rule field.
 */
package com.lanretro.starmobile.beryllium.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

/**
 * A revocation rule; each of its keys is optional.
 */
public final class RevocationRuleMessage {
    /**
     * Each key stays null until its field is read. A field that is present but has no content
     * gives an empty value, not null, so has still returns true.
     */
    private ByteString packageSha2;
    private String packageName;
    private ByteString signerKeySha2;

    RevocationRuleMessage(byte[] bytes) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(bytes);
        // readTag returns 0 once the bytes run out, which ends the loop; a field that appears
        // twice keeps the value read last.
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            switch (WireFormat.getTagFieldNumber(tag)) {
                case FieldNumbers.RULE_PACKAGE_SHA2:
                    packageSha2 = in.readBytes();
                    break;
                case FieldNumbers.RULE_PACKAGE_NAME:
                    packageName = in.readString();
                    break;
                case FieldNumbers.RULE_SIGNER_KEY_SHA2:
                    signerKeySha2 = in.readBytes();
                    break;
                default:
                    // Unknown fields are skipped by their wire type, so fields this class doesn't
                    // read don't stop the parse.
                    in.skipField(tag);
            }
        }
    }

    public boolean hasPackageSha2() {
        return packageSha2 != null;
    }

    public ByteString getPackageSha2() {
        return packageSha2;
    }

    public boolean hasPackageName() {
        return packageName != null;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean hasSignerKeySha2() {
        return signerKeySha2 != null;
    }

    public ByteString getSignerKeySha2() {
        return signerKeySha2;
    }
}
