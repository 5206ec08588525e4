/*
 * Turns the feedback array of a "getusersuggest" reply into beans with org.json. fromJson is the
 * only code here that sets the fields, because the class has no setters and no constructor besides
 * the default one.
 */
package com.torsaza.framework.os.android.model.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One feedback of the user and the service's reply ("getusersuggest": nvContent, dCreateDate,
 * nvReply, dRepDate).
 */
public class FeedbackBean {

    private String nvContent;
    private String dCreateDate;
    private String nvReply;
    private String dRepDate;

    public String getNvContent() {
        return nvContent;
    }

    public String getdCreateDate() {
        return dCreateDate;
    }

    public String getNvReply() {
        return nvReply;
    }

    public String getdRepDate() {
        return dRepDate;
    }

    /** The feedback entries of the reply; missing texts stay null. */
    public static List<FeedbackBean> fromJson(JSONArray ary) {
        List<FeedbackBean> list = new ArrayList<FeedbackBean>();
        for (int i = 0; i < ary.length(); i++) {
            // optJSONObject returns null for an element that is not an object, and such elements
            // are skipped, so the list can be shorter than the array.
            JSONObject o = ary.optJSONObject(i);
            if (o == null) {
                continue;
            }
            FeedbackBean b = new FeedbackBean();
            // Passing null as the fallback keeps a missing key null instead of turning it into an
            // empty string.
            b.nvContent = o.optString("nvContent", null);
            b.dCreateDate = o.optString("dCreateDate", null);
            b.nvReply = o.optString("nvReply", null);
            b.dRepDate = o.optString("dRepDate", null);
            list.add(b);
        }
        return list;
    }
}
