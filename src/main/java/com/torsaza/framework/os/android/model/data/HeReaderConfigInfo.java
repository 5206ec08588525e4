/*
 * With no setter or constructor, cmccRm stays null unless reflection-based filling such as Gson
 * sets it.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * What the He reader (cmread) login needs: the "cm_rm" value its login page hands out.
 */
public class HeReaderConfigInfo {

    private String cmccRm;

    public String getCmccRm() {
        return cmccRm;
    }
}
