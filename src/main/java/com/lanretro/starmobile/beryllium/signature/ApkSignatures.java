package com.lanretro.starmobile.beryllium.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.lanretro.starmobile.beryllium.signature.archive.FileNameFilter;
import com.lanretro.starmobile.beryllium.signature.archive.ZipEntry;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ApkSignatures {

    /**
     * Extracts all signature keys from the given PackageInfo. The resulting list might contain
     * duplicates if the PackageInfo contains chains of certificates for different keys.
     *
     * @param info       The PackageInfo.
     * @param appContext The current context.
     * @return The list of encoded public keys, or an empty list if no serialized keys can be
     * extracted.
     */
    public static List getSigningKeys(PackageInfo info, Context appContext) {
        if (info == null) {
            return Collections.emptyList();
        }
        if ((info.signatures == null)
                && (info != null
                && info.applicationInfo != null
                && info.applicationInfo.dataDir != null)) {
            final PackageManager packageManager = appContext.getPackageManager();
            try {
                info = packageManager.getPackageInfo(
                        info.packageName,
                        PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (info.signatures == null) {
            return Collections.emptyList();
        }

        final List certificatePublicKeys = new ArrayList();
        for (final Signature sig : info.signatures) {
            final ByteArrayInputStream in = new ByteArrayInputStream(sig.toByteArray());

            try {
                final CertificateFactory certificateFactory = CertificateFactory
                        .getInstance("X.509");
                for (final Certificate cert : certificateFactory.generateCertificates(in)) {
                    certificatePublicKeys.add(((X509Certificate) cert).getPublicKey().getEncoded());
                }
            } catch (CertificateException e) {
                throw sneakyThrow(e);
            } finally {
                DigestUtils.closeQuietly(in);
            }
        }

        return certificatePublicKeys;
    }

    /**
     * Calculates the hash for each content of the signature files (*.sf) found the given file, if
     * any.
     *
     * @param fileNameFilter The apk or zip file (archive).
     * @return The set of hash value of each signature file found in the input file, or an empty
     * list if none is found.
     * @throws IOException              when input file is not valid.
     * @throws NoSuchAlgorithmException If the algorithm specified for the Digest is not found.
     */
    public static List getSignatureFileContents(FileNameFilter fileNameFilter)
            throws IOException, NoSuchAlgorithmException {
        final Enumeration zipEntries = fileNameFilter.entries();
        final ArrayList<ZipEntry> sfEntries = new ArrayList<ZipEntry>();
        while (zipEntries.hasMoreElements()) {
            ZipEntry zipEntry = (ZipEntry) zipEntries.nextElement();
            while (zipEntry != null) {
                if (!zipEntry.isDirectory()) {
                    final String entryName = zipEntry.getName();
                    if (entryName.regionMatches(
                            true, 0,
                            "meta-inf/", 0,
                            "meta-inf/".length())
                            && entryName.length() > ".sf".length()
                            && entryName.regionMatches(
                            true, entryName.length() - ".sf".length(),
                            ".sf", 0,
                            ".sf".length())) {
                        sfEntries.add(zipEntry);
                    }
                }
                zipEntry = zipEntry.getNext();
            }
        }

        final List hashedSigFileContent = new ArrayList(sfEntries.size());
        for (final ZipEntry sigZipEntry : sfEntries) {
            InputStream in = null;
            BufferedInputStream bin = null;

            try {
                in = fileNameFilter.getInputStream(sigZipEntry);
                bin = new BufferedInputStream(in);
                hashedSigFileContent.add(hashStream(bin));
            } finally {
                DigestUtils.closeQuietly(bin);
                DigestUtils.closeQuietly(in);
            }
        }

        return hashedSigFileContent;
    }

    /**
     * Reads the certificates of the signature block files (*.rsa, *.dsa) in the given archive,
     * adds their public keys to the given list and checks them for fake identities: two
     * certificates with the same subject in one chain, or a certificate that is not verified by
     * its issuer within the chain.
     *
     * @param fileNameFilter The apk or zip file (archive).
     * @param keys           The list that receives the encoded public keys of all certificates found.
     * @return true if a fake is found.
     * @throws IOException          when input file is not valid and no keys were found.
     * @throws CertificateException when input file could not be parsed as X.509 certificate and
     *                              no keys were found.
     */
    public static boolean verifyIdentity(FileNameFilter fileNameFilter, List keys) {
        final List<String> signatureExtensions = Arrays.asList(".rsa", ".dsa");

        final Enumeration zipEntries = fileNameFilter.entries();
        final ArrayList<ZipEntry> sigEntries = new ArrayList<ZipEntry>();
        ZipEntry zipEntry;

        while (zipEntries.hasMoreElements()) {
            zipEntry = (ZipEntry) zipEntries.nextElement();
            while (zipEntry != null) {
                if (!zipEntry.isDirectory()) {
                    final String entryName = zipEntry.getName();
                    if (entryName.regionMatches(
                            true, 0,
                            "meta-inf/", 0,
                            "meta-inf/".length())) {
                        for (final String extension : signatureExtensions) {
                            if ((entryName.length() > extension.length())
                                    && entryName.regionMatches(
                                    true, entryName.length() - extension.length(),
                                    extension, 0,
                                    extension.length())) {
                                sigEntries.add(zipEntry);
                            }
                        }
                    }
                }
                zipEntry = zipEntry.getNext();
            }
        }

        final Map collect = new HashMap();

        // Populate keys with all the keys from all the signature files found in the given
        // apk, and note whether a fake is detected.
        boolean fakeDetection = false;
        IOException ioException = null;
        CertificateException certificateException = null;

        for (final ZipEntry sigEntry : sigEntries) {
            InputStream in = null;
            BufferedInputStream bin = null;

            try {
                in = fileNameFilter.getInputStream(sigEntry);
                bin = new BufferedInputStream(in);
                final CertificateFactory certificateFactory = CertificateFactory
                        .getInstance("X.509");
                final Collection certs = certificateFactory.generateCertificates(bin);
                collect.clear();

                for (final Object o : certs) {
                    final X509Certificate xcert = (X509Certificate) o;

                    keys.add(xcert.getPublicKey().getEncoded());

                    if (fakeDetection) {
                        continue;
                    }
                    // Checks for internal fake - no two keys within a chain can have the same
                    // subject.
                    final Principal subject = xcert.getSubjectDN();
                    if (collect.containsKey(subject)) {
                        fakeDetection = true;
                        StarLogger.getInstance().debug("Fake ID detected: two keys with the same "
                                + "subject in the same chain.");
                        continue;
                    }
                    collect.put(subject, xcert);
                }
                if (fakeDetection || collect.size() <= 1) {
                    continue;
                }

                // Check for external fake - a certificate whose issuer in the chain does not
                // verify it.
                for (final Object o : collect.values()) {
                    final X509Certificate cert = (X509Certificate) o;
                    final Principal issuer = cert.getIssuerDN();
                    if (issuer == null) {
                        continue;
                    }
                    final X509Certificate issuerTarget = (X509Certificate) collect.get(issuer);
                    if (!verifySignedBy(cert, issuerTarget)) {
                        fakeDetection = true;
                        StarLogger.getInstance().debug("Fake ID detected: "
                                + "invalid issuer (typical case).");
                        break;
                    }
                }
            } catch (IOException ex) {
                StarLogger.getInstance().debug("IOException when reading certificates.", ex);
                ioException = ex;
            } catch (CertificateException ex) {
                StarLogger.getInstance().debug("CertificateException when reading certificates.", ex);
                certificateException = ex;
            } finally {
                DigestUtils.closeQuietly(bin);
                DigestUtils.closeQuietly(in);
            }
        }

        // Only in consideration of no keys found, the exception is to be thrown
        if (keys.isEmpty()) {
            if (certificateException != null) {
                throw sneakyThrow(certificateException);
            }
            if (ioException != null) {
                throw sneakyThrow(ioException);
            }
        }

        return fakeDetection;
    }

    private static boolean verifySignedBy(Certificate cert, Certificate signingCert) {
        try {
            if (signingCert != null) {
                cert.verify(signingCert.getPublicKey());
            }
            return true;
        } catch (CertificateException e) {
            // verify failure
        } catch (GeneralSecurityException e) {
            // GeneralSecurityException is thrown from verify,
            // it means that the signingCert is not the one who signed the cert
        } catch (Exception e) {
            // other failures are not taken as a failed verification
            return true;
        }
        return false;
    }

    private static byte[] hashStream(InputStream in) throws IOException, NoSuchAlgorithmException {
        final MessageDigest digest = DigestUtils.newSha256Digest();
        final byte[] buffer = new byte[DigestUtils.DEFAULT_BUFFER_SIZE];
        int read;

        read = in.read(buffer);
        while (read > 0) {
            digest.update(buffer, 0, read);
            read = in.read(buffer);
        }

        return digest.digest();
    }

    /**
     * Combines all the key hashes into one.
     *
     * @param hashedKeys The list of input key hashes.
     * @return The combined key hash.
     * @throws NoSuchAlgorithmException If the algorithm specified for the Digest is not found.
     */
    public static byte[] combineKeyHashes(List hashedKeys) throws NoSuchAlgorithmException {
        final MessageDigest digest = DigestUtils.newSha256Digest();
        if (hashedKeys.isEmpty()) {
            return null;
        } else if (hashedKeys.size() == 1) {
            return (byte[]) hashedKeys.get(0);
        }

        final TreeSet<byte[]> merged = new TreeSet<byte[]>(new ByteArrayComparator());
        merged.addAll(hashedKeys);
        if (merged.size() == 1) {
            return merged.first();
        }

        digest.reset();
        for (final byte[] bytes : merged) {
            digest.update(bytes);
        }

        return digest.digest();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
