/*
 * Reads flag, length and a 4-byte value from the current position and keeps only the value in
 * contentLen. The flag and length are read just to move past them, and a null from any read gives
 * false.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/** UMD text length field after '#' and its id: flag, section length, then the length (4 bytes). */
public class UmdContentSizeSection {
    public int contentLen;

    public boolean read(IRandomAccessFile fs) {
        Byte flag = fs.readByte();
        Byte len = fs.readByte();
        Integer v = fs.readInt();
        if (flag == null || len == null || v == null) {
            return false;
        }
        contentLen = v.intValue();
        return true;
    }
}
