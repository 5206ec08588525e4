/*
 * fromJSON fills only the reply's values; book and volume are never set by it and stay null until
 * assigned.
 */
package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONObject;

/**
 * The price or trade of a whole-book purchase ("downloadbook"): the amount in book coins ("amt"),
 * the money ("my"), the trade id ("tid"), the state ("st") and a message ("ms"), with the book and
 * volume it concerns.
 */
public class NBSBookPaymentInfo {

    public NBSBookInfo book;
    public NBSBookVolume volume;
    public int amount;
    public double money;
    public String tradeId;
    public String status;
    public String message;
    /** Payment mode ("pmd") and promotion id ("pmid") the trade used. */
    public String payMode;
    public String promotionId;

    /** Reads a payment record; null for a null record. */
    public static NBSBookPaymentInfo fromJSON(JSONObject r) {
        if (r == null) {
            return null;
        }
        NBSBookPaymentInfo p = new NBSBookPaymentInfo();
        // Missing numbers become 0 and missing texts null. "my" is read as a double, so money such
        // as 1.5 keeps its fraction, while an "amt" of 1.5 reads as 1.
        p.amount = r.optInt("amt", 0);
        p.money = r.optDouble("my", 0);
        p.tradeId = r.optString("tid", null);
        p.status = r.optString("st", null);
        p.message = r.optString("ms", null);
        p.payMode = r.optString("pmd", null);
        p.promotionId = r.optString("pmid", null);
        return p;
    }
}
