/*
 * Holds one promotion record from a purchase reply and tells whether it is a membership card.
 * NBSChapterBatchPayInfo builds these from its "pms" array and finds the card through isVipCard.
 */
package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONObject;

/**
 * A promotion the user can apply to a purchase, such as a membership (VIP) card: the promotion id
 * and the user's promotion id that a purchase sends as "pmid" and "upmid".
 */
public class NBSBookPromotion {

    /** Type of a membership card. */
    public static final String TYPE_VIP = "vip";

    public int pmid;
    public int upmid;
    /** Kind of promotion ("pmt"), e.g. "vip". */
    public String type;
    public String name;

    /** Reads pmid, upmid, pmt and pmn. */
    public static NBSBookPromotion fromJSON(JSONObject o) {
        NBSBookPromotion p = new NBSBookPromotion();
        // Missing ids read as 0.
        p.pmid = o.optInt("pmid");
        p.upmid = o.optInt("upmid");
        p.type = o.optString("pmt", null);
        p.name = o.optString("pmn", null);
        return p;
    }

    public boolean isVipCard() {
        // Case is ignored, so "VIP" also matches; a null type is never a card.
        return TYPE_VIP.equalsIgnoreCase(type);
    }
}
