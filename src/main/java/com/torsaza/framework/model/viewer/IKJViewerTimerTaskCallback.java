/*
 * onTimer takes no arguments, so the callback keeps any state itself.
 */
package com.torsaza.framework.model.viewer;

/**
 * Work run by a viewer timer task (see KJViewer.createTimerTask) on each tick.
 */
public interface IKJViewerTimerTaskCallback {
    void onTimer();
}
