/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.fbreader.bookmodel;

import org.geometerplus.fbreader.book.Book;

/** An opened book: the book and its table of contents. */
public class BookModel {
    public final Book Book;
    public final TOCTree TOCTree = new TOCTree();

    public BookModel(Book book) {
        Book = book;
    }
}
