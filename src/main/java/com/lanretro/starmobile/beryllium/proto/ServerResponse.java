/*
 * Reads a query answer from a stream in one pass. fromStream walks the top-level fields, keeps the
 * last result message, and collects every file reputation and revoke entry in the order they
 * arrive; each nested message is parsed from its own bytes. Any read failure surfaces as
 * InvalidProtocolBufferException, and afterwards the getters expose the parsed state.
 */
package com.lanretro.starmobile.beryllium.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The service's answer to a query.
 */
public final class ServerResponse {
    private Result result;
    /**
     * Each occurrence of a repeated field on the wire adds one element, in wire order.
     */
    private final List<FileReputationMessage> fileReputations = new ArrayList<FileReputationMessage>();
    private final List<RevokeListEntry> revokeEntries = new ArrayList<RevokeListEntry>();

    /**
     * Private, so fromStream is the only way to get an instance.
     */
    private ServerResponse() {
    }

    /**
     * Reads a whole response; bytes that don't parse throw InvalidProtocolBufferException.
     */
    public static ServerResponse fromStream(InputStream input) throws InvalidProtocolBufferException {
        ServerResponse response = new ServerResponse();
        try {
            // Reads until readTag reports the end, so all the remaining input is treated as one
            // response.
            CodedInputStream in = CodedInputStream.newInstance(input);
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case FieldNumbers.RESPONSE_RESULT:
                        // A second result field replaces the first.
                        response.result = new Result(in.readByteArray());
                        break;
                    case FieldNumbers.RESPONSE_FILE_REPUTATION:
                        response.fileReputations.add(new FileReputationMessage(in.readByteArray()));
                        break;
                    case FieldNumbers.RESPONSE_REVOKE_ENTRY:
                        response.revokeEntries.add(new RevokeListEntry(in.readByteArray()));
                        break;
                    default:
                        in.skipField(tag);
                }
            }
        } catch (IOException e) {
            // Covers failures from the stream itself and from the nested constructors alike, so
            // callers see one exception type.
            throw new InvalidProtocolBufferException("Unreadable server response", e);
        }
        return response;
    }

    public boolean hasResult() {
        return result != null;
    }

    public Result getResult() {
        return result;
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes show up in the response.
     */
    public List getFileReputationList() {
        return fileReputations;
    }

    public int getRevokeEntryCount() {
        return revokeEntries.size();
    }

    public List getRevokeEntries() {
        return revokeEntries;
    }

    /**
     * The result code of the whole query.
     */
    public static final class Result {
        /**
         * Stays 0 when the result has no code field.
         */
        private int code;

        Result(byte[] bytes) throws IOException {
            CodedInputStream in = CodedInputStream.newInstance(bytes);
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                // Every field other than the code is skipped.
                if (WireFormat.getTagFieldNumber(tag) == FieldNumbers.RESULT_CODE) {
                    code = in.readInt32();
                } else {
                    in.skipField(tag);
                }
            }
        }

        public int getCode() {
            return code;
        }
    }
}
