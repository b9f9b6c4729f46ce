/*
 * Resolves a file to a sha2 key from a given hash, an APK on disk or an installed package's info,
 * and records the mapping in the FileHash table. It then checks the reputation cache and reports
 * through the callback: failure when the archive can't be read, success for a live and supported
 * cache row, cancelled otherwise. For an archive, the sha2 of its signature files is looked up
 * first, so an APK already in the table is not hashed in full again.
 */
package com.lanretro.starmobile.beryllium;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.lanretro.starmobile.beryllium.database.ReputationDatabaseHelper;
import com.lanretro.starmobile.beryllium.database.model.CacheEntry;
import com.lanretro.starmobile.beryllium.database.model.FileHashEntry;
import com.lanretro.starmobile.beryllium.querytask.RepuFormatVersions;
import com.lanretro.starmobile.beryllium.signature.ApkSignatures;
import com.lanretro.starmobile.beryllium.signature.ArchiveInfoLoader;
import com.lanretro.starmobile.beryllium.signature.DigestUtils;
import com.lanretro.starmobile.beryllium.signature.archive.FileNameFilter;
import com.lanretro.starmobile.beryllium.util.ProtectedEntryFilter;
import com.lanretro.starmobile.beryllium.util.ReputationCacher;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Works out a file's identity, records it in the FileHash table, then answers the file from the
 * reputation cache or hands it on for a cloud query.
 */
final class FileEnricher {
    private FileEnricher() {
    }

    /**
     * The key is field 2, else the hash of the APK at the path in field 1, else the sha2 that
     * ReputationCacher builds for the installed app in field 3. A file that can't be read fails;
     * one found in the cache succeeds; any other is cancelled, which queues it for the query.
     */
    static void enrich(FileInfo fileInfo, Context context, FileReputationCallback callback)
            throws NoSuchAlgorithmException {
        ReputationDatabaseHelper database = ReputationDatabaseHelper.getInstance(context);
        byte[] sha2;
        try {
            // The order matters: a sha2 already set wins, so a second pass over the same FileInfo
            // skips reading the archive.
            if (fileInfo.get(2) != null) {
                sha2 = (byte[]) fileInfo.get(2);
            } else if (fileInfo.get(1) != null) {
                sha2 = identifyArchive(fileInfo, context, database);
            } else if (fileInfo.get(3) != null) {
                sha2 = identifyPackage(fileInfo, context, database);
            } else {
                // This exception is unchecked and not caught below, so a FileInfo with none of the
                // three fields goes to the caller as an exception instead of reaching the
                // callback.
                throw new BerylliumException("No file path, sha2 or package info given", 4);
            }
        } catch (IOException e) {
            callback.onFailure(fileInfo);
            return;
        }

        CacheEntry cached = database.findReputation(DigestUtils.toHex(sha2));
        RepuFormatVersions.getInstance(context);
        // A row counts only if it exists, its expiration in epoch milliseconds is still ahead of
        // now, and its format version is supported; any other case falls through to the query.
        if (cached != null && cached.getExpiration() > System.currentTimeMillis()
                && RepuFormatVersions.isVersionSupported(cached.getFormatVersion())) {
            FileReputationImpl reputation = new FileReputationImpl();
            reputation.set(1, 1);
            // Copied from the FileInfo, which holds the sha2 when the caller or identifyArchive
            // set it; identifyPackage never stores its sha2 in field 2, so for a package-only file
            // this is null.
            reputation.set(2, fileInfo.get(2));
            reputation.set(4, cached.getFormatVersion());
            reputation.set(5, cached.getReputation());
            reputation.set(6, fileInfo.get(6));
            // The cookie ties the reputation back to its FileInfo; Beryllium.runRequest matches
            // outcomes to files by it.
            reputation.setCookie(((FileInfoImpl) fileInfo).getCookie());
            callback.onSuccess(fileInfo, reputation);
        } else {
            callback.onCancelled(fileInfo);
        }
    }

