/*
 * Reads the block index section through the base reader. Unlike the base read, it also returns
 * false when the block marker is not '$' or the block length is under 9, so after a true result
 * getLength is never negative.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/**
 * UMD block index (id 0x81), not needed to read the book: its extra data (one check number per
 * stored block) is skipped by the caller.
 */
public class UmdPicNousedBody2 extends UmdAdditionalSection {
    @Override
    public boolean read(IRandomAccessFile fs) {
        return super.read(fs) && isValid();
    }

    /** Bytes of the index that follow. */
    public int getLength() {
        return dataLength();
    }
}
