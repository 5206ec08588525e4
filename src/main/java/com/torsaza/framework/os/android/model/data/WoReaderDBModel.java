/*
 * A row object for the WOBOOK table with public fields that code reads and writes directly. The
 * full constructor fills every column at once, while the empty one leaves the strings null and the
 * numbers 0.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * A Wo reader book as the WOBOOK table keeps it: its id (cntindex), the ids of its first chapter
 * and the first charged chapter.
 */
public class WoReaderDBModel {

    public String cntindex;
    public String chapterallindex;
    public String volumeallindex;
    /**
     * Held as a long, unlike the int in CharpterInfoModel, so a chapter number widens when it is
     * stored here.
     */
    public long chapterseno;
    public long begincharpter;

    public WoReaderDBModel() {
    }

    public WoReaderDBModel(String cntindex, String chapterallindex, String volumeallindex,
            long chapterseno, long begincharpter) {
        this.cntindex = cntindex;
        this.chapterallindex = chapterallindex;
        this.volumeallindex = volumeallindex;
        this.chapterseno = chapterseno;
        this.begincharpter = begincharpter;
    }

    public long getBegincharpter() {
        return begincharpter;
    }
}
