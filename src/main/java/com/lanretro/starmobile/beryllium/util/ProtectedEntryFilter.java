/*
 * Accepts only the manifest, classes.dex, resources.arsc and any name beginning with META-INF;
 * names match exactly, so classes2.dex is rejected.
 */
package com.lanretro.starmobile.beryllium.util;

import com.lanretro.starmobile.beryllium.signature.archive.FileNameFilter;

public final class ProtectedEntryFilter extends FileNameFilter {
    public ProtectedEntryFilter(String apkPath) {
        super(apkPath);
    }

    @Override
    public final boolean accept(String filename) {
        return filename.equals("AndroidManifest.xml")
                || filename.equals("classes.dex")
                || filename.equals("resources.arsc")
                || filename.startsWith("META-INF");
    }
}
