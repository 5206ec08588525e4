/*
 * The annotations of one book, as a plain list with a lookup by text position.
 */
package com.torsaza.framework.model.viewer;

import java.util.ArrayList;

/**
 * The annotations of one book.
 */
public class Annotations extends ArrayList<Annotation> {
    private static final long serialVersionUID = 1L;

    /** The annotation that covers text position pos, the latest one when several do; or null. */
    public Annotation intersect(long pos) {
        // Scanning from the end makes the most recently added annotation win where several
        // overlap; null entries are passed over.
        for (int i = size() - 1; i >= 0; i--) {
            Annotation anno = get(i);
            if (anno != null && anno.range.in(pos)) {
                return anno;
            }
        }
        return null;
    }
}
