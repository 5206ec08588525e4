/*
 * Holds reader-wide options; the constructor calls setDefault for the start values, and each
 * numeric field uses the codes listed on it.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * Settings for the whole reader: screen orientation, timeout and brightness, start-up and exit
 * behaviour, default tools and the day/night reading mode.
 */
public final class GlobSetting {
    /** 1 follows the sensor, 2 portrait, 3 landscape. */
    public int screenMode;
    /** Screen timeout: 2 five minutes, 3 thirty minutes, otherwise the system's. */
    public int screenCanSuspend;
    /** Brightness in percent, -1 for the system's. */
    public int screenLight;
    /** How often the read position is saved while reading, 0 for never. */
    public int autoSaveSeconds;
    public boolean startupShowBookShelf;
    public boolean startupIsFullScreen;
    public boolean showSysCaptionBar;
    public boolean showQuitConfirmDlg;
    public String txtDefaultToolName;
    public String picDefaultToolName;
    /** 0 day, 1 night. */
    public int readingFontMode;
    public int vmMinHeapSize;

    public GlobSetting() {
        setDefault();
    }

    public void setDefault() {
        screenMode = 2;
        // 1 is neither of the codes 2 and 3, so by default the screen timeout is the system's.
        screenCanSuspend = 1;
        screenLight = -1;
        // By default the read position is saved once a minute while reading.
        autoSaveSeconds = 60;
        startupShowBookShelf = true;
        startupIsFullScreen = true;
        showSysCaptionBar = false;
        showQuitConfirmDlg = true;
        txtDefaultToolName = "Text.PanTool";
        picDefaultToolName = "Pic.PanTool";
        readingFontMode = 0;
        vmMinHeapSize = 0;
    }
}
