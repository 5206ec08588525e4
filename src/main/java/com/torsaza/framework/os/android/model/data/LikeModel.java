/*
 * A mutable holder with a getter and a setter for each field and no validation. bid is numeric
 * while the other two are strings, and a new instance has null strings and a bid of 0.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * A book recommended at the end of a book: name, cover and id.
 */
public class LikeModel {

    private String bn;
    private String fm;
    private int bid;

    public String getBn() {
        return bn;
    }

    public void setBn(String bn) {
        this.bn = bn;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    public int getBid() {
        return bid;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }
}
