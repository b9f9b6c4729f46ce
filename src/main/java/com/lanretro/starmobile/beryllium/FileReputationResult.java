package com.lanretro.starmobile.beryllium;

import java.util.List;

/**
 * The reputations a query returned.
 */
public interface FileReputationResult {
    List getFileReputations();
}
