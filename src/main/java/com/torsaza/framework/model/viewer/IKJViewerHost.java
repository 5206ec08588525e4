/*
 * The viewer calls into this for repaints, animated transitions, the title and commands it passes
 * on. refresh takes whether to paint at once and the area to repaint.
 */
package com.torsaza.framework.model.viewer;

/**
 * The view that shows a viewer's document and receives its refresh and command requests.
 */
public interface IKJViewerHost {
    /** Plays the transition for actionId; false when the host does not animate it. */
    boolean aniRefresh(int actionId, Object extraParam);

    void refresh(boolean updateNow, Rect updateArea);

    String getTitle();

    boolean onViewerCmd(int cmdId);

    void onActived(KJViewer viewer, boolean isActived);

    void resetKJViewerEnv();

    void stopFlipAnimation();
}
