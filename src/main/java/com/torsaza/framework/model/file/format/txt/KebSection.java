/*
 * Reads a section's first byte and 2-byte type from the current position and masks both to
 * unsigned. If either read returns null, it returns false and leaves the fields as they were.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/** Start of a KEB section: its first character ('#' for a section) and its 2-byte type. */
public class KebSection {
    public char firstChar;
    public int type;

    public boolean read(IRandomAccessFile fs) {
        Byte c = fs.readByte();
        Short t = fs.readShort();
        if (c == null || t == null) {
            return false;
        }
        firstChar = (char) (c & 0xFF);
        type = t & 0xFFFF;
        return true;
    }
}
