/*
 * Base reader for sections that are followed by an extra data block. read starts at the flag byte
 * and consumes the flag, the length, extraHeadBytes() bytes of the subclass's own fields, and the
 * check number. It then reads the block's marker, check number and length, which leaves the stream
 * at the first byte of the data. Subclasses size that data with dataLength, which only makes sense
 * once isValid holds.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/**
 * A UMD section that carries extra data: after '#' and its id come flag, section length, the
 * section's own bytes and a check number; then the extra data block '$', the same check number
 * and the block length (9 header bytes plus the data).
 */
abstract class UmdAdditionalSection {
    protected int flag;
    protected int sectionLength;
    protected int checkNum;
    protected int marker;
    protected int blockCheckNum;
    protected int blockLength;

    /** Bytes of the section between its length byte and its check number. */
    protected int extraHeadBytes() {
        return 0;
    }

    public boolean read(IRandomAccessFile fs) {
        Byte f = fs.readByte();
        Byte len = fs.readByte();
        if (f == null || len == null) {
            return false;
        }
        flag = f & 0xFF;
        sectionLength = len & 0xFF;
        // The subclass's head bytes are read and discarded, one at a time; a null from any of them
        // ends the read with false.
        for (int i = extraHeadBytes(); i > 0; i--) {
            if (fs.readByte() == null) {
                return false;
            }
        }
        Integer check = fs.readInt();
        Byte m = fs.readByte();
        Integer check2 = fs.readInt();
        Integer blen = fs.readInt();
        if (check == null || m == null || check2 == null || blen == null) {
            return false;
        }
        checkNum = check.intValue();
        marker = m & 0xFF;
        blockCheckNum = check2.intValue();
        blockLength = blen.intValue();
        return true;
    }

    public boolean isValid() {
        return marker == '$' && blockLength >= 9;
    }

    /** Bytes of the extra data. */
    protected int dataLength() {
        // The block length counts its 9 header bytes: 25 gives 16 data bytes. A length under 9
        // gives a negative value here, which is why isValid checks for it.
        return blockLength - 9;
    }
}
