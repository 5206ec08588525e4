/*
 * Holds how one picture is shown. reset keeps zoomMode and clears only the extra zoom and the
 * move, so the picture goes back to the fit of the same mode.
 */
package com.torsaza.framework.model.viewer;

/**
 * How the current picture is shown: the zoom mode (PicNormalSetting.ZOOM_*), an extra zoom
 * factor on top of it (1 = as the mode fits it) and how far the picture is moved, in pixels.
 */
public class ImageDisplayInfo {
    public byte zoomMode;
    public float zoomScale = 1.0f;
    public int offsetX;
    public int offsetY;

    public ImageDisplayInfo(byte zoomMode) {
        this.zoomMode = zoomMode;
    }

    /** Back to the mode's own fit, not moved. */
    public void reset() {
        zoomScale = 1.0f;
        offsetX = 0;
        offsetY = 0;
    }
}
