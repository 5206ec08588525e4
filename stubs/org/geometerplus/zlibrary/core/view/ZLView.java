/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.zlibrary.core.view;

/** A view of the engine; holds the page turning animations. */
public abstract class ZLView {
    public enum Animation {
        none, curl, slide, shift
    }
}
