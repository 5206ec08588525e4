/*
 * Gives index access to the top-level children of a TOC tree, reading root.subtrees() afresh on
 * each call. A null root acts as an empty list.
 */
package com.torsaza.framework.model.file;

import org.geometerplus.fbreader.bookmodel.TOCTree;

import java.util.List;

/** The top-level entries of an EPUB table of contents (the EPUB engine's TOC tree) as a list. */
public class ZLTreeFileInfo {
    private final TOCTree root;

    public ZLTreeFileInfo(TOCTree root) {
        this.root = root;
    }

    public int getCount() {
        List<TOCTree> items = root != null ? root.subtrees() : null;
        return items != null ? items.size() : 0;
    }

    /** The entry at index (a TOCTree), null outside the list. */
    public Object getItem(int index) {
        List<TOCTree> items = root != null ? root.subtrees() : null;
        // An index of -1 or of getCount() gives null rather than throwing.
        return items != null && index >= 0 && index < items.size() ? items.get(index) : null;
    }
}
