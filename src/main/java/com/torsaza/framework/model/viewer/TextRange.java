/*
 * A value type of two public positions compared as half-open. A range with begin equal to end
 * contains no position and intersects nothing.
 */
package com.torsaza.framework.model.viewer;

import java.io.Serializable;

/**
 * A range of text positions (byte offsets): begin is inclusive, end exclusive.
 */
public class TextRange implements Serializable {
    private static final long serialVersionUID = 1L;

    public long begin;
    public long end;

    public TextRange() {
    }

    public TextRange(long begin, long end) {
        this.begin = begin;
        this.end = end;
    }

    public TextRange(TextRange r) {
        this(r.begin, r.end);
    }

    /** True when begin lies before end. */
    public boolean isValid() {
        return begin < end;
    }

    /** Swaps begin and end when they are in the wrong order. */
    public void normalize() {
        if (begin > end) {
            long t = begin;
            begin = end;
            end = t;
        }
    }

    /** True when pos lies inside the range. */
    public boolean in(long pos) {
        return pos >= begin && pos < end;
    }

    /** True when the two ranges share a position. */
    public boolean intersect(TextRange r) {
        // Touching ranges do not intersect: [10, 20) and [20, 30) share no position, since 20 < 20
        // fails.
        return r != null && r.begin < end && begin < r.end;
    }
}
