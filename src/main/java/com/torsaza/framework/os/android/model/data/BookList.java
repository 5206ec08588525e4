/*
 * A plain holder built either empty or with both values. totalSize counts the whole book while
 * chapterList holds only this page, so totalSize can exceed the list's size.
 */
package com.torsaza.framework.os.android.model.data;

import java.util.List;

/**
 * One page of a He reader book's chapter list, with the book's total chapter count.
 */
public class BookList {

    private int totalSize;
    private List<BookListItem> chapterList;

    public BookList() {
    }

    public BookList(int totalSize, List<BookListItem> chapterList) {
        this.totalSize = totalSize;
        this.chapterList = chapterList;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public List<BookListItem> getChapterList() {
        return chapterList;
    }
}
