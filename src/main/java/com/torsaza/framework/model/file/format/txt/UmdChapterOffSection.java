/*
 * Reads the chapter offset section through the base reader; getCount divides the data bytes by 4,
 * so 40 bytes give 10 offsets and any remainder is dropped.
 */
package com.torsaza.framework.model.file.format.txt;

/** UMD chapter offsets (id 0x83): the extra data is one 4-byte text offset per chapter. */
public class UmdChapterOffSection extends UmdAdditionalSection {
    /** Number of chapter offsets that follow. */
    public int getCount() {
        return dataLength() / 4;
    }
}
