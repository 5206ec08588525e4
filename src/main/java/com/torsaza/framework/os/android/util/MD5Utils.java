/*
 * Hashes bytes with MD5 and renders the digest as fixed-width lower-case hex.
 */
package com.torsaza.framework.os.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex text.
 */
public final class MD5Utils {

    private MD5Utils() {
    }

    /** The MD5 of data as 32 lower-case hex digits. */
    public static String getMD5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte gives two digits, high nibble first; masking after the shift drops
                // sign bits, so byte 0xA3 (-93) gives "a" then "3", and 0x05 keeps its leading
                // "0".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