    private static byte[] identifyArchive(FileInfo fileInfo, Context context,
                                          ReputationDatabaseHelper database)
            throws IOException, NoSuchAlgorithmException {
        String path = (String) fileInfo.get(1);
        FileNameFilter archive = new ProtectedEntryFilter(path);
        try {
            List keys = new ArrayList();
            // verifyIdentity fills keys with the signer keys, which are stored in field 5 only
            // when the caller left it unset, so caller-supplied keys win.
            ApkSignatures.verifyIdentity(archive, keys);
            if (fileInfo.get(5) == null) {
                fileInfo.set(5, keys);
            }
            if (fileInfo.get(4) == null) {
                PackageInfo info = ArchiveInfoLoader.loadArchiveInfo(context, archive);
                if (info != null) {
                    fileInfo.set(4, info.packageName);
                }
            }
            // The signature-file hash is the cheap lookup key: when the FileHash table knows it,
            // the stored full-file hash is reused instead of reading the whole APK.
            byte[] sfSha2 = ApkSignatures.combineKeyHashes(ApkSignatures.getSignatureFileContents(archive));
            // A null combined hash skips both the lookup and the insert, so such an APK is hashed
            // in full on every query.
            FileHashEntry known = sfSha2 == null ? null : database.findFileHash(sfSha2);
            byte[] sha2;
            if (known != null) {
                sha2 = DigestUtils.hexToBytes(known.getFullFileSha2());
            } else {
                sha2 = DigestUtils.digestOfPath(path);
                if (sfSha2 != null) {
                    // toFileHash reads fields 4 and 5, which the steps above have filled when they
                    // were unset; field 4 stays null if no package info could be loaded.
                    database.insertFileHash(toFileHash(sfSha2, sha2, fileInfo));
                }
            }
            fileInfo.set(2, sha2);
            return sha2;
        } finally {
            DigestUtils.closeQuietly(archive);
        }
    }

    private static byte[] identifyPackage(FileInfo fileInfo, Context context,
                                          ReputationDatabaseHelper database)
            throws NoSuchAlgorithmException {
        PackageInfo info = (PackageInfo) fileInfo.get(3);
        if (fileInfo.get(5) == null) {
            fileInfo.set(5, ApkSignatures.getSigningKeys(info, context));
        }
        if (fileInfo.get(4) == null) {
            fileInfo.set(4, info.packageName);
        }
        // The key comes from the package name, version name and the signer keys in field 5, not
        // from file bytes, and it is inserted below as both sfSha2 and full-file sha2.
        byte[] sha2 = ReputationCacher.generateFakeSha2(info.packageName, info.versionName,
                (List<byte[]>) fileInfo.get(5));
        // Inserted only when absent, so repeated queries for the same app add no further rows.
        if (database.findFileHash(sha2) == null) {
            database.insertFileHash(toFileHash(sha2, sha2, fileInfo));
        }
        return sha2;
    }

    /**
     * The signer is named as a revocation rule names it: the combined SHA-256 of its keys.
     */
    private static FileHashEntry toFileHash(byte[] sfSha2, byte[] fullFileSha2, FileInfo fileInfo)
            throws NoSuchAlgorithmException {
        // Both callers fill field 5 before calling here; each raw key is hashed with its own fresh
        // SHA-256 digest before the hashes are combined.
        List<byte[]> keyHashes = new ArrayList<byte[]>();
        List<byte[]> keys = (List<byte[]>) fileInfo.get(5);
        for (byte[] key : keys) {
            keyHashes.add(DigestUtils.newSha256Digest().digest(key));
        }
        FileHashEntry entry = new FileHashEntry();
        entry.setSfSha2(DigestUtils.toHex(sfSha2));
        entry.setFullFileSha2(DigestUtils.toHex(fullFileSha2));
        entry.setPackageName((String) fileInfo.get(4));
        entry.setSignerKeySha2(DigestUtils.toHex(ApkSignatures.combineKeyHashes(keyHashes)));
        return entry;
    }
}
