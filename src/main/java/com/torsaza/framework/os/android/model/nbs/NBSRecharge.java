/*
 * A plain holder for one recharge record, filled field by field since it has no constructor or
 * parser.
 */
package com.torsaza.framework.os.android.model.nbs;

/**
 * One recharge of the user's account ("getuseramountaddtrade": amt, my, src, tid, dtm, st).
 */
public class NBSRecharge {

    /** Book coins added. */
    public int amount;
    /** Money paid, in yuan. */
    public double yuan;
    /** Payment channel. */
    public String corp;
    /** Trade id. */
    public String rechargeId;
    /**
     * Submission time ("dtm").
     */
    public String submitDate;
    public String status;
}
