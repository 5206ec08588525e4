/*
 * Plain mutable holder; a new instance starts with num 0 and remember -1.
 */
package com.torsaza.framework.os.android.net.charge;

/**
 * A book's remembered batch-download choice: how many chapters to fetch at a time and whether the
 * user chose to pay for them automatically (remember above 0); remember -1 means nothing is known.
 */
public class ChargeRemember {

    public long num = 0;
    public long remember = -1;
}
