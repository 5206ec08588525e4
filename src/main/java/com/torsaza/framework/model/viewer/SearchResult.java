/*
 * Holds the outcome of one text search in three final public fields. NoFound is a single shared
 * instance with both positions set to -1, so callers test isFind before using the positions.
 */
package com.torsaza.framework.model.viewer;

/**
 * Result of a text search: whether the text was found and the positions of the match (begin
 * inclusive, end exclusive).
 */
public class SearchResult {
    /** The shared "not found" result. */
    public static final SearchResult NoFound = new SearchResult(false, -1, -1);

    public final boolean isFind;
    public final long matchBeginPos;
    public final long matchEndPos;

    public SearchResult(boolean isFind, long matchBeginPos, long matchEndPos) {
        this.isFind = isFind;
        this.matchBeginPos = matchBeginPos;
        this.matchEndPos = matchEndPos;
    }
}
