/*
 * Reads the cover section through the base reader, with extraHeadBytes returning 1 so the
 * picture-type byte is skipped before the check number; getLength gives the picture's byte count.
 */
package com.torsaza.framework.model.file.format.txt;

/** UMD cover (id 0x82): one byte of picture type before the check number; the data is the picture. */
public class UmdCoverSection extends UmdAdditionalSection {
    @Override
    protected int extraHeadBytes() {
        return 1;
    }

    /** Bytes of the cover picture that follow. */
    public int getLength() {
        return dataLength();
    }
}
