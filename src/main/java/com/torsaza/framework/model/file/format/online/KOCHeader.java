/*
 * Holds a chapter cache file's header and answers lookups over its chapters array. isRange and
 * maxIndex first check that the header belongs to the requested book; isContainSameChapter looks
 * only at the indexes. A null chapters array, or a null bid for the book checks, makes every query
 * report nothing found.
 */
package com.torsaza.framework.model.file.format.online;

/**
 * Header of a KOC chapter cache file (see KOCResourceSerializer): the book id, the indexes of the
 * chapters stored in the file, the user who stored them and when (milliseconds).
 */
public class KOCHeader {
    public String bid;
    public int[] chapters;
    public String user;
    public long time;

    /** True when the file belongs to book bid and holds the chapter at index. */
    public boolean isRange(String bid, int index) {
        // this.bid.equals(bid) is false for a null argument, so a null book id never matches.
        if (chapters == null || this.bid == null || !this.bid.equals(bid)) {
            return false;
        }
        for (int c : chapters) {
            if (c == index) {
                return true;
            }
        }
        return false;
    }

    /** Highest chapter index stored for book bid, -1 when none (or another book). */
    public int maxIndex(String bid) {
        int max = -1;
        if (chapters != null && this.bid != null && this.bid.equals(bid)) {
            for (int c : chapters) {
                if (c > max) {
                    max = c;
                }
            }
        }
        return max;
    }

    /** True when the file holds some chapter with an index from begin to end. */
    public boolean isContainSameChapter(int begin, int end) {
        if (chapters == null) {
            return false;
        }
        // The bounds may come in either order: (7, 3) tests 3 through 7 inclusive.
        int lo = Math.min(begin, end);
        int hi = Math.max(begin, end);
        for (int c : chapters) {
            if (c >= lo && c <= hi) {
                return true;
            }
        }
        return false;
    }
}
