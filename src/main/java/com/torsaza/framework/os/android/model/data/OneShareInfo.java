/*
 * Public fields that Gson fills under the reply's key names; a missing key leaves its int at 0.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * The user's share-sign state (Gson, "getShareSignInfo"): whether shared today, the days shared
 * in a row and the score earned.
 */
public class OneShareInfo {

    public int issn;
    public int cc;
    public int score;
}
