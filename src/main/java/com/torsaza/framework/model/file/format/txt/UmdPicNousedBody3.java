/*
 * Skips a section by reading its flag and length, then seeking length minus 5 bytes ahead: a
 * length of 21 moves 16 bytes. A length under 5 or a failed seek gives false.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/** UMD licence key section (id 0xF1), not needed to read the book: flag, length and the key bytes. */
public class UmdPicNousedBody3 {
    public boolean read(IRandomAccessFile fs) {
        Byte flag = fs.readByte();
        Byte len = fs.readByte();
        if (flag == null || len == null) {
            return false;
        }
        int skip = (len & 0xFF) - 5;
        return skip >= 0 && fs.seek(fs.getCurPos() + skip);
    }
}
