/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.fbreader.book;

import org.geometerplus.fbreader.bookmodel.BookReadingException;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

/** A book file to be opened. */
public class Book {
    public final ZLFile File;

    public Book(ZLFile file) throws BookReadingException {
        if (file == null || !file.exists()) {
            throw new BookReadingException("book file not found: " + (file != null ? file.getPath() : null));
        }
        File = file;
    }
}
