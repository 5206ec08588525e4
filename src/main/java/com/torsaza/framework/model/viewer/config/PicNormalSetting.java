/*
 * Holds how the picture viewer opens and aligns pictures. The constructor applies setDefault,
 * which fits each picture to the screen, centres it and resets the zoom for every new picture.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * Settings of the picture viewer.
 */
public final class PicNormalSetting {
    public static final byte ZOOM_FIT_SCREEN = 1;
    public static final byte ZOOM_FIT_WIDTH = 2;
    public static final byte ZOOM_FIT_HEIGHT = 3;
    public static final byte ZOOM_ORIGINAL = 4;

    /** How a picture is first shown: one of the ZOOM_ values. */
    public byte picOpenMode;
    /** 0 centre, 1 top-left. */
    public byte picAlignMode;
    /** Keep the last zoom when turning to the next picture. */
    public boolean keepLastZoomScale;

    public PicNormalSetting() {
        setDefault();
    }

    public void setDefault() {
        picOpenMode = ZOOM_FIT_SCREEN;
        picAlignMode = 0;
        keepLastZoomScale = false;
    }
}
