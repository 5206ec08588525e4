/*
 * Serves an EPUB book's entries as raw bytes. createInnerFile returns whatever readEntry gives for
 * an inner path, and getDefaultOpenFile names inner file 0. getFaceBook opens a throwaway instance
 * only long enough to read its cover entry.
 */
package com.torsaza.framework.model.file.format.html;

import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.format.txt.EpubFileInfo;

/**
 * An EPUB book shown as HTML pages (document type 2, format "EPUB"): the pages in spine order,
 * the table of contents and the bytes of any file inside the book, to be served to the web view;
 * opening an inner file gives its bytes.
 */
public class KJHtmlFileEPub extends EpubFileInfo {

    @Override
    protected Object createInnerFile(InnerFileInfo info) {
        // The byte array from readEntry is itself the inner file object; nothing is parsed here.
        return readEntry(info.innerFilePath);
    }

    /** The first page in reading order, null when the book is not open. */
    public String getDefaultOpenFile() {
        InnerFileInfo first = getInnerFile(0);
        return first != null ? first.innerFilePath : null;
    }

    /** The cover picture of an EPUB file, null when it has none or cannot be read. */
    public static byte[] getFaceBook(String filePath) {
        KJHtmlFileEPub epub = new KJHtmlFileEPub();
        try {
            if (!epub.open(filePath)) {
                return null;
            }
            String cover = epub.getCoverPath();
            return cover != null ? epub.readEntry(cover) : null;
        } finally {
            // This runs in finally, so the instance is closed even when open fails or reading the
            // cover throws.
            epub.close();
        }
    }
}
