/*
 * Mutable two-field point; the no-argument constructor leaves it at 0, 0, and set changes both
 * fields in place.
 */
package com.torsaza.framework.model.viewer;

/**
 * The viewer's own integer point, independent of android.graphics.
 */
public class Point {
    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
