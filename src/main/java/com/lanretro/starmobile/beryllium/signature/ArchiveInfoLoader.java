/*
 * Builds a PackageInfo for an archive only after checking that it has a manifest and that the
 * manifest and resources.arsc entries can be read. It returns null for a null argument, a missing
 * manifest or an IOException.
 */
package com.lanretro.starmobile.beryllium.signature;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.lanretro.starmobile.beryllium.signature.archive.FileNameFilter;

import java.io.IOException;
import java.util.Arrays;

public final class ArchiveInfoLoader extends ApkSignatures {

    public static PackageInfo loadArchiveInfo(Context context, FileNameFilter archive) {
        if (archive == null || context == null || !ArchiveFiles.hasManifest(archive)) {
            return null;
        }

        try {
            boolean ok = true;
            for (String name : Arrays.asList(
                    "AndroidManifest.xml",
                    "resources.arsc"
            )) {
                ok = ok && ArchiveFiles.checkEntryReadable(archive, name);
            }
            if (!ok) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        // A flags value of 0 requests no optional fields such as signatures.
        return context.getPackageManager().getPackageArchiveInfo(archive.getPath(), 0);
    }

}
