/*
 * Reads one item that follows the chapter titles and sorts it by its first byte. For '$' it reads
 * the check number and block length. For '#' it reads the id, flag and section length, and for the
 * block index section also the next 4 bytes into length. Callers check isValid, then use isEnd,
 * kebIsNoused and getCount or getSkipNousedBytes to decide whether to unpack a block, skip a
 * section or stop.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/**
 * What follows the chapter titles of a UMD text: either a stored text block ('$', check number,
 * block length, then zlib data unpacking to at most 32 KB of UTF-16LE text), a section the reader
 * skips ('#' with id 0xF1 licence key or 0x0A content id), or the block index section ('#' id
 * 0x81) that ends the text blocks; for that one, length holds its check number.
 */
public class UmdZipSegSection {
    public int marker;
    public int id;
    public int flag;
    public int sectionLength;
    public int checkNum;
    /** Block length for '$'; the check number of the block index for the end section. */
    public int length;

    public boolean read(IRandomAccessFile fs) {
        Byte m = fs.readByte();
        if (m == null) {
            return false;
        }
        marker = m & 0xFF;
        if (marker == '$') {
            Integer check = fs.readInt();
            Integer len = fs.readInt();
            if (check == null || len == null) {
                return false;
            }
            checkNum = check.intValue();
            length = len.intValue();
            return true;
        }
        if (marker == '#') {
            Short sid = fs.readShort();
            Byte f = fs.readByte();
            Byte len = fs.readByte();
            if (sid == null || f == null || len == null) {
                return false;
            }
            id = sid & 0xFFFF;
            flag = f & 0xFF;
            sectionLength = len & 0xFF;
            // Only the end section reads 4 more bytes. For skipped sections the stream stays just
            // past their 5 header bytes, which is where getSkipNousedBytes counts from.
            if (isEnd()) {
                Integer check = fs.readInt();
                if (check == null) {
                    return false;
                }
                length = check.intValue();
            }
            return true;
        }
        // Any other marker still returns true with only marker set; isValid then returns false, so
        // a true result alone does not mean a usable item.
        return true;
    }

    public boolean isValid() {
        if (marker == '$') {
            return length >= 9;
        }
        return marker == '#' && (isEnd() || kebIsNoused());
    }

    /** A section between text blocks that is skipped. */
    public boolean kebIsNoused() {
        int low = id & 0xFF;
        return marker == '#' && (low == 0xF1 || low == 0x0A);
    }

    /** Bytes of a skipped section after its 5 header bytes. */
    public int getSkipNousedBytes() {
        // A length of 9 skips 4 bytes; lengths under 5 give 0 instead of a negative count.
        return Math.max(0, sectionLength - 5);
    }

    /** The block index section that follows the last text block. */
    public boolean isEnd() {
        return marker == '#' && (id & 0xFF) == 0x81;
    }

    /** Bytes of compressed data of a text block. */
    public int getCount() {
        // Meant for '$' blocks: a length of 1033 gives 1024 bytes of compressed data.
        return length - 9;
    }
}
