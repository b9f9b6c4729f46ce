/*
 * Builds protobuf messages by hand with CodedOutputStream and feeds them to ServerResponse and
 * ReputationResponseParser. It checks that reputations are matched to files by index and that
 * failed or mismatched responses still give one bare reputation per file. It also checks that
 * revoke entries without a rule are dropped and that unreadable bytes throw
 * InvalidProtocolBufferException.
 */
package com.lanretro.starmobile.beryllium;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lanretro.starmobile.beryllium.proto.FieldNumbers;
import com.lanretro.starmobile.beryllium.proto.ServerResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /**
     * Lets a lambda write each message's fields.
     */
    private interface Fields {
        void write(CodedOutputStream out) throws IOException;
    }

    private static byte[] message(Fields fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        fields.write(out);
        // flush pushes the buffered bytes into the array before they are read.
        out.flush();
        return bytes.toByteArray();
    }

    private static byte[] reputation(final int index, final int level) throws IOException {
        return message(out -> {
            out.writeInt32(FieldNumbers.REPUTATION_INDEX, index);
            out.writeInt32(FieldNumbers.REPUTATION_MATURITY_LEVEL, level);
        });
    }

    /** A response with the given result code (none for null) and reputations for indexes 1 and 0. */
    private static ServerResponse response(final Integer code, final int count) throws IOException {
        return ServerResponse.fromStream(new ByteArrayInputStream(message(out -> {
            if (code != null) {
                out.writeByteArray(FieldNumbers.RESPONSE_RESULT, message(o -> o.writeInt32(FieldNumbers.RESULT_CODE, code)));
            }
            // Writes indexes in descending order, so for a count of 2 index 1 comes before index 0
            // and the parser must match by index, not by position.
            for (int index = count - 1; index >= 0; index--) {
                // Each reputation's level is 10 plus its index, so file i should get level 10 + i.
                out.writeByteArray(FieldNumbers.RESPONSE_FILE_REPUTATION, reputation(index, 10 + index));
            }
        })));
    }

    private static FileReputationInputImpl input() {
        FileReputationInputImpl input = new FileReputationInputImpl();
        // Two files with cookies 100 and 101, and the values "host 0" and "host 1" at key 6.
        for (int i = 0; i < 2; i++) {
            FileInfoImpl file = new FileInfoImpl();
            file.setCookie(100 + i);
            file.set(6, "host " + i);
            input.getFileInfos().add(file);
        }
        return input;
    }

    @Test
    public void reputationsAreMatchedToFilesByIndexAndCodesMapped() throws Exception {
        // Result code 1 with two reputations, one per file.
        List reputations = new ReputationResponseParser(response(1, 2), input()).getResult().getFileReputations();
        for (int i = 0; i < 2; i++) {
            FileReputationImpl reputation = (FileReputationImpl) reputations.get(i);
            assertEquals(100 + i, reputation.getCookie());
            assertEquals("host " + i, reputation.get(6));
            assertEquals(10 + i, reputation.get(4));
            // Result code 1 becomes 1 at key 1 of each reputation.
            assertEquals(1, reputation.get(1));
        }
        // Authentication failure, no result at all, and a count that doesn't match the files.
        Object[][] cases = {{2, 2, 5}, {null, 2, 2}, {1, 1, 1}};
        // Each case still yields one reputation per file, with no level at key 4 and the second
        // file's cookie 101 kept. Only the value at key 1 differs: 5 for code 2, 2 when there is
        // no result, and 1 for a count that doesn't match.
        for (Object[] c : cases) {
            List bare = new ReputationResponseParser(response((Integer) c[0], (Integer) c[1]), input())
                    .getResult().getFileReputations();
            assertEquals(2, bare.size());
            assertEquals(c[2], ((FileReputation) bare.get(0)).get(1));
            assertNull(((FileReputation) bare.get(0)).get(4));
            assertEquals(101L, ((FileReputationImpl) bare.get(1)).getCookie());
        }
    }

    @Test
    public void revokeEntriesWithoutARuleAreSkipped() throws Exception {
        // Two revoke entries: sequence 4 with a rule naming package "p", and sequence 9 with no
        // rule.
        ServerResponse response = ServerResponse.fromStream(new ByteArrayInputStream(message(out -> {
            out.writeByteArray(FieldNumbers.RESPONSE_REVOKE_ENTRY, message(o -> {
                o.writeInt32(FieldNumbers.REVOKE_SEQUENCE, 4);
                o.writeByteArray(FieldNumbers.REVOKE_RULE, message(r -> r.writeString(FieldNumbers.RULE_PACKAGE_NAME, "p")));
            }));
            out.writeByteArray(FieldNumbers.RESPONSE_REVOKE_ENTRY, message(o -> o.writeInt32(FieldNumbers.REVOKE_SEQUENCE, 9)));
        })));
        ReputationResponseParser parser = new ReputationResponseParser(response, new FileReputationInputImpl());
        // Only the entry that has a rule is kept.
        assertEquals(1, parser.getRevokeRules().size());
        // The maximum is 4, not 9, so the sequence of the skipped entry doesn't count.
        assertEquals(4, parser.getMaxRevokeSequence());
    }

    @Test
    public void bytesThatDoNotParseThrowInvalidProtocolBufferException() {
        try {
            // The bytes stop short of what they announce, so reading fails and fromStream rethrows
            // the IOException as InvalidProtocolBufferException.
            ServerResponse.fromStream(new ByteArrayInputStream(new byte[]{(byte) 0x0a, (byte) 0x7f, 1}));
            fail("a truncated response was read");
        } catch (InvalidProtocolBufferException expected) {
        }
    }
}
