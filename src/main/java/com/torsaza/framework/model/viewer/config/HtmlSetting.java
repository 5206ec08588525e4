/*
 * Holds the HTML view's options. setDefault, called by the constructor, fits pages to the screen
 * width, loads network images, shows the page as HTML rather than text, hides the zoom controls
 * and keeps the page's own zoom.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * Settings of the HTML view.
 */
public final class HtmlSetting {
    public boolean autoFitScreenWidth;
    public boolean blockNetworkImage;
    public boolean isTextMode;
    public boolean showZoomInControls;
    /** Zoom in percent, 0 for the page's own. */
    public int scale;

    public HtmlSetting() {
        setDefault();
    }

    public void setDefault() {
        autoFitScreenWidth = true;
        blockNetworkImage = false;
        isTextMode = false;
        showZoomInControls = false;
        scale = 0;
    }
}
