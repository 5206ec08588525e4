/*
 * Gson fills the fields from a book-information reply, and the getters only return them.
 * chapterLst stays null when the reply lacks it, and the two ints default to 0.
 */
package com.torsaza.framework.os.android.model.data;

import java.util.List;

/**
 * Reply of the Wo reader's book information request (Gson): the book id ("cntindex"), its
 * chapter count, the first charged chapter ("beginchapter") and the first chapter groups.
 */
public class BookDetailModel {

    private String cntindex;
    private int chapternum;
    private int beginchapter;
    private List<ChapterLstModel> chapterLst;

    public String getCntindex() {
        return cntindex;
    }

    public int getChapternum() {
        return chapternum;
    }

    public int getBeginchapter() {
        return beginchapter;
    }

    public List<ChapterLstModel> getChapterLst() {
        return chapterLst;
    }
}
