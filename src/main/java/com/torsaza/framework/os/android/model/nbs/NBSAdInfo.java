/*
 * A plain entry with public fields, filled either field by field or through the full constructor
 * in key order. The is* methods all go through isType, which compares ignoring case and returns
 * false when type is null, so an entry without a type matches none of them.
 */
package com.torsaza.framework.os.android.model.nbs;

/**
 * A banner or cloud message of the book service ("getcustomcontent": ctx, pt, ccu, ce, cn, id,
 * sdtm, edtm, uptm). The type ("pt") says what the entry opens; besides the classified list types
 * ("hot", "free", "sale", "bl", "blr") these are "book" (a book detail, goUrl is the book id),
 * "activity", "channel", "web" (goUrl is a web address), "cooperation", "promotion" (goUrl is
 * the activity id) and "subject". Types compare ignoring case.
 */
public class NBSAdInfo {

    /** Cover image ("ctx"). */
    public String coverUrl;
    /** Kind of entry ("pt"). */
    public String type;
    /** Target: book id, class id or address, by type ("ccu"). */
    public String goUrl;
    /** Text of the entry, shown in the marquee ("ce"). */
    public String extra;
    /** Category name ("cn"). */
    public String categoryName;
    /**
     * The numeric id of the entry ("id"). The start, end and update times stay the raw strings of
     * "sdtm", "edtm" and "uptm".
     */
    public long id;
    public String startTime;
    public String endTime;
    public String updateTime;

    public NBSAdInfo() {
    }

    public NBSAdInfo(String coverUrl, String type, String goUrl, String extra, String categoryName,
            long id, String startTime, String endTime, String updateTime) {
        this.coverUrl = coverUrl;
        this.type = type;
        this.goUrl = goUrl;
        this.extra = extra;
        this.categoryName = categoryName;
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.updateTime = updateTime;
    }

    /**
     * For example, type "Book" makes isBookDetail true, while a null type makes every check false.
     */
    private boolean isType(String t) {
        return type != null && type.equalsIgnoreCase(t);
    }

    public boolean isBookDetail() {
        return isType("book");
    }

    public boolean isActivity() {
        return isType("activity");
    }

    /**
     * Channel entries count as special subjects; the type compared is "channel", not "subject".
     */
    public boolean isSpecSub() {
        return isType("channel");
    }

    public boolean isWebAD() {
        return isType("web");
    }

    public boolean isCooperation() {
        return isType("cooperation");
    }

    public boolean isPromotion() {
        return isType("promotion");
    }

    public boolean isSubject() {
        return isType("subject");
    }
}
