/*
 * Gson fills the fields by the reply keys. Only issn can change afterwards through its setter, so
 * today's state can be updated locally without another reply.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * The user's daily sign-in (Gson, "GetUserSign"/"summitUsersign"): days signed in a row ("cc",
 * 1 to 7), today's state ("issn") and the reward message ("ms").
 */
public class SignInfo {

    private int cc;
    private int issn;
    private String ms;

    public int getCc() {
        return cc;
    }

    public int getIssn() {
        return issn;
    }

    public void setIssn(int issn) {
        this.issn = issn;
    }

    public String getMs() {
        return ms;
    }
}
