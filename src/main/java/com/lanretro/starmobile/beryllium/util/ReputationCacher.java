/*
 * Stores server reputations in the local reputation database, keyed by the hex of each file's
 * SHA-256. cacheReputations walks the parsed response and keeps entries whose item 1 is 1. It
 * links each one back to its request FileInfo by cookie to get the hash, which was either sent
 * with the request or is derived from package name, version and signer certificates by
 * generateFakeSha2. Each cached entry also updates the latest queried format version.
 */
package com.lanretro.starmobile.beryllium.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.lanretro.starmobile.beryllium.BerylliumException;
import com.lanretro.starmobile.beryllium.FileInfo;
import com.lanretro.starmobile.beryllium.FileInfoImpl;
import com.lanretro.starmobile.beryllium.FileReputation;
import com.lanretro.starmobile.beryllium.FileReputationImpl;
import com.lanretro.starmobile.beryllium.FileReputationInput;
import com.lanretro.starmobile.beryllium.ReputationResponseParser;
import com.lanretro.starmobile.beryllium.signature.DigestUtils;
import com.lanretro.starmobile.beryllium.database.ReputationDatabaseHelper;
import com.lanretro.starmobile.beryllium.database.model.CacheEntry;
import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;
import com.lanretro.starmobile.beryllium.querytask.RepuFormatVersions;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public final class ReputationCacher {
    private ReputationCacher() {
    }

    /**
     * Cache reputations from reputation response parser.
     * Only those with valid reputation will be cached.
     */
    public static void cacheReputations(FileReputationInput request,
            ReputationResponseParser response, Context context) {
        // cache valid reputations
        for (FileReputation reputation : (List<FileReputation>) response.getResult().getFileReputations()) {
            Integer repu = (Integer) reputation.get(1);
            // A null value or any value other than 1 skips the entry, so it is never cached.
            if (repu == null || repu != 1) {
                continue;
            }

            // Get file_sha2 value from the matching File Info.
            byte[] sha2 = findFileSha2(request,
                    ((FileReputationImpl) reputation).getCookie());
            // A missing cookie match or a failed hash derivation leaves sha2 null, and the
            // reputation is not cached.
            if (sha2 != null) {
                reputation.set(2, sha2);

                long expiry;
                int hours = ((Integer) reputation.get(3)).intValue();
                // Item 3 is a lifetime in hours; 24 gives now plus 86,400,000 ms.
                if (hours >= 0xffff) {
                    // 0xffff hours or more never expire
                    expiry = Long.MAX_VALUE;
                } else {
                    expiry = System.currentTimeMillis() + (hours * 1000L * 60 * 60);
                }

                CacheEntry entry = new CacheEntry();
                entry.setFullFileSha2(DigestUtils.toHex(sha2));
                entry.setExpiration(expiry);
                entry.setReputation((byte[]) reputation.get(5));
                entry.setFormatVersion(((Integer) reputation.get(4)).intValue());
                ReputationDatabaseHelper.getInstance(context).insertReputation(entry);

                BerylliumLogger.getLogger().verbose("cached file reputation for "
                        + DigestUtils.toHex(sha2));

                // Update the latest reputation format version number.
                RepuFormatVersions.getInstance(context);
                // The getInstance call just above runs first with its result dropped; then the
                // static setter records this entry's item 4.
                RepuFormatVersions.setLatestQueriedVersion((Integer) reputation.get(4));
            }
        }
    }

    /**
     * Scans the request in order for the first FileInfo whose cookie matches and returns null when
     * none does.
     */
    private static byte[] findFileSha2(FileReputationInput request, long cookie) {
        byte[] sha2 = null;

        for (FileInfo fi : (List<FileInfo>) request.getFileInfos()) {
            if (((FileInfoImpl) fi).getCookie() == cookie) {
                // get the file sha2 from the request if it exists
                if (fi.get(2) != null) {
                    sha2 = (byte[]) fi.get(2);
                    break;
                }

                // generate a fake sha2 if we did not pass type 2 item in request
                try {
                    // If derivation throws BerylliumException, the error is logged and the scan
                    // goes on, so a later FileInfo with the same cookie can still supply a hash.
                    PackageInfo pi = (PackageInfo) fi.get(3);
                    sha2 = generateFakeSha2(pi.packageName, pi.versionName,
                            (List<byte[]>) fi.get(5));
                } catch (BerylliumException e) {
                    BerylliumLogger.getLogger().error("Exception when generating fake " +
                            "file sha2 to cache reputation: " + e.getMessage());
                    continue;
                }

                break;
            }
        }

        return sha2;
    }

    /**
     * Generate fake file sha2 using package name, package version and certificate list.
     */
    public static byte[] generateFakeSha2(
            String packageName, String packageVersion, List<byte[]> signers) {
        // A null name or version becomes an empty string, so the digest still covers both fields.
        if (packageName == null) {
            packageName = "";
        }
        if (packageVersion == null) {
            packageVersion = "";
        }

        MessageDigest digest;
        try {
            // Hashes the name bytes in the platform default charset, then the version, then each
            // certificate in list order, giving 32 bytes; a missing SHA-256 provider is logged and
            // null is returned.
            digest = MessageDigest.getInstance("SHA-256");
            digest.update(packageName.getBytes());
            digest.update(packageVersion.getBytes());
            for (byte[] cert : signers) {
                digest.update(cert);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            BerylliumLogger.getLogger().error("Digest generation error for fake file_sha2.", e);
        }

        return null;
    }
}
