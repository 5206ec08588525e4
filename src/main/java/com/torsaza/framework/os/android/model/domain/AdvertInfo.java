/*
 * Holds an advert in public string fields named after the reply's keys, so Gson fills them by name
 * and other code can also set them directly. Numeric values such as kind and order are kept as
 * strings, so comparisons must use string equality, for example "11".equals(iAdvType).
 */
package com.torsaza.framework.os.android.model.domain;

import java.util.List;

/**
 * An advert of the book service's advert list (Gson) or of an ad network: its kind, place,
 * titles, images and target.
 */
public class AdvertInfo {

    /** Place of the advert (e.g. 1 the bookshelf). */
    public String iPosition;
    /** Kind of advert, e.g. "11" book, "12" recommendation, "13" web page. */
    public String iAdvType;
    public String iDetailType;
    /** Order among the adverts of its kind. */
    public String iOrder;
    public String vcIconUrl;
    public String vcImgUrl;
    /**
     * A list of images kept beside the single vcImgUrl; it is null when the reply has none.
     */
    public List<AdvertImg> vcImgUrllist;
    public String vcFstTitle;
    public String vcSecTitle;
    public String vcThrTitle;
    public String vcAdvName;
    /** Target address or book id. */
    public String vcGoUrl;
    /** "2" opens the target in the external browser. */
    public String isGo;
    /** "1" opens the store page; otherwise the target is an app to download. */
    public String iDownType;

    public AdvertInfo() {
    }

    /**
     * Builds an empty advert that knows only its place, for example position 1 gives iPosition
     * "1"; every other field stays null.
     */
    public AdvertInfo(int position) {
        this.iPosition = String.valueOf(position);
    }

    public String getiAdvType() {
        return iAdvType;
    }

    public String getVcImgUrl() {
        return vcImgUrl;
    }

    public List<AdvertImg> getVcImgUrllist() {
        return vcImgUrllist;
    }

    public String getVcFstTitle() {
        return vcFstTitle;
    }

    public String getVcSecTitle() {
        return vcSecTitle;
    }

    public String getVcThrTitle() {
        return vcThrTitle;
    }

    public String getVcAdvName() {
        return vcAdvName;
    }

    public String getVcGoUrl() {
        return vcGoUrl;
    }

    public String getIsGo() {
        return isGo;
    }

    public String getiDownType() {
        return iDownType;
    }
}
