/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.fbreader.bookmodel;

/** A book file that cannot be read. */
public class BookReadingException extends Exception {
    private static final long serialVersionUID = 1L;

    public BookReadingException(String message) {
        super(message);
    }
}
