/*
 * Parses the recharge options reply into a list of PaymentConfig entries, one for each object in
 * the array. Each entry is a plain holder of the id, way, name, coins and price.
 */
package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The recharge ways the service offers ("getpayconfig"): per entry the pay config id ("pcid"),
 * the pay way ("pwy"), its name ("pn"), and the book coins ("amt") for the money ("my").
 */
public class NBSPaymentConfigSet extends ArrayList<NBSPaymentConfigSet.PaymentConfig> {
    private static final long serialVersionUID = 1L;

    /** One recharge way. */
    public static class PaymentConfig {
        public String configId;
        public String payWay;
        public String name;
        public int amount;
        public double money;
    }

    /** The entries of the reply; an empty set for a null reply. */
    public static NBSPaymentConfigSet fromJSON(JSONArray ary) {
        NBSPaymentConfigSet set = new NBSPaymentConfigSet();
        if (ary == null) {
            return set;
        }
        for (int i = 0; i < ary.length(); i++) {
            JSONObject r = ary.optJSONObject(i);
            // Entries that are not objects are skipped, so positions in the set may not match the
            // reply array.
            if (r == null) {
                continue;
            }
            PaymentConfig c = new PaymentConfig();
            c.configId = r.optString("pcid", null);
            c.payWay = r.optString("pwy", null);
            c.name = r.optString("pn", null);
            // Missing numbers read as 0 and missing texts as null, so an incomplete entry is still
            // added.
            c.amount = r.optInt("amt", 0);
            c.money = r.optDouble("my", 0);
            set.add(c);
        }
        return set;
    }
}
