/*
 * Plain value of one pay channel read from a JSON object. A missing pcid gives id 0, a missing pcn
 * gives a null name, and a missing aup gives 0.
 */
package com.torsaza.framework.os.android.net.recharge;

import org.json.JSONObject;

/** A pay channel: its id (pcid), name and the money (yuan) one book coin costs through it (aup). */
public class PayChannal {

    public final int id;
    public String name;
    public float aup;

    public PayChannal(int id) {
        this.id = id;
    }

    /** A channel of the pay configuration: {"pcid", "pcn", "aup"}. */
    public static PayChannal fromJSON(JSONObject o) {
        PayChannal c = new PayChannal(o.optInt("pcid", 0));
        c.name = o.optString("pcn", null);
        c.aup = (float) o.optDouble("aup", 0);
        return c;
    }
}
