/*
 * Serializable base position holding only txtPos, which is 0 after the no-arg constructor;
 * BookmarkWithContent adds the text and chapter data.
 */
package com.torsaza.framework.model.viewer;

import java.io.Serializable;

/**
 * A reading position: txtPos is the byte offset into the document's encoded text (for EPUB the
 * packed paragraph/element/char position).
 */
public class Bookmark implements Serializable {
    private static final long serialVersionUID = 1L;

    public long txtPos;

    public Bookmark() {
    }

    public Bookmark(long pos) {
        txtPos = pos;
    }
}
