/*
 * Serializable holder of purchase choices, so it can travel with the broadcast. It has no logic;
 * its fields are public and default to null, 0 or false.
 */
package com.torsaza.framework.os.android.net.util;

import java.io.Serializable;

/**
 * What the user chose in the chapter purchase dialog, sent with the "complete payment" broadcast
 * to XCharge: how many chapters to buy, the pay mode and promotion ids, the cache flag/date the
 * chapters are stored with, and whether to pay automatically next time.
 */
public class BuyInfo implements Serializable {

    /**
     * A fixed version id keeps serialized copies readable while the fields stay compatible; an
     * incompatible field change needs a new value.
     */
    private static final long serialVersionUID = 1L;

    /** Pay mode sent as "pmd" (e.g. "amt" for the account balance). */
    public String pmd;
    /** Promotion id ("pmid"). */
    public String pmid;
    /** User promotion id ("upmid"). */
    public String upmid;
    /** Pay channel ("pwy"). */
    public String Channal;
    /** Cache flag stored with the bought chapters (OnlineResourceItem.flag). */
    public int cacheflag;
    /** Expiry date stored with the bought chapters. */
    public String dateTime;
    /** Number of chapters to buy and download. */
    public int canDownCount;
    /** Whether the purchase should be remembered (automatic pay). */
    public boolean isRemenberPay;
    /** Price of the purchase in the book currency. */
    public long bookmoney;
}
