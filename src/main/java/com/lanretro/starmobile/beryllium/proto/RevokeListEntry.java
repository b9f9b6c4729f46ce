/*
 * Parses one revoke-list entry from protobuf bytes: a sequence number and, when present, a nested
 * rule that RevocationRuleMessage parses at once.
 */
package com.lanretro.starmobile.beryllium.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

/**
 * One revoke entry: its sequence and, normally, its rule.
 */
public final class RevokeListEntry {
    /**
     * Stays 0 when the entry has no sequence field.
     */
    private int sequence;
    private RevocationRuleMessage revocationRule;

    RevokeListEntry(byte[] bytes) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(bytes);
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            switch (WireFormat.getTagFieldNumber(tag)) {
                case FieldNumbers.REVOKE_SEQUENCE:
                    sequence = in.readInt32();
                    break;
                case FieldNumbers.REVOKE_RULE:
                    // The rule's bytes are read whole and parsed right away, so a malformed rule
                    // makes this constructor throw. Without the field the rule stays null and
                    // hasRevocationRule returns false.
                    revocationRule = new RevocationRuleMessage(in.readByteArray());
                    break;
                default:
                    in.skipField(tag);
            }
        }
    }

    public int getSequence() {
        return sequence;
    }

    public boolean hasRevocationRule() {
        return revocationRule != null;
    }

    public RevocationRuleMessage getRevocationRule() {
        return revocationRule;
    }
}
