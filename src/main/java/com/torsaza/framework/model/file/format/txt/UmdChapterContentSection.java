/*
 * Reads the chapter title section through the base reader; getCount returns the byte count of all
 * title data, not a number of chapters.
 */
package com.torsaza.framework.model.file.format.txt;

/**
 * UMD chapter titles (id 0x84): the extra data holds, per chapter, one length byte and the
 * UTF-16LE title.
 */
public class UmdChapterContentSection extends UmdAdditionalSection {
    /** Bytes of title data that follow. */
    public int getCount() {
        return dataLength();
    }
}
