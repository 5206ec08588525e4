/*
 * Plain holder passed with a context menu request; the no-argument constructor leaves target null
 * and the point at 0, 0.
 */
package com.torsaza.framework.model.viewer;

/**
 * What a context menu is for: the object under the finger (an Annotation, a HyperLink, ...) and
 * the y position where the menu is shown.
 */
public class KJViewerContextInfo {
    public Object target;
    public int x;
    public int y;

    public KJViewerContextInfo() {
    }

    public KJViewerContextInfo(Object target, int x, int y) {
        this.target = target;
        this.x = x;
        this.y = y;
    }
}
