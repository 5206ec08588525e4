/*
 * Serializable note on a text range. The TextRange constructor builds a new range from the one
 * given, or an empty one for null, and normalizes it; the no-arg constructor does not normalize.
 */
package com.torsaza.framework.model.viewer;

import java.io.Serializable;

/**
 * A note on a text range: the text it marks (desc) and its background colour (0 = the theme's
 * annotation colour).
 */
public class Annotation implements Serializable {
    private static final long serialVersionUID = 1L;

    public TextRange range;
    public String desc;
    public int color;

    public Annotation() {
        range = new TextRange();
    }

    public Annotation(TextRange r) {
        range = r != null ? new TextRange(r) : new TextRange();
        range.normalize();
    }
}
