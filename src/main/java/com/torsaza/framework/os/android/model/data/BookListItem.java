/*
 * A chapter entry with no setters, so its values are fixed once it is built; either constructor
 * may be used.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * One chapter of a He reader book list: name, chapter id and fee type (0 free).
 */
public class BookListItem {

    private String chapterName;
    private String cid;
    private int feeType;

    /**
     * Leaves both strings null and feeType 0, so an entry built this way counts as free.
     */
    public BookListItem() {
    }

    public BookListItem(String chapterName, String cid, int feeType) {
        this.chapterName = chapterName;
        this.cid = cid;
        this.feeType = feeType;
    }

    public String getChapterName() {
        return chapterName;
    }

    public String getCid() {
        return cid;
    }

    public int getFeeType() {
        return feeType;
    }
}
