/*
 * Event data for onOpenFileFailed: the viewer goes into both sender and the typed viewer field,
 * next to the path that failed to open.
 */
package com.torsaza.framework.model.viewer;

/**
 * Raised when a file could not be opened: the path that failed and the viewer.
 */
public class KJViewerOpenFileFailedEventArgs extends KJViewerEventArgs {
    public String filePath;
    public KJViewer viewer;

    public KJViewerOpenFileFailedEventArgs(String filePath, KJViewer viewer) {
        super(viewer);
        this.filePath = filePath;
        this.viewer = viewer;
    }
}
