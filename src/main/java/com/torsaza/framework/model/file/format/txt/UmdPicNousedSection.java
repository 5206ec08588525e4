/*
 * Reads the marker, a 2-byte id, the flag and the length from the current position, each masked to
 * unsigned. isValid then accepts only a '#' marker, an id whose low byte is 0x0A and a length of
 * exactly 9. Only the low byte of the id is compared, so its high byte may be anything.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/**
 * Head of the content id section (id 0x0A) that may follow a stored block: '#', the id, flag and
 * length; its 4-byte body is read by UmdPicNousedBody1.
 */
public class UmdPicNousedSection {
    private int marker;
    private int id;
    private int length;

    public boolean read(IRandomAccessFile fs) {
        Byte m = fs.readByte();
        Short sid = fs.readShort();
        Byte flag = fs.readByte();
        Byte len = fs.readByte();
        if (m == null || sid == null || flag == null || len == null) {
            return false;
        }
        marker = m & 0xFF;
        id = sid & 0xFFFF;
        length = len & 0xFF;
        return true;
    }

    public boolean isValid() {
        return marker == '#' && (id & 0xFF) == 0x0A && length == 9;
    }
}
