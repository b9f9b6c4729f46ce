package com.lanretro.starmobile.beryllium.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;
import com.lanretro.starmobile.beryllium.support.proto.runtime.core.ByteData;

import java.io.IOException;

/**
 * The reputation of the file with the same index in the query.
 */
public final class FileReputationMessage {
    private int index;
    private int clientPrevalence;
    private int maturityLevel;
    private ByteData signerKeySha2 = ByteData.copyOf(new byte[0]);

    FileReputationMessage(byte[] bytes) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(bytes);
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
                    signerKeySha2 = ByteData.copyOf(in.readByteArray());
                    break;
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

    public ByteData getSignerKeySha2() {
        return signerKeySha2;
    }
}
