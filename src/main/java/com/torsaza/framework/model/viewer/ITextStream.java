/*
 * Lets a caller read a text file's characters forward or backward from a byte-offset bookmark.
 * setBookmark moves the position, and the stream has to be open for reading.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.format.txt.IKJTextFile;

/**
 * A character stream over a text file's encoded text. Bookmarks are byte offsets into that text;
 * next and prev step one character forward or backward from the current bookmark.
 */
public interface ITextStream {
    boolean isOpen();

    boolean close();

    IKJTextFile getTextFile();

    /** Reads the character at the current position into wc[0] and moves past it. */
    boolean next(char[] wc);

    /** Moves back over the character before the current position and reads it into wc[0]. */
    boolean prev(char[] wc);

    long getBookmark();

    boolean setBookmark(long pos);

    boolean isValidBookmark(long pos);

    /** Forgets the buffered bytes (after the text file switched to another inner file). */
    void clearBuf();

    boolean isEof();

    boolean isBof();
}
