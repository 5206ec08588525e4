/*
 * Reads a '$' marker, a check number that is discarded, and a block length. isValid requires the
 * marker and a length of at least 9, because the length counts the 9 header bytes. getLength
 * subtracts those bytes: 1033 gives 1024 picture bytes. Check isValid first, since a smaller
 * length gives a negative count.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/** Head of one stored picture: '$', a check number and the block length (9 bytes plus the picture). */
public class UmdPicSection {
    private int marker;
    private int length;

    public boolean read(IRandomAccessFile fs) {
        Byte m = fs.readByte();
        Integer check = fs.readInt();
        Integer len = fs.readInt();
        if (m == null || check == null || len == null) {
            return false;
        }
        marker = m & 0xFF;
        length = len.intValue();
        return true;
    }

    public boolean isValid() {
        return marker == '$' && length >= 9;
    }

    /** Bytes of the picture that follow. */
    public int getLength() {
        return length - 9;
    }
}
