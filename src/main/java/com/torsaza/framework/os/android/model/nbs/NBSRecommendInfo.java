/*
 * A plain holder for one store recommendation, set through its constructor with all eight values
 * in the order of the header's keys.
 */
package com.torsaza.framework.os.android.model.nbs;

/**
 * A recommendation or special subject of the store ("getbcrmlist"/"getcategoryrecord": cv, cn,
 * sm, ptm, src, ic, oid, sg).
 */
public class NBSRecommendInfo {

    /** Category value ("cv"). */
    public String value;
    /**
     * Name ("cn").
     */
    public String name;
    /** Summary ("sm"). */
    public String summary;
    /** Publish time ("ptm"). */
    public String publishTime;
    /** Source ("src"). */
    public String source;
    /**
     * Icon image URL ("ic").
     */
    public String iconUrl;
    /** Order ("oid"). */
    public int order;
    /** Tag ("sg"). */
    public int sign;

    /**
     * Each argument is stored as given; nothing is checked or trimmed.
     */
    public NBSRecommendInfo(String value, String name, String summary, String publishTime,
            String source, String iconUrl, int order, int sign) {
        this.value = value;
        this.name = name;
        this.summary = summary;
        this.publishTime = publishTime;
        this.source = source;
        this.iconUrl = iconUrl;
        this.order = order;
        this.sign = sign;
    }
}
