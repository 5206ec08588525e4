/*
 * Holds four on/off flags for plug-ins; setDefault, run by the constructor, turns every one off.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * Which reader plug-ins are switched on.
 */
public final class PluginSetting {
    public boolean pdfIsEnable;
    public boolean comicIsEnable;
    public boolean mxIsEnable;
    public boolean voiceIsEnable;

    public PluginSetting() {
        setDefault();
    }

    public void setDefault() {
        pdfIsEnable = false;
        comicIsEnable = false;
        mxIsEnable = false;
        voiceIsEnable = false;
    }
}
