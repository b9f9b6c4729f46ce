/*
 * Checks an archive opened through FileNameFilter: whether it holds an AndroidManifest.xml entry,
 * and whether a named entry can be opened and read.
 */
package com.lanretro.starmobile.beryllium.signature;

import com.lanretro.starmobile.beryllium.signature.archive.FileNameFilter;
import com.lanretro.starmobile.beryllium.signature.archive.ZipEntry;

import java.io.BufferedInputStream;
import java.io.IOException;

public final class ArchiveFiles {

    public static Boolean checkEntryReadable(FileNameFilter fileNameFilter, String name)
            throws IOException {
        // The result is never set to false: a missing entry returns true, and an unreadable one
        // shows up only as an IOException.
        Boolean readable = true;

        final ZipEntry zipEntry = fileNameFilter.getEntry(name);
        if (zipEntry == null) {
            return readable;
        }

        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(fileNameFilter.getInputStream(zipEntry), 64);
            // Skipping 4 bytes forces real reads of the entry data; a shorter entry just ends the
            // skip without error.
            DigestUtils.skipFully(bufferedInputStream, 4);
        } finally {
            DigestUtils.closeQuietly(bufferedInputStream);
        }
        return readable;
    }

    public static boolean hasManifest(FileNameFilter fileNameFilter) {
        return (fileNameFilter != null
                && fileNameFilter.getEntry("AndroidManifest.xml") != null);
    }

}
