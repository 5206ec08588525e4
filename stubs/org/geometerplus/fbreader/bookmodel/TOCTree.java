/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.fbreader.bookmodel;

import java.util.ArrayList;
import java.util.List;

/** A table of contents node: its text, where it points, and its child nodes. */
public class TOCTree {
    /** Where a TOC entry points: a paragraph of the book text. */
    public static class Reference {
        public final int ParagraphIndex;

        public Reference(int paragraphIndex) {
            ParagraphIndex = paragraphIndex;
        }
    }

    private final String text;
    private final Reference reference;
    private final List<TOCTree> children = new ArrayList<TOCTree>();

    /** The root of a table of contents (no text, points nowhere). */
    public TOCTree() {
        this.text = null;
        this.reference = null;
    }

    public String getText() {
        return text;
    }

    public Reference getReference() {
        return reference;
    }

    public List<TOCTree> subtrees() {
        return children;
    }
}
