/*
 * Holds link colours and the underline flag; setDefault resets them and clone duplicates them.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * Colours of links in text.
 */
public final class HyperLinkTheme implements Cloneable {
    public int txtLinkColor;
    public int imgLinkColor;
    public int clickedLinkColor;
    public boolean showUnderline;

    public HyperLinkTheme() {
        setDefault();
    }

    public void setDefault() {
        txtLinkColor = 0xFF0000EE;
        imgLinkColor = 0xFF0000EE;
        clickedLinkColor = 0xFF551A8B;
        showUnderline = true;
    }

    public Object clone() {
        // All fields are primitives, so Object.clone's field copy is complete. The class
        // implements Cloneable, so the exception is not thrown and the null branch is not reached.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
