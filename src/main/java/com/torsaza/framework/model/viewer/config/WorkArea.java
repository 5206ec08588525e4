/*
 * Holds the rectangle the reader draws in and four page gaps. setDefault scales a 10-pixel base
 * gap by screen density, and init copies every field from another instance.
 */
package com.torsaza.framework.model.viewer.config;

import com.torsaza.framework.model.viewer.Rect;

/**
 * The view area the reader draws in and the page margins inside it (H: left 0, right 1;
 * V: top 0, bottom 1).
 */
public final class WorkArea {
    public Rect area = new Rect();
    public int pageHGap0;
    public int pageHGap1;
    public int pageVGap0;
    public int pageVGap1;

    public WorkArea() {
        setDefault(1.0f);
    }

    public void setDefault(float density) {
        // Adding 0.5 before truncating rounds to the nearest pixel: density 1.5 gives (int) 15.5 =
        // 15.
        int gap = (int) (10 * density + 0.5f);
        pageHGap0 = gap;
        pageHGap1 = gap;
        pageVGap0 = gap;
        pageVGap1 = gap;
    }

    public void init(WorkArea src) {
        area.init(src.area);
        pageHGap0 = src.pageHGap0;
        pageHGap1 = src.pageHGap1;
        pageVGap0 = src.pageVGap0;
        pageVGap1 = src.pageVGap1;
    }
}
