package com.lanretro.starmobile.beryllium.proto;

/**
 * The protobuf field numbers of the query protocol, shared by the client and the service. Integers
 * are int32 varints, byte strings and strings are length-delimited, and so is each nested message.
 */
public final class FieldNumbers {
    private FieldNumbers() {
    }

    // QueryRequest
    public static final int REQUEST_VERSION = 1;
    public static final int REQUEST_HOST_PACKAGE_NAME = 2;
    public static final int REQUEST_HOST_PACKAGE_VERSION = 3;
    public static final int REQUEST_BERYLLIUM_VERSION = 4;
    public static final int REQUEST_CLIENT_ID = 5;
    /** Present only when the client asks for revoke entries after this sequence. */
    public static final int REQUEST_REVOCATION_RULE_SEQUENCE = 6;
    /** Repeated IndexedFileInfo. */
    public static final int REQUEST_FILE_INFO = 7;

    // IndexedFileInfo
    public static final int FILE_INDEX = 1;
    public static final int FILE_SHA2 = 2;
    public static final int FILE_PACKAGE_NAME = 3;
    public static final int FILE_INSTALLER_PACKAGE_NAME = 4;
    /** Repeated raw signer key. */
    public static final int FILE_SIGNER_KEY = 5;
    /** Repeated SHA-256 of a signer key. */
    public static final int FILE_SIGNER_KEY_SHA2 = 6;

    // ServerResponse
    /** A nested message holding RESULT_CODE. */
    public static final int RESPONSE_RESULT = 1;
    /** Repeated FileReputationMessage. */
    public static final int RESPONSE_FILE_REPUTATION = 2;
    /** Repeated RevokeListEntry. */
    public static final int RESPONSE_REVOKE_ENTRY = 3;
    public static final int RESULT_CODE = 1;

    // FileReputationMessage
    public static final int REPUTATION_INDEX = 1;
    public static final int REPUTATION_CLIENT_PREVALENCE = 2;
    public static final int REPUTATION_MATURITY_LEVEL = 3;
    public static final int REPUTATION_SIGNER_KEY_SHA2 = 4;

    // RevokeListEntry
    public static final int REVOKE_SEQUENCE = 1;
    /** A nested RevocationRuleMessage. */
    public static final int REVOKE_RULE = 2;

    // RevocationRuleMessage
    public static final int RULE_PACKAGE_SHA2 = 1;
    public static final int RULE_PACKAGE_NAME = 2;
    public static final int RULE_SIGNER_KEY_SHA2 = 3;
}
