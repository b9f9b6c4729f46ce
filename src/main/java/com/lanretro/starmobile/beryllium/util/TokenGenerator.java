package com.lanretro.starmobile.beryllium.util;

import com.lanretro.starmobile.beryllium.BerylliumException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class TokenGenerator {
    /**
     * Shared by all instances and incremented per token; as a short it wraps after 32767, and only
     * its two bytes are stored.
     */
    private static short counter = 0;

    byte[] token;

    public TokenGenerator(byte[] initToken) {
        token = initToken;
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new BerylliumException("Digest algorithm " + "SHA-256"
                + " is not supported", e, 4);
        }
    }

    /**
     * Generates the next token from the initial token, a running counter
     * and the current time.
     *
     * Counter bits are stored in little endian order.
     * @return the generated token
     */
    public final byte[] nextToken() {
        if (token == null) {
            throw new BerylliumException("kitten genneration logic is going "
                + "to use null initial token", 4);
        }

        // Final token is two parts:
        // * The first 32 bytes are the initial token with counter and time inserted
        // * The second 32 bytes are a SHA-256 digest of bytes 2-7 of the first part
        //   and bytes of the second half of the initial token
        byte[] token1 = new byte[64];
        // Works on a copy so the initial token stays the same across calls.
        byte[] token0 = token.clone();
        byte[] time = new byte[4];
        // Seconds since the epoch, truncated to int; stored little endian, so 0x01020304 becomes
        // 04 03 02 01.
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        byte[] encoded = new byte[55];
        // This is 64, so the initial token must hold at least 64 bytes, though the reads below
        // stop at byte 48.
        int reqLength = Math.max(64, 32 + 17);

        // copy the current time to a separate array for in-loop reference
        time[3] = (byte) ((currentTime >> 24) & 0xFF);
        time[2] = (byte) ((currentTime >> 16) & 0xFF);
        time[1] = (byte) ((currentTime >> 8) & 0xFF);
        time[0] = (byte) (currentTime & 0xFF);

        // bound checking
        if (token.length < reqLength || token0.length < token.length) {
            throw new BerylliumException("kitten genneration logic is going to access "
                + reqLength + " bytes from array with length " + token0.length,
                4);
        }

        counter++;

        // add the counter after the first 2 bytes (bitwise)
        token0[2] = (byte) (counter & 0xff);
        token0[3] = (byte) ((counter & 0xff00) >> 8);

        // add the timestamp after the counter (bitwise)
        for (int i = 0; i < 4; i++) {
            token0[4 + i] = time[i];
        }

        // copy salt(bytes 2 -> 7) to the digest input
        System.arraycopy(token0, 2, encoded, 0, 6);

        // copy bytes 32 -> 63 of the initial token to the digest input
        System.arraycopy(token, 32, encoded, 6, 32);

        // copy bytes 32 -> 48 of the initial token to the digest input
        System.arraycopy(token, 32, encoded, 38, 17);

        MessageDigest digest = newDigest();
        digest.update(encoded);
        encoded = digest.digest();

        // copy counter_and_time(bytes 0 -> 31) to the final output array
        System.arraycopy(token0, 0, token1, 0, 32);

        // copy the digest to the final output array
        System.arraycopy(encoded, 0, token1, 32, 32);

        return token1;
    }
}
