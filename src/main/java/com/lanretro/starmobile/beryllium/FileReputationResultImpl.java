/*
 * Wraps the list of reputations produced for a query. The getter returns the live list, which
 * ReputationResponseParser appends to directly.
 */
package com.lanretro.starmobile.beryllium;

import java.util.ArrayList;
import java.util.List;

public final class FileReputationResultImpl implements FileReputationResult {
    private List fileReputations;

    public FileReputationResultImpl() {
        this.fileReputations = new ArrayList();
    }

    public final List getFileReputations() {
        return this.fileReputations;
    }

    public final void setFileReputations(List fileReputations) {
        this.fileReputations = fileReputations;
    }
}
