/*
 * Plain holder of one download's progress. progress and maxProgress share one unit, chapters or
 * percent, so the shelf can show progress against maxProgress, e.g. 12 of 40 chapters is 30%.
 */
package com.torsaza.framework.os.android.net.util;

/**
 * Progress of a running book download shown on the shelf: the book id ("apk" for the advert
 * app download), chapters (or percent) done and the total, and the shelf row it belongs to.
 */
public class DownStepInfo {

    public String url;
    public String bookID;
    public int progress;
    public int maxProgress;
    /** Row of the book in the shelf list, filled in by the shelf. */
    public int index;

    /**
     * The no-argument form leaves the strings null and the counts 0.
     */
    public DownStepInfo() {
    }

    public DownStepInfo(String url, String bookID, int progress, int maxProgress) {
        this.url = url;
        this.bookID = bookID;
        this.progress = progress;
        this.maxProgress = maxProgress;
    }
}
