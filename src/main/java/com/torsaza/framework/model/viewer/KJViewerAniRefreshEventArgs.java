/*
 * Event data for onAniRefresh: the viewer, stored both as sender and in a typed field, and whether
 * an animation starts or ends.
 */
package com.torsaza.framework.model.viewer;

/**
 * Raised when a page-turn animation starts (isPlay true) or ends (false).
 */
public class KJViewerAniRefreshEventArgs extends KJViewerEventArgs {
    public KJViewer viewer;
    public boolean isPlay;

    public KJViewerAniRefreshEventArgs(KJViewer viewer, boolean isPlay) {
        super(viewer);
        this.viewer = viewer;
        this.isPlay = isPlay;
    }
}
