/*
 * Gson fills the fields by name, or the three-argument constructor sets them directly. There are
 * no setters, so code cannot change an offer through this class once it is built.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * A membership offer of the service's member configuration (Gson): its name, price in yuan and
 * promotion id.
 */
public class MemberConfigModel {

    private String ncItemName;
    /**
     * Held as a whole number of yuan, so a fractional price cannot be stored.
     */
    private int iPrice;
    private int pmid;

    public MemberConfigModel() {
    }

    public MemberConfigModel(String ncItemName, int iPrice, int pmid) {
        this.ncItemName = ncItemName;
        this.iPrice = iPrice;
        this.pmid = pmid;
    }

    public String getNcItemName() {
        return ncItemName;
    }

    public int getiPrice() {
        return iPrice;
    }

    public int getPmid() {
        return pmid;
    }
}
