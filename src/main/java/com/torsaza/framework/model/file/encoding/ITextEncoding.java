package com.torsaza.framework.model.file.encoding;

/**
 * Decoder of one text encoding, used by the text stream to walk a book's bytes character by
 * character in both directions. Text positions are byte offsets, so a character is decoded from
 * a byte range and the number of bytes it takes is returned. Made by TextEncoding.
 */
public interface ITextEncoding {
    /** One of TextEncoding.TYPE_*; TYPE_ANSI (10) is the locale's legacy charset. */
    int getType();

    /** Java name of the charset, e.g. "GBK", "UTF-8", "UTF-16LE". */
    String getCharsetName();

    /** True when every character takes getMaxByteCount() bytes (UTF-16, single-byte charsets). */
    boolean isFixedBytes();

    /** Most bytes one character can take. */
    int getMaxByteCount();

    /**
     * Decodes the character that starts at buf[off] (bytes up to end, exclusive) into out[0] and
     * returns the number of bytes it takes. Bytes that form no character give '?' or U+FFFD and
     * count 1. Returns 0 only when fewer than getMaxByteCount() bytes are given and they hold just
     * the start of a character.
     */
    int decode(byte[] buf, int off, int end, char[] out);

    /**
     * Decodes the character that ends just before buf[end] into out[0] and returns its byte
     * count; bytes before begin are not looked at, and begin is taken as a character boundary.
     * Returns 0 when end <= begin.
     */
    int decodePrev(byte[] buf, int begin, int end, char[] out);
}
