/*
 * Holds the selection and annotation colours; setDefault sets them and clone copies them.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * Colours of selected text and of annotations.
 */
public final class SelectionTheme implements Cloneable {
    public int txtColor;
    public int bkgColor;
    public int annoBkgColor;

    public SelectionTheme() {
        setDefault();
    }

    public void setDefault() {
        txtColor = 0xFFFFFFFF;
        bkgColor = 0xFF3875D7;
        annoBkgColor = 0x80FFD700;
    }

    public Object clone() {
        // Only primitive fields, so Object.clone's field copy is complete. The class implements
        // Cloneable, so the null branch is not reached.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
