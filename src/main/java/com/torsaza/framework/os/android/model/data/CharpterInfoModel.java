/*
 * Gson fills each field from the reply key of the same name, spelling included.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * One chapter in a Wo reader chapter list (Gson).
 */
public class CharpterInfoModel {

    private String chaptertitle;
    private String chapterid;
    /** Chapter number within the book, 1-based. */
    private int chapterseno;
    /**
     * Together with volumeallindex and chapterseno, this is one of the values WoReaderDBModel
     * keeps for a book's first chapter.
     */
    private String chapterallindex;
    private String volumeallindex;

    public String getChaptertitle() {
        return chaptertitle;
    }

    public String getChapterid() {
        return chapterid;
    }

    public int getChapterseno() {
        return chapterseno;
    }

    public String getChapterallindex() {
        return chapterallindex;
    }

    public String getVolumeallindex() {
        return volumeallindex;
    }
}
