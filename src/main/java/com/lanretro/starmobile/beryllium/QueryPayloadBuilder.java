/*
 * Turns a FileReputationInput into a QueryRequest protobuf for the reputation server. The
 * constructor fixes the header values: protocol version 1, the host package and version, and a
 * library version string. buildQuery adds the client id from ClientSettings, the optional
 * revocation rule sequence and one IndexedFileInfo per input file. Each entry carries whatever the
 * file info holds (file sha2, package name with installer, signer keys or their SHA-256) plus its
 * position in the input list, which the response parser relies on to restore input order.
 */
package com.lanretro.starmobile.beryllium;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.protobuf.ByteString;
import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;
import com.lanretro.starmobile.beryllium.proto.IndexedFileInfo;
import com.lanretro.starmobile.beryllium.proto.IndexedFileInfoBuilder;
import com.lanretro.starmobile.beryllium.proto.QueryRequest;
import com.lanretro.starmobile.beryllium.proto.QueryRequestBuilder;
import com.lanretro.starmobile.beryllium.querytask.ClientSettings;
import com.lanretro.starmobile.beryllium.signature.DigestUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public final class QueryPayloadBuilder {
    private String berylliumVersion;
    private Context context;
    private FileReputationInput input;
    private PackageManager packageManager;
    private String hostPackageName;
    private int hostPackageVersion;
    private int version;

    public QueryPayloadBuilder(Context context, String hostPackageName, int hostVersion,
                                   FileReputationInput input) {
        this.context = context;
        // buildQuery checks this for null and then skips the installer lookup.
        this.packageManager = context.getPackageManager();
        this.version = 1;
        this.hostPackageName = hostPackageName;
        this.hostPackageVersion = hostVersion;
        this.berylliumVersion = "5.1.0.14";
        this.input = input;
    }

    /**
     * Hashes one signer key with the digest from DigestUtils. A missing algorithm is rethrown as
     * BerylliumException with code 4, which aborts the whole buildQuery.
     */
    private static byte[] sha256(byte[] signerKey) {
        try {
            MessageDigest sha2 = DigestUtils.newSha256Digest();
            sha2.update(signerKey);
            return sha2.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new BerylliumException("Exception to calculate sha256 of signer key for " + e.getMessage(),
                    4);
        }
    }

    public final QueryRequest buildQuery() {
        int index = 0;
        byte[] clientId = ClientSettings.getInstance(this.context).getClientId();
        BerylliumLogger.getLogger().debug("Query payload, Version = " + this.version + ", HostPkgName = " + this.hostPackageName + ", HostPkgVersion = " + this.hostPackageVersion + ", BerylliumVersion = " + this.berylliumVersion + ", ClientIdHex = " + DigestUtils.toHex(clientId));
        QueryRequestBuilder queryBuilder = QueryRequest.newBuilder();
        queryBuilder.setVersion(this.version);
        queryBuilder.setHostPackageName(this.hostPackageName);
        queryBuilder.setHostPackageVersion(this.hostPackageVersion);
        queryBuilder.setBerylliumVersion(this.berylliumVersion);
        queryBuilder.setClientId(ByteString.copyFrom(clientId));
        // The input is cast to FileReputationInputImpl here, so any other FileReputationInput
        // implementation fails with ClassCastException.
        Integer revocationRuleSequence = ((FileReputationInputImpl) this.input).getRevocationRuleSequence();
        if (revocationRuleSequence != null) {
            queryBuilder.setRevocationRuleSequence(revocationRuleSequence.intValue());
            BerylliumLogger.getLogger().debug("query server with revocation rule sequence 0x" + Integer.toHexString(revocationRuleSequence.intValue()));
        }
        // index counts every file info, including ones with no fields set, so entry i always
        // describes input element i. For example, inputs [A with sha2, B with only a package name]
        // give entries with index 0 and 1.
        for (FileInfo fileInfo : (List<FileInfo>) this.input.getFileInfos()) {
            IndexedFileInfoBuilder indexedFileInfoBuilder = IndexedFileInfo.newBuilder();
            byte[] fileSha2 = (byte[]) fileInfo.get(2);
            // The sha2 is sent only when it is present and not already marked as queried.
            if (!(fileSha2 == null || ((FileInfoImpl) fileInfo).isSha2Queried())) {
                BerylliumLogger.getLogger().verbose("Query file sha2: " + DigestUtils.toHex(fileSha2));
                indexedFileInfoBuilder.setFileSha2(ByteString.copyFrom(fileSha2));
            }
            String packageName = (String) fileInfo.get(4);
            if (packageName != null) {
                BerylliumLogger.getLogger().verbose("Query package name: " + packageName);
                indexedFileInfoBuilder.setPackageName(packageName);
                if (this.packageManager != null) {
                    try {
                        // Android throws IllegalArgumentException when the package is not
                        // installed. That case is ignored, so the entry still carries the package
                        // name, just without an installer.
                        String installer = this.packageManager.getInstallerPackageName(packageName);
                        if (installer != null) {
                            indexedFileInfoBuilder.setInstallerPackageName(installer);
                        }
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
            List signatures = (List) fileInfo.get(5);
            if (signatures != null) {
                // Read once per file. When the server supports hashed keys, each signer key is
                // sent as its SHA-256; otherwise the raw key bytes are sent.
                boolean supportSha2Signer = ClientSettings.getInstance(this.context).isServerSupportsSha2();
                for (byte[] signature : (List<byte[]>)signatures) {
                    if (supportSha2Signer) {
                        // The hash is computed twice per key, once for this log line and once for
                        // the request.
                        BerylliumLogger.getLogger().verbose("Query signer key sha2:" + DigestUtils.toHex(sha256(signature)));
                        indexedFileInfoBuilder.addSignerKeySha2(ByteString.copyFrom(sha256(signature)));
                    } else {
                        BerylliumLogger.getLogger().verbose("Query signer key: " + DigestUtils.toHex(signature));
                        indexedFileInfoBuilder.addSignerKey(ByteString.copyFrom(signature));
                    }
                }
            }
            indexedFileInfoBuilder.setIndex(index);
            queryBuilder.addFileInfo(indexedFileInfoBuilder.build());
            index++;
        }
        return queryBuilder.build();
    }
}
