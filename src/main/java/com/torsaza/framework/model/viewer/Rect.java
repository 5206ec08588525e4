/*
 * Plain mutable rectangle whose methods change it in place. isEmpty treats a zero or negative
 * width or height as empty; combine and init(null) rely on that, and equals and hashCode compare
 * the four edges.
 */
package com.torsaza.framework.model.viewer;

/**
 * The viewer's own integer rectangle (left, top, right, bottom), independent of android.graphics.
 * right and bottom are exclusive, so width() is right - left.
 */
public class Rect implements Cloneable {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect() {
    }

    public Rect(int l, int t, int r, int b) {
        init(l, t, r, b);
    }

    public Rect(Rect src) {
        init(src);
    }

    public void init(int l, int t, int r, int b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
    }

    public void init(Rect src) {
        if (src != null) {
            init(src.left, src.top, src.right, src.bottom);
        } else {
            setEmpty();
        }
    }

    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    public int centerX() {
        // Integer division truncates toward zero, so left 0 and right 5 give 2.
        return (left + right) / 2;
    }

    public int centerY() {
        return (top + bottom) / 2;
    }

    public boolean isEmpty() {
        return left >= right || top >= bottom;
    }

    public void setEmpty() {
        left = top = right = bottom = 0;
    }

    /** Grows this rectangle to the union of itself and r; an empty r changes nothing. */
    public void combine(Rect r) {
        if (r == null || r.isEmpty()) {
            return;
        }
        // Unioning into an empty rect copies r instead, so starting from 0, 0, 0, 0 does not pull
        // the union out to the origin.
        if (isEmpty()) {
            init(r);
            return;
        }
        if (r.left < left) left = r.left;
        if (r.top < top) top = r.top;
        if (r.right > right) right = r.right;
        if (r.bottom > bottom) bottom = r.bottom;
    }

    /** Scales every edge by f, rounding to the nearest pixel. */
    public void multiply(float f) {
        // Each edge rounds separately, so the width can change by a pixel. With left 1 and right 4
        // and f 0.5, left becomes 1 (0.5 rounds up) and right 2, giving width 1 instead of 1.5.
        left = Math.round(left * f);
        top = Math.round(top * f);
        right = Math.round(right * f);
        bottom = Math.round(bottom * f);
    }

    public void offset(int dx, int dy) {
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    /** True when (x, y) lies inside, counting the left and top edges but not the right and bottom. */
    public boolean ptInRect(int x, int y) {
        return x >= left && x < right && y >= top && y < bottom;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Rect)) {
            return false;
        }
        Rect r = (Rect) o;
        return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
    }

    public int hashCode() {
        // Uses the same four fields as equals, so equal rects hash alike.
        return ((left * 31 + top) * 31 + right) * 31 + bottom;
    }

    public Rect clone() {
        // Copies through the copy constructor rather than Object.clone, so no
        // CloneNotSupportedException can arise.
        return new Rect(this);
    }

    public String toString() {
        return "Rect(" + left + ", " + top + " - " + right + ", " + bottom + ")";
    }
}
