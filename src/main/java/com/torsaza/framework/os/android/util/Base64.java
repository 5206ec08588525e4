package com.torsaza.framework.os.android.util;

import java.nio.charset.StandardCharsets;

/**
 * Plain Base64 data codec (RFC 4648 alphabet, with padding) for stored credentials, the WiFi
 * transfer protocol and cache file names.
 */
public final class Base64 {

    private Base64() {
    }

    /** Encodes data as Base64 text bytes (ASCII). */
    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    /**
     * Decodes Base64 text. Line breaks and other characters outside the alphabet are skipped, as
     * they appear in wrapped text.
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text.getBytes(StandardCharsets.US_ASCII));
    }
}
