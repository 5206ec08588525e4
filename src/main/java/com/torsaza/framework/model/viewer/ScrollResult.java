/*
 * Counters for one scroll step; clear sets both to 0 so that one instance can be reused for each
 * step.
 */
package com.torsaza.framework.model.viewer;

/**
 * Outcome of one scroll step of a page: how many lines left it at one edge and how many must be
 * read in at the other.
 */
public class ScrollResult {
    public int addLinesCount;
    public int removeLinesCount;

    public void clear() {
        addLinesCount = 0;
        removeLinesCount = 0;
    }
}
