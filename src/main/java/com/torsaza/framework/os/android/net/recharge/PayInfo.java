/*
 * Mutable order of one recharge, filled field by field by callers or parsed by fromJSON from a
 * page's JSON text.
 */
package com.torsaza.framework.os.android.net.recharge;

import org.json.JSONObject;

/**
 * A recharge the user started: the pay channel (id and its "pwy" name), the money in yuan, the
 * book coins it buys, and for promotions the activity (atid), promotion id (pmid) and the
 * activity's day/date values (dpd, dtm).
 */
public class PayInfo {

    public int channalId;
    public String channal;
    public float money;
    public int bookMoney;
    public String pmid;
    public String atid;
    public String dpd;
    public String dtm;

    /**
     * Reads a pay order from a store page: {"pcid", "pwy", "my", "amt", "pmid", "atid", "dpd",
     * "dtm"}; null when the text is not such an object.
     */
    public static PayInfo fromJSON(String json) {
        try {
            JSONObject o = new JSONObject(json);
            PayInfo info = new PayInfo();
            info.channalId = o.optInt("pcid", 0);
            // Without pwy the channel name falls back to the numeric id as text, e.g. pcid 14
            // gives "14". With neither value, the name is null.
            info.channal = o.optString("pwy", info.channalId > 0 ? Integer.toString(info.channalId) : null);
            info.money = (float) o.optDouble("my", 0);
            info.bookMoney = o.optInt("amt", 0);
            info.pmid = o.optString("pmid", null);
            info.atid = o.optString("atid", null);
            info.dpd = o.optString("dpd", null);
            info.dtm = o.optString("dtm", null);
            return info;
        } catch (Exception e) {
            return null;
        }
    }
}
