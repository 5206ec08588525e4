/*
 * Pairs the chapters fetched so far with the book's full chapter count, so num can be larger than
 * the set's size while more chapters remain. Both values can be replaced through setters.
 */
package com.torsaza.framework.os.android.model.data;

import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;

/**
 * The chapters of a third-party reader book known so far, and the book's total chapter count.
 */
public class ThridPartyBookVolumeSet {

    private NBSBookVolumeSet bookVolumList;
    private int num;

    public ThridPartyBookVolumeSet() {
    }

    public ThridPartyBookVolumeSet(NBSBookVolumeSet vols, int num) {
        this.bookVolumList = vols;
        this.num = num;
    }

    public NBSBookVolumeSet getBookVolumList() {
        return bookVolumList;
    }

    /**
     * Replaces the whole set rather than adding to it.
     */
    public void SetBookVolumLists(NBSBookVolumeSet vols) {
        this.bookVolumList = vols;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
