/*
 * Turns a batch download reply into OnlineResourceItem chapters. parseJson reads an array of
 * chapter records, and formJson reads a member's record with its purchase rules and passes its
 * "items" array to parseJson. The free-reading flag and date are static, so every formJson call
 * overwrites them for all code that reads them.
 */
package com.torsaza.framework.os.android.model.nbs;

import com.torsaza.framework.model.file.format.online.OnlineResourceItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The chapters a batch download may fetch ("downloadbatchcachekey"): per chapter the id ("vid"),
 * order ("oid", 1-based), name ("vn"), charge flag ("isc"), key ("vok") and extension ("ext").
 * For a member's request the first record also holds the purchase rules (iamtpay, ivippay, isvip,
 * freeflag, freedate) and the chapters under "items".
 */
public class NBSChapterBatchListInfo {

    /** Free-reading flag and end date of the last member batch read. */
    public static int freeflag;
    public static String freedate;

    public ArrayList<OnlineResourceItem> items;
    public int iamtpay;
    public int ivippay;
    public boolean isVip;

    /** The chapters of the records that carry a "vid". */
    public static ArrayList<OnlineResourceItem> parseJson(JSONArray ary) {
        ArrayList<OnlineResourceItem> list = new ArrayList<OnlineResourceItem>();
        if (ary == null) {
            return list;
        }
        for (int i = 0; i < ary.length(); i++) {
            JSONObject r = ary.optJSONObject(i);
            // Records that are not objects or have no chapter id are skipped, so the list can be
            // shorter than the array.
            if (r == null || !r.has("vid")) {
                continue;
            }
            OnlineResourceItem item = new OnlineResourceItem(r.optString("vid"),
                    r.optInt("oid", 1) - 1, r.optInt("isc", 0) + 1, r.optString("vn", ""));
            String key = r.optString("vok", null);
            // Empty keys are not passed to setKey.
            if (key != null && key.length() > 0) {
                item.setKey(key);
            }
            if (r.has("ext")) {
                item.extName = r.optString("ext");
            }
            list.add(item);
        }
        return list;
    }

    /** The member batch of a record; also keeps its free-reading flag and date. */
    public static NBSChapterBatchListInfo formJson(JSONObject r) {
        NBSChapterBatchListInfo info = new NBSChapterBatchListInfo();
        info.iamtpay = r.optInt("iamtpay", 0);
        info.ivippay = r.optInt("ivippay", 0);
        info.isVip = r.optInt("isvip", 0) == 1;
        freeflag = r.optInt("freeflag", 0);
        freedate = r.optString("freedate", null);
        // A missing "items" array gives an empty list, not null.
        info.items = parseJson(r.optJSONArray("items"));
        return info;
    }
}
