/*
 * Decodes one reputation entry of the service's response from its protobuf bytes by hand with
 * CodedInputStream; fields absent from the bytes keep their defaults of zero and an empty
 * ByteString.
 */
package com.lanretro.starmobile.beryllium.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

/**
 * The reputation of the file with the same index in the query.
 */
public final class FileReputationMessage {
    private int index;
    private int clientPrevalence;
    private int maturityLevel;
    /**
     * Defaults to empty rather than null, so the getter never returns null when the field is
     * absent.
     */
    private ByteString signerKeySha2 = ByteString.EMPTY;

    FileReputationMessage(byte[] bytes) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(bytes);
        // readTag returns 0 at the end of the input, which ends the loop; a field that appears
        // twice keeps its last value.
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            switch (WireFormat.getTagFieldNumber(tag)) {
                case FieldNumbers.REPUTATION_INDEX:
                    index = in.readInt32();
                    break;
                case FieldNumbers.REPUTATION_CLIENT_PREVALENCE:
                    clientPrevalence = in.readInt32();
                    break;
                case FieldNumbers.REPUTATION_MATURITY_LEVEL:
                    maturityLevel = in.readInt32();
                    break;
                case FieldNumbers.REPUTATION_SIGNER_KEY_SHA2:
                    signerKeySha2 = in.readBytes();
                    break;
                // Unknown field numbers are skipped according to their wire type, so fields this
                // class does not know don't break decoding.
                default:
                    in.skipField(tag);
            }
        }
    }

    public int getIndex() {
        return index;
    }

    public int getClientPrevalence() {
        return clientPrevalence;
    }

    public int getMaturityLevel() {
        return maturityLevel;
    }

    public ByteString getSignerKeySha2() {
        return signerKeySha2;
    }
}
