/*
 * Reads the head of a KEB book from the start of the file: a 4-byte mark, then a section start
 * through KebSection, then flag, length, book type and a 2-byte seed. Any bytes the section length
 * counts beyond those 8 are kept in drm. Call read first; isValidUmdFormat, isTextDoc and isPicDoc
 * only use what it stored. valid becomes true only when every read succeeds and the section length
 * is at least 8.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/**
 * Head of a KEB book: the UMD file mark, then the book section ('#', type, flag, length, book
 * type (1 text, 2 pictures), 2 bytes of seed) whose remaining bytes are the DRM licence data
 * checked by DRMService before anything else is read.
 */
public class KebHeader {
    public static final int UMD_MAGIC = 0xDE9A9B89;

    public int magic;
    public int docType;
    /** Licence data of the book (empty when it carries none). */
    public byte[] drm = new byte[0];
    private boolean valid;

    public boolean read(IRandomAccessFile fs) {
        valid = false;
        // Seeks to 0 so the header is parsed from the file start, wherever an earlier reader left
        // the position.
        fs.seek(0);
        Integer m = fs.readInt();
        if (m == null) {
            return false;
        }
        magic = m.intValue();
        KebSection s = new KebSection();
        if (!s.read(fs) || s.firstChar != '#') {
            return false;
        }
        Byte flag = fs.readByte();
        Byte len = fs.readByte();
        Byte type = fs.readByte();
        Short seed = fs.readShort();
        if (flag == null || len == null || type == null || seed == null) {
            return false;
        }
        // Masked to unsigned: a length byte of 0x28 gives 40, not a negative value, which leaves
        // 40 - 8 = 32 bytes for drm.
        int sectionLen = len & 0xFF;
        docType = type & 0xFF;
        int drmLen = sectionLen - 8;
        if (drmLen > 0) {
            drm = new byte[drmLen];
            // A short read returns false and leaves valid false, so isValidUmdFormat then fails.
            if (fs.read(drm) != drmLen) {
                return false;
            }
        }
        valid = sectionLen >= 8;
        return valid;
    }

    public boolean isValidUmdFormat() {
        return valid && magic == UMD_MAGIC;
    }

    public boolean isTextDoc() {
        return docType == UmdFileInfo.TYPE_TEXT;
    }

    public boolean isPicDoc() {
        return docType == UmdFileInfo.TYPE_PIC;
    }
}
