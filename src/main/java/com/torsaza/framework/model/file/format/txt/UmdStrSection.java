/*
 * Reads the flag and length of a text field, starting after the '#' and id that the caller has
 * consumed. getStrLen subtracts the 5 header bytes: a length of 25 gives 20 bytes, which is 10
 * UTF-16LE characters. A length under 5 gives a negative count, and nothing here checks for it.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/**
 * Head of a UMD text field (title, author, ...) after '#' and its id: flag and the section
 * length (5 header bytes plus the UTF-16LE string).
 */
public class UmdStrSection {
    private int flag;
    private int length;

    public boolean read(IRandomAccessFile fs) {
        Byte f = fs.readByte();
        Byte len = fs.readByte();
        if (f == null || len == null) {
            return false;
        }
        flag = f & 0xFF;
        length = len & 0xFF;
        return true;
    }

    /** Bytes of the string that follows. */
    public int getStrLen() {
        return length - 5;
    }
}
