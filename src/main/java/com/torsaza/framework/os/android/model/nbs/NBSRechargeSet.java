/*
 * A list of recharge records with no behaviour beyond ArrayList.
 */
package com.torsaza.framework.os.android.model.nbs;

import java.util.ArrayList;

/**
 * The user's recharge records.
 */
public class NBSRechargeSet extends ArrayList<NBSRecharge> {
    private static final long serialVersionUID = 1L;
}
