/*
 * An ArrayList of books that also records which page it is. The page number is set at construction
 * but is public, so it can be reassigned.
 */
package com.torsaza.framework.os.android.model.nbs;

import java.util.ArrayList;

/**
 * One page of a book list (search results, recommendations).
 */
public class NBSBookInfoSet extends ArrayList<NBSBookInfo> {
    private static final long serialVersionUID = 1L;

    /** 1-based number of the page. */
    public int pageIndex;

    public NBSBookInfoSet(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
