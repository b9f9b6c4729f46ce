package com.lanretro.starmobile.beryllium.util;

import com.lanretro.starmobile.beryllium.BerylliumException;
import com.lanretro.starmobile.beryllium.FileInfoImpl;

import java.util.Collections;
import java.util.List;

public final class ReputationUtils {
    private ReputationUtils() {
    }

    /**
     * Orders reputations by cookie.
     */
    public static void sortReputations(List reputations) {
        Collections.sort(reputations, new ReputationTimeComparator());
    }

    /**
     * Throws with code 4 for an entry that is not a FileInfoImpl, then orders the files by cookie.
     */
    public static void validateFileInfos(List fileInfos) {
        for (Object fileInfo : fileInfos) {
            if (!(fileInfo instanceof FileInfoImpl)) {
                throw new BerylliumException("Unsupported file info " + fileInfo, 4);
            }
        }
        Collections.sort(fileInfos, new FileInfoTimeComparator());
    }
}
