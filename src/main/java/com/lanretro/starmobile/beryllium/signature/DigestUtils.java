/*
 * Helpers shared by the signature code: SHA-256 digests over files, streams and lists of key
 * hashes, hex conversion both ways, and stream utilities that close, drain, skip or copy.
 * digestWithKeys and digestSorted sort the given list in place with ByteArrayComparator before
 * hashing, so the result does not depend on list order. Failures that are swallowed are logged
 * through the StarLogger singleton.
 */
package com.lanretro.starmobile.beryllium.signature;

import com.lanretro.starmobile.beryllium.signature.archive.FileNameFilter;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The DigestUtils is a helper class for common digest operations.
 */
public final class DigestUtils {

    /**
     * Each call returns a new MessageDigest, so digest state is never shared between callers.
     */
    public static MessageDigest newSha256Digest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256");
    }

    public static void closeQuietly(FileNameFilter archive) {
        if (archive == null) {
            return;
        }
        try {
            archive.close();
        } catch (Exception e) {
            // A failure to close is only logged at debug level, so callers never see it. With
            // StarLogger disabled, it is silent.
            StarLogger.getInstance().debug("Failed to close " + archive.toString() + ": " + e.getMessage());
        }
    }


    // Call method close() on the specified object, logging and otherwise ignoring any exceptions thrown.
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            StarLogger.getInstance().debug("Failed to close " + closeable.toString() + ": " + e.getMessage());
        }
    }

    /**
     * Reads and discards data up to the end of the stream. An IOException ends the loop early and
     * is only logged, and the stream is left open.
     */
    public static void drain(InputStream in) {
        if (in == null) {
            return;
        }
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        try {
            while (in.read(buffer) != -1);
        } catch (IOException e) {
            StarLogger.getInstance().debug("Exception while consuming input stream.", e);
        }
    }

    /**
     * Skips exactly skipBy bytes unless the stream ends first, in which case it returns without
     * error.
     */
    public static void skipFully(InputStream input, long skipBy) throws IOException {
        long remain = skipBy;
        long n;
        while (remain > 0) {
            n = input.skip(remain);
            if (n > 0) {
                remain -= n;
                continue;
            }
            // skip may return 0 before the end of the stream, so one byte is read to tell the
            // cases apart: -1 means the end, and any other value counts toward the skip. For
            // example, with skipBy 4, skip returns 3 and then 0, read returns a byte, and remain
            // goes 4, 1, 0.
            if (n == 0) {
                if (input.read() == -1) { // check for EOF
                    break;
                } else {
                    remain -= 1;
                }
            } else {
                // Negative values should not be possible
                throw new IOException("skip() returned a negative value - this should never happen");
            }
        }
    }

    /**
     * Copies until the end of the stream and flushes out. Neither stream is closed, and any
     * IOException propagates.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        out.flush();
    }

    /**
     * <p>The character array used for converting hex to ASCII.</p>
     */
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * The buffer size for every read loop in this class and for hashStream in ApkSignatures.
     */
    static final int DEFAULT_BUFFER_SIZE = 8192;

    private DigestUtils() {
    }

    /**
     * Calculate the SHA-256 hash of the given file.
     *
     * @param file the file
     * @return the file's hash value
     */
    private static byte[] sha256OfFile(File file)
            throws IOException, NoSuchAlgorithmException {
        final MessageDigest digest = newSha256Digest();
        InputStream fis = null;
        InputStream fbs = null;
        // Both streams are closed in finally, the buffered one first. closeQuietly ignores the
        // null left behind if FileInputStream fails to open.
        try {
            fis = new FileInputStream(file);
            fbs = new BufferedInputStream(fis, DEFAULT_BUFFER_SIZE);
            return updateDigest(fbs, digest);
        } finally {
            closeQuietly(fbs);
            closeQuietly(fis);
        }
    }

    private static byte[] updateDigest(InputStream data, MessageDigest digest) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int read = data.read(buffer);
        // read(byte[]) returns at least one byte or -1, so the loop stops only at the end of the
        // stream.
        while (read > 0) {
            digest.update(buffer, 0, read);
            read = data.read(buffer);
        }
        return digest.digest();
    }

    /**
     * Converts an array of bytes into a String representing the hexadecimal values of each byte in order.
     * The returned String will be double the length of the passed array, as it takes two characters to represent
     * any given byte.
     *
     * @param data a byte array to convert to String format
     * @return String containing hexadecimal characters representing the passed bytes
     */
    public static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }

        final StringBuffer result = new StringBuffer();
        for (final byte b : data) {
            // The high nibble is masked and shifted to give the first character, so byte -1 gives
            // "ff" and byte 10 gives "0a".
            result.append(HEX_DIGITS[(0xF0 & b) >>> 4]);
            result.append(HEX_DIGITS[0x0F & b]);
        }
        return result.toString();
    }

    public static byte[] hexToBytes(String hex) {
        return decodeHex(hex);
    }

    public static byte[] digestWithKeys(
            String packageName,
            String versionName,
            List certificatePublicKeyHashes)
            throws NoSuchAlgorithmException {
        final MessageDigest digest = newSha256Digest();
        try {
            // The package name and then the version name go into the digest before the sorted key
            // hashes. Both are lowercased with the ENGLISH locale, so the device locale cannot
            // change the result, and a null versionName is skipped.
            digest.update(toLowerCaseOrNull(packageName).getBytes("UTF-8"));
            if (versionName != null) {
                digest.update(toLowerCaseOrNull(versionName).getBytes("UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            StarLogger.getInstance().info(e.getMessage());
        }
        // This sorts the caller's list in place, so the same set of hashes in any order yields the
        // same digest.
        Collections.sort(certificatePublicKeyHashes, new ByteArrayComparator());
        for (byte[] key : (List<byte[]>) certificatePublicKeyHashes) {
            digest.update(key);
        }
        return digest.digest();
    }

    public static byte[] digestSorted(List hashedCertificatePublicKeys) {
        try {
            final MessageDigest digest = newSha256Digest();
            Collections.sort(hashedCertificatePublicKeys, new ByteArrayComparator());
            for (byte[] key : (List<byte[]>) hashedCertificatePublicKeys) {
                digest.update(key);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            // NoSuchAlgorithmException is rethrown unchecked, so callers are not forced to catch
            // it.
            throw sneakyThrow(e);
        }
    }

    public static byte[] decodeHex(String hexRepresentation) {
        if (hexRepresentation == null) {
            return null;
        }

        int len = hexRepresentation.length();
        // An odd length, or any pair that is not hex, returns null instead of throwing. For
        // example, "0aff" becomes {10, -1}: Short.valueOf("ff", 16) is 255, and byteValue narrows
        // it to -1.
        if (len % 2 != 0) {
            return null;
        }

        byte[] out = new byte[len / 2];
        try {
            for (int i = 0; i < len; i += 2) {
                out[i / 2] =
                        Short.valueOf(hexRepresentation.substring(i, i + 2), 16).byteValue();
            }
        } catch (NumberFormatException e) {
            return null;
        }

        return out;
    }

    public static byte[] digestOfPath(String path) throws IOException, NoSuchAlgorithmException {
        return sha256OfFile(new File(path));
    }

    private static String toLowerCaseOrNull(String s) {
        return (s == null) ? null : s.toLowerCase(Locale.ENGLISH);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception is thrown as is. The RuntimeException
        // return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
