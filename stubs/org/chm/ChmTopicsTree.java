/*
 * Stand-in for the org.chm CHM library's topic tree: a node of a CHM table of contents (title,
 * page path, children). The reader's own ChmFileInfo builds it from the book's .hhc sitemap;
 * the CHM content itself is read with Apache Tika's CHM extractor.
 */
package org.chm;

import java.util.ArrayList;
import java.util.List;

/** One topic of a CHM table of contents; the root has no title and no path. */
public class ChmTopicsTree {
    public String title;
    public String path;
    public ChmTopicsTree parent;
    public final List<ChmTopicsTree> children = new ArrayList<ChmTopicsTree>();

    public ChmTopicsTree() {
    }

    public ChmTopicsTree(String title, String path) {
        this.title = title;
        this.path = path;
    }

    /** Adds a child topic and returns it. */
    public ChmTopicsTree add(ChmTopicsTree child) {
        child.parent = this;
        children.add(child);
        return child;
    }
}
