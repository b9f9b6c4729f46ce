/*
 * Bundles the files of one query with an optional revocation rule sequence and a timeout; the file
 * list starts empty and the timeout at 180000.
 */
package com.lanretro.starmobile.beryllium;

import java.util.ArrayList;
import java.util.List;

public final class FileReputationInputImpl implements FileReputationInput {
    private List fileInfos;
    /**
     * Null means no sequence is sent, because QueryPayloadBuilder sets it on the request only when
     * it is non-null.
     */
    private Integer revocationRuleSequence;
    private long timeout;

    public FileReputationInputImpl() {
        this.fileInfos = new ArrayList();
        this.timeout = 180000;
    }

    public final Integer getRevocationRuleSequence() {
        return this.revocationRuleSequence;
    }

    public final void setRevocationRuleSequence(Integer revocationRuleSequence) {
        this.revocationRuleSequence = revocationRuleSequence;
    }

    public final List getFileInfos() {
        return this.fileInfos;
    }

    public final long getTimeout() {
        return this.timeout;
    }

    /**
     * Replaces the list reference rather than copying elements into the existing list.
     */
    public final void setFileInfos(List fileInfos) {
        this.fileInfos = fileInfos;
    }

    public final void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
