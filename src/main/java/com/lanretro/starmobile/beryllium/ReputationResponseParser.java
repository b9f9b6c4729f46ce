/*
 * Converts a server response into per-file reputations and a list of revocation rules, doing all
 * the work in the constructor: reputations first, then revoke rules. Each reputation gets the
 * input file's field 6 value and cookie copied on, so callers can route it to its file. The
 * highest sequence among revoke entries that carry a rule is also kept.
 */
package com.lanretro.starmobile.beryllium;

import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;
import com.lanretro.starmobile.beryllium.proto.FileReputationMessage;
import com.lanretro.starmobile.beryllium.proto.RevocationRuleMessage;
import com.lanretro.starmobile.beryllium.proto.RevokeListEntry;
import com.lanretro.starmobile.beryllium.proto.ServerResponse;
import com.lanretro.starmobile.beryllium.util.ReputationUtils;
import com.lanretro.starmobile.beryllium.util.RevocationRule;

import java.util.ArrayList;
import java.util.List;

public final class ReputationResponseParser {
    /**
     * Stays 0 when no entry carries a rule and only grows, so sequences at or below 0 never change
     * it.
     */
    private int maxRevokeSequence;
    private FileReputationResult result;
    /**
     * Null, not empty, when the response has no revoke entries.
     */
    private List revokeRules;

    public ReputationResponseParser(ServerResponse response, FileReputationInput input) {
        this.result = new FileReputationResultImpl();
        buildReputations(response, input);
        buildRevokeRules(response);
    }

    private void buildRevokeRules(ServerResponse response) {
        if (response.getRevokeEntryCount() > 0) {
            this.revokeRules = new ArrayList();
            for (RevokeListEntry revokeListEntry : (List<RevokeListEntry>) response.getRevokeEntries()) {
                // Entries without a rule are skipped and do not count toward maxRevokeSequence.
                if (revokeListEntry.hasRevocationRule()) {
                    byte[] signerKeySha2;
                    RevocationRuleMessage revocationRule = revokeListEntry.getRevocationRule();
                    // Each part of the rule that the message lacks is passed on as null.
                    byte[] packageSha2 = revocationRule.hasPackageSha2() ? revocationRule.getPackageSha2().toByteArray() : null;
                    String packageName = revocationRule.hasPackageName() ? revocationRule.getPackageName() : null;
                    if (revocationRule.hasSignerKeySha2()) {
                        signerKeySha2 = revocationRule.getSignerKeySha2().toByteArray();
                    } else {
                        signerKeySha2 = null;
                    }
                    RevocationRule rule = new RevocationRule(packageSha2, packageName, signerKeySha2);
                    this.revokeRules.add(rule);
                    if (this.maxRevokeSequence < revokeListEntry.getSequence()) {
                        this.maxRevokeSequence = revokeListEntry.getSequence();
                    }
                } else {
                    BerylliumLogger.getLogger().warn("ignored a revoke list entry without revoke rule");
                }
            }
        }
    }

    private void buildReputations(ServerResponse response, FileReputationInput input) {
        int fileReputationCode;
        // A response with no result stays UNKNOWN and falls to the default branch, giving code 2.
        ServerResponseResultCode resultCode = ServerResponseResultCode.UNKNOWN;
        if (response.hasResult()) {
            resultCode = ServerResponseResultCode.fromValue(response.getResult().getCode());
        }
        // SUCCESS gives 1; AUTHENTICATION_FAILURE, INVALID_REQUEST and PRODUCT_NOT_REGISTERED give
        // 5; UNKNOWN and SERVER_ERROR give 2.
        switch (resultCode) {
            case SUCCESS:
                fileReputationCode = 1;
                break;
            case AUTHENTICATION_FAILURE:
            case INVALID_REQUEST:
            case PRODUCT_NOT_REGISTERED:
                fileReputationCode = 5;
                break;
            default:
                fileReputationCode = 2;
                break;
        }
        List fileReputations = response.getFileReputationList();
        // On a count mismatch or any non-success code, every input file gets a bare reputation
        // with only the code, field 6 and cookie. Example: 3 input files, 2 reputations and
        // SUCCESS give three reputations, each with code 1 and no prevalence, maturity or signer
        // data.
        if (fileReputations.size() != input.getFileInfos().size() || resultCode != ServerResponseResultCode.SUCCESS) {
            BerylliumLogger.getLogger().debug("repu count in protobuf is " + fileReputations.size() + ", server code is " + resultCode + ", converted file repu code is " + fileReputationCode);
            for (FileInfo fileInfo : (List<FileInfo>)input.getFileInfos()) {
                FileReputationImpl fileReputation = new FileReputationImpl();
                fileReputation.set(1, fileReputationCode);
                fileReputation.set(6, fileInfo.get(6));
                fileReputation.setCookie(((FileInfoImpl) fileInfo).getCookie());
                this.result.getFileReputations().add(fileReputation);
            }
            return;
        }
        for (FileReputationMessage message : (List<FileReputationMessage>)fileReputations) {
            FileReputationImpl reputation = new FileReputationImpl();
            reputation.set(1, fileReputationCode);
            reputation.set(3, message.getClientPrevalence());
            reputation.set(4, message.getMaturityLevel());
            reputation.set(5, message.getSignerKeySha2().toByteArray());
            // The response index sits in the cookie only until the sort; the loop below overwrites
            // it.
            reputation.setCookie(message.getIndex());
            this.result.getFileReputations().add(reputation);
        }
        // Bring the reputations into input order so they can be matched by position.
        ReputationUtils.sortReputations(this.result.getFileReputations());
        // Pairs by position: the i-th sorted reputation takes field 6 and the cookie from the i-th
        // input file.
        for (int i = 0; i < this.result.getFileReputations().size(); i++) {
            FileInfoImpl fileInfoImpl = (FileInfoImpl) input.getFileInfos().get(i);
            FileReputationImpl reputation = (FileReputationImpl) this.result.getFileReputations().get(i);
            reputation.set(6, fileInfoImpl.get(6));
            reputation.setCookie(fileInfoImpl.getCookie());
        }
    }

    public final FileReputationResult getResult() {
        return this.result;
    }

    public final List getRevokeRules() {
        return this.revokeRules;
    }

    public final int getMaxRevokeSequence() {
        return this.maxRevokeSequence;
    }
}
