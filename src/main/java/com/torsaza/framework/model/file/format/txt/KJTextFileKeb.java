/*
 * Reads a KEB book with the UMD machinery: only the parsing step is replaced, so once KEBParser
 * has filled the UmdFileInfo, opening, block reading, chapters and text length all come from
 * KJTextFileUmd unchanged.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.RandomAccessLocalFile;

/**
 * A KEB book: a UMD-like book whose text may be read only after its DRM licence check passes
 * (KEBParser asks DRMService); the text is then read like UMD text.
 */
public class KJTextFileKeb extends KJTextFileUmd {
    @Override
    protected boolean parse(IRandomAccessFile fs, UmdFileInfo fileInfo) {
        // OPENMODE_TEXT asks the parser for a text book; a false result makes the inherited open
        // close the file and fail.
        return new KEBParser().open(fs, fileInfo, KEBParser.OPENMODE_TEXT);
    }

    @Override
    public CharSequence getFormatName() {
        return "KEB";
    }

    /** The cover of a KEB book, null when it has none or may not be opened. */
    public static byte[] getFaceBook(String filePath) {
        RandomAccessLocalFile f = new RandomAccessLocalFile();
        if (filePath == null || !f.open(filePath)) {
            return null;
        }
        try {
            UmdFileInfo fi = new UmdFileInfo();
            // OPENMODE_NOCARE is used because only the cover is wanted here; a refusal from the
            // parser yields null even if a cover was already read.
            if (!new KEBParser().open(f, fi, KEBParser.OPENMODE_NOCARE)) {
                return null;
            }
            return fi.cover;
        } finally {
            f.close();
        }
    }
}
