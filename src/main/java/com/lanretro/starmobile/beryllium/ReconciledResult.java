package com.lanretro.starmobile.beryllium;

import java.util.List;

/**
 * Plain holder. The lists are copies of the collector's own.
 */
public final class ReconciledResult {
    public BerylliumException failure;
    public List failedInfos;
    public List reputations;

    public ReconciledResult(List reputations, List failedInfos, BerylliumException failure) {
        this.reputations = reputations;
        this.failedInfos = failedInfos;
        this.failure = failure;
    }
}
