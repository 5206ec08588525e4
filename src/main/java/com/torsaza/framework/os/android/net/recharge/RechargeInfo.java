/*
 * Holds a parsed pay configuration. fromJSON fills the user id, the default channel and the
 * channel list, and getChannal looks a channel up by id. A null object gives an empty
 * configuration with defaultChannalId -1, the same value used when dpcid is missing.
 */
package com.torsaza.framework.os.android.net.recharge;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's pay configuration (trade/getpayconfig): the user id for payments, the default pay
 * channel and the channels on offer with their rates.
 */
public class RechargeInfo {

    public String userId;
    public int defaultChannalId = -1;
    public final List<PayChannal> channals = new ArrayList<PayChannal>();

    /** The channel with id pcid, or null. */
    public PayChannal getChannal(int pcid) {
        // Scans the list in order and returns the first match, so with duplicate ids the earlier
        // entry wins. An id not in the list gives null.
        for (PayChannal c : channals) {
            if (c.id == pcid) {
                return c;
            }
        }
        return null;
    }

    /** Reads {"uid", "dpcid", "pcs": [channels]}. */
    public static RechargeInfo fromJSON(JSONObject o) {
        RechargeInfo info = new RechargeInfo();
        if (o == null) {
            return info;
        }
        info.userId = o.optString("uid", null);
        info.defaultChannalId = o.optInt("dpcid", -1);
        JSONArray pcs = o.optJSONArray("pcs");
        if (pcs != null) {
            for (int i = 0; i < pcs.length(); i++) {
                JSONObject c = pcs.optJSONObject(i);
                // Entries that are not objects are skipped, so channals may end up shorter than
                // pcs.
                if (c != null) {
                    info.channals.add(PayChannal.fromJSON(c));
                }
            }
        }
        return info;
    }
}
